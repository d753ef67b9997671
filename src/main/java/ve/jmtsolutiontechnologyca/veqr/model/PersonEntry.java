package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * One entry of the verified-persons answer: the verified cedulas, joined with "','" between them.
 */
public class PersonEntry {
    public String ids = "";

    public PersonEntry() {
    }
}
