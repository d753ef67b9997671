package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * One QR code read, as the qr_history table keeps it for the history screen
 * (HistoryQrListItemsActivity).
 */
public class QrHistoryItem {
    /** The code's text and its barcode format name. */
    public String content = "";
    public String format = "";
    /** Unix seconds when the code was read. */
    public String timestamp = "";
}
