package ve.jmtsolutiontechnologyca.veqr.model;

import java.io.Serializable;

/**
 * The head of a family in a family register (the person whose card opens the family), handed
 * between the family screens as the "jefeFamilia" extra. Read from the family_member table: a
 * head is the row whose member cedula equals its head cedula.
 */
public class FamilyHead implements Serializable {
    public String cedula = "";
    public String name = "";
    public String carnet = "";
    /** The code scanned for the head, "" when typed. */
    public String barcode = "";
    /** Members listed under this head, the head's own row not counted. */
    public int relativesCount = 0;
    /** 1 when the server has reported the head as verified (2qr/persona/verificados). */
    public int verified = 0;

    public FamilyHead() {
    }
}
