package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A parish of a municipality in the subscription lists. The flags are 0 or 1: selected is the
 * tick, active marks a subscription to keep (0 means remove it), individual marks a parish picked
 * on its own rather than through select-all.
 */
public class Parish {
    public String name = "";
    public int selected = 0;
    public int individual = 0;
    public int active = 0;

    public Parish() {
    }
}
