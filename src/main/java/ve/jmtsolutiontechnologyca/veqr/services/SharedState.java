package ve.jmtsolutiontechnologyca.veqr.services;

import ve.jmtsolutiontechnologyca.veqr.fragments.BaseFragment;

/**
 * Holds the section fragment a tabbed screen is showing (MainActivity's bottom bar), so the
 * screen can refresh it when it is picked again and pass it activity and permission results.
 */
public class SharedState {
    private static SharedState instance = null;

    public BaseFragment currentFragment;

    private SharedState() {
    }

    public static synchronized SharedState getInstance() {
        if (instance == null) {
            instance = new SharedState();
        }
        return instance;
    }
}
