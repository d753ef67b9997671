package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * label, value and unit are all kept as text. Nothing here parses value.
 */
public class Measure {
    public int kind = 0;
    public String label = "";
    public String value = "";
    public String unit = "";
}
