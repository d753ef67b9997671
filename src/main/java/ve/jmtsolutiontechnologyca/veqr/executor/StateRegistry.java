/*
 * Keeps one process-wide map of StateItem entries keyed by string. getInstance creates the
 * registry on its first call, and getEntries returns the live map, so callers read and change it
 * directly.
 */
package ve.jmtsolutiontechnologyca.veqr.executor;

import java.util.HashMap;

import ve.jmtsolutiontechnologyca.veqr.model.StateItem;

public class StateRegistry {
    private static StateRegistry instance = null;
    HashMap<String, StateItem> entries;

    private StateRegistry() {
       entries = new HashMap<>();
    }

    public static StateRegistry getInstance() {
        if (instance == null) {
            instance = new StateRegistry();
        }

        return instance;
    }

    public HashMap<String, StateItem> getEntries() {
        return entries;
    }
}
