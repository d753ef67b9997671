/*
 * Declares a callback with no arguments, which callers implement to trigger a refresh.
 */
package ve.jmtsolutiontechnologyca.veqr.utilities;

public interface RefreshCallback {
    void refresh();
}
