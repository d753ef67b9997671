package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * How a list header looks: its title and subtitle, its colour, the mask drawable drawn over it,
 * and its type.
 */
public class HeaderStyle {
    public String title = "";
    public String subtitle = "";
    public int maskResId = 0;
    public int color = 0;
    public int type = 0;
}
