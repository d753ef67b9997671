/*
 * Groups Tag items under a title, subtitle and footer, with a type and a position that defaults to
 * -1.
 */
package ve.jmtsolutiontechnologyca.veqr.model;

import java.util.ArrayList;
import java.util.List;

public class Section {
    public int type = 0;
    public String title = "";
    public String subtitle = "";
    public int position = -1;
    public List<Tag> items = new ArrayList<>();
    public String footer = "";
}
