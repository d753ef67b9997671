/*
 * Named tag with an index that defaults to -1.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

public class Tag {
    public int index = -1;
    public String name = "";
}
