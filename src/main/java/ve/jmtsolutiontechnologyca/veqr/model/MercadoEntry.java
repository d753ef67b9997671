package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * One product filed for the market report (MercadoDatosActivity), kept in the mercado table and
 * keyed by its barcode. rif is "type-number" or "" (no RIF), rubro is the rubro's id as text, and
 * peso the weight typed for rubros that have a weight type. lat and lon are set only when the
 * report asked for GPS. status 1 marks an entry the user has filed.
 */
public class MercadoEntry {
    public String codebar = "";
    public String rif = "";
    public String descripcion = "";
    public double precio = 0;
    public String rubro = "";
    public String peso = "";
    public String lat = "";
    public String lon = "";
    public int status = 0;
}
