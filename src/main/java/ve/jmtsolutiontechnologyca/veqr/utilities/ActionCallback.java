package ve.jmtsolutiontechnologyca.veqr.Utilities;

/**
 * Callback with no arguments or result, for an action run later.
 */
public interface ActionCallback {
    void run();
}
