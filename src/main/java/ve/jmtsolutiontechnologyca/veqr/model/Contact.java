package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * Result type produced by LoadTask.load and handed to onResult.
 */
public class Contact {
    public String label = "";
    public int rank = 0;
    public String value = "";
}
