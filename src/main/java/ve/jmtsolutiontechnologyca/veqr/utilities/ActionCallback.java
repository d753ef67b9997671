/*
 * Declares a callback with no arguments and no result, which callers implement to run an action.
 */
package ve.jmtsolutiontechnologyca.veqr.utilities;

public interface ActionCallback {
    void run();
}
