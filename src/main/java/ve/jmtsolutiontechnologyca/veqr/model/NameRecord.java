package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A person's name as last looked up for a cedula (the consulted_data table). cedula, name and
 * date are all kept as text.
 */
public class NameRecord {
    public int kind = 0;
    public String cedula = "";
    public String name = "";
    public String date = "";
}
