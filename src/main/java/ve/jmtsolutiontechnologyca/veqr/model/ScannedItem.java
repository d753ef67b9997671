package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * An image waiting in DataSync.pending: its URL (value), the image type (10 cover, 11 small
 * image, 12 image of a QR design) and the id of the design record that receives it.
 */
public class ScannedItem {
    public int type = 0;
    public String value = "";
    public String ownerId = "";
}
