package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * One product category (rubro) of the market report, from the rubro table that RubrosSync fills:
 * its id, name, the group it is listed under, and the unit its weight is given in ("" when the
 * rubro takes no weight).
 */
public class Rubro {
    public int id = 0;
    public String name = "";
    public String group = "";
    public String weightType = "";
}
