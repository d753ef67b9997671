package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A download link of a QR record: the text shown and the address it opens.
 */
public class LinkInfo {
    public String label = "";
    public String url = "";
}
