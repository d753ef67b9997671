package ve.jmtsolutiontechnologyca.veqr.executor;

/**
 * Process-wide flag that starts false.
 */
public class AppFlags {
    private static AppFlags instance = null;

    public boolean enabled;

    private AppFlags() {
        enabled = false;
    }

    public static AppFlags getInstance() {
        if (instance == null) {
            instance = new AppFlags();
        }
        return instance;
    }
}
