package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * A message subscription: a topic (TemacitcaListActivity) or a stored subscription row
 * (MySubcriptionListActivity). name is what the lists show and search; the flags are 0 or 1.
 */
public class Subscription {
    public int id = 0;
    public String name = "";
    public int selected = 0;
    public int subscribed = 0;
    public int enabled = 0;

    public Subscription() {
    }
}
