/*
 * Notice holder with level, title and message; code defaults to -1.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

public class Notice {
    public int level = 0;
    public String title = "";
    public String message = "";
    public int code = -1;
}
