package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * The design of one type of QR code (persona/tqr/get), kept locally and found by the QR record's
 * typeId: the card's title text, colours and images. The images arrive as URLs; once downloaded
 * they are kept Base64-encoded in the same fields.
 */
public class PersonRecord {
    /** The type's id ("id"); QrRecord.typeId points at it. */
    public int id = 0;
    /** "t": the HTML text shown as the card's title when the record has none. */
    public String description = "";
    /** "ic": the small image (downloaded as type 11). */
    public String smallImage = "";
    /** "ii": the cover image over the card (type 10). */
    public String coverImage = "";
    /** "i": the type's image (type 12). */
    public String iValue = "";
    /** "cf1" and "cf2": the card's background; a gradient when both are set. */
    public String primaryColor = "";
    public String secondaryColor = "";
    /** "cp": the colour of the card's texts. */
    public String textColor = "#FFFFFF";
}
