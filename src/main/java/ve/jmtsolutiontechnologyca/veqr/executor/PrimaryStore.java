package ve.jmtsolutiontechnologyca.veqr.executor;

import android.content.Context;

import java.io.IOException;

import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;

/**
 * Process-wide holder for one DatabaseHelper, created on the first getInstance call.
 */
public class PrimaryStore {
    private static PrimaryStore instance = null;
    DatabaseHelper store;

    private PrimaryStore(Context context) {
        try {
            store = new DatabaseHelper(context);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context is only used on the first call.
     */
    public static PrimaryStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrimaryStore(context);
        }

        return instance;
    }

    public DatabaseHelper getStore() {
        return store;
    }
}
