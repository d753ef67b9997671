package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * Plain holder for a named width and height; salud.db's barcode lookup also fills it with a
 * barcode and the essential and commercial drug ids the barcode belongs to.
 */
public class Size {
    public String name = "";
    public int width = 0;
    public int height = 0;
    public String barcode = "";
    public int esencialId = 0;
    public int comercialId = 0;
}
