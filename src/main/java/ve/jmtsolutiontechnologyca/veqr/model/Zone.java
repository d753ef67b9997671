package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * Plain holder for a named zone with level bounds and a weight.
 */
public class Zone {
    public String name = "";
    public String description = "";
    public int maxLevel = 0;
    public int minLevel = 0;
    public int weight = 0;
}
