package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A state, municipality or parish of the region database; id 0 means none (or "Todos").
 */
public class Region {
    public int id = 0;
    public String name = "";

    public Region() {
    }
}
