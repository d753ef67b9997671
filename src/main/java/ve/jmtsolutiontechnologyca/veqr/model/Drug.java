package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A drug of salud.db: an essential drug (generic name and presentation) paired with a commercial
 * one (brand name), the text searched, and whether it is active. In a drug cart it also carries
 * the quantity and, for a scanned code that salud.db does not know, that code alone.
 */
public class Drug {
    public int esencialId = 0;
    public int comercialId = 0;
    public String textoBusqueda = "";
    public String esencialNombre = "";
    public String comercialNombre = "";
    public int activo = 0;
    public int quantity = 1;
    public String code = "";

    /** The same pair of ids and the same code. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Drug)) {
            return false;
        }
        Drug other = (Drug) obj;
        return esencialId == other.esencialId && comercialId == other.comercialId && code.equals(other.code);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * esencialId + comercialId) + code.hashCode();
    }
}
