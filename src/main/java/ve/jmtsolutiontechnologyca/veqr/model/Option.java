package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * One option of a choice {@link Question} in the conditional form: its server id ("id"), text
 * ("tx") and placement ("pl": 1 listed with the first options, 0 after the "other" option).
 */
public class Option {
    public int id = 0;
    public String text = "";
    public int placement = 0;
}
