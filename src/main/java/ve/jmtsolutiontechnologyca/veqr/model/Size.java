package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * Plain holder for a named width and height.
 */
public class Size {
    public String name = "";
    public int width = 0;
    public int height = 0;
}
