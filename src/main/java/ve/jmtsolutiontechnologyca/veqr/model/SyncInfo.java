package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * Where the verified-persons sync of a family register stands (the family_sync table): the
 * server's "fecha" of the last answer, in seconds, and the page to ask for next.
 */
public class SyncInfo {
    public String registerId = "";
    public int date = 0;
    public int page = 1;

    public SyncInfo() {
    }
}
