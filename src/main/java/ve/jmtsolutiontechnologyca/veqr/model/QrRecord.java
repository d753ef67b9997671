package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * One of the user's saved QR codes, as the local database keeps it. The scanner fills it from the
 * server's reply to persona/qr/new; the detail screen edits its answers and public flag.
 */
public class QrRecord {
    /** The server's id of the code ("id" in the reply); the key of the stored record. */
    public String id = "";
    /** The scanned text and its barcode format name. */
    public String content = "";
    public String format = "";
    /** Unix seconds when the code was saved. */
    public String timestamp = "";
    /** The code's type ("tipo"); the design record (PersonRecord) with this id styles the card. */
    public int typeId = 0;
    /** The reply's "e", "a", "p", "cp", "cf1", "pu" and "u" values. */
    public int eValue = 0;
    /** HTML title; an empty one falls back to the design's description. */
    public String title = "";
    /** Colours that replace the design's ones when not empty. */
    public String primaryColor = "";
    public String textColor = "";
    public String linkUrl = "";
    /** 1 when the code is public. */
    public int isPublic = 0;
    /** JSON text of the detail areas, the questions and the saved answers. */
    public String details = "";
    public String questions = "";
    public String answers = "";
    /** 1 while a question marked "o" has no answer yet. */
    public int status = 0;
    /** 1 when the record has changes the server has not received. */
    public int dirty = 0;
    /** Unix seconds of the last local save. */
    public String updateDate = "";
}
