package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * One option of a {@link Question2}: its server id and the text shown for it.
 */
public class Option2 {
    public int id = 0;
    public String label = "";

    public Option2() {
    }
}
