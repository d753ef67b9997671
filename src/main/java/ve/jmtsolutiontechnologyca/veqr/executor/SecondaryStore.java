package ve.jmtsolutiontechnologyca.veqr.executor;

import android.content.Context;

import java.io.IOException;

import ve.jmtsolutiontechnologyca.veqr.database.SaludDatabaseHelper;

/**
 * Process-wide holder for one SaludDatabaseHelper, created on the first getInstance call.
 */
public class SecondaryStore {
    private static SecondaryStore instance = null;
    SaludDatabaseHelper store;

    private SecondaryStore(Context context) {
        try {
            store = new SaludDatabaseHelper(context);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context is only used on the first call.
     */
    public static SecondaryStore getInstance(Context context) {
        if (instance == null) {
            instance = new SecondaryStore(context);
        }

        return instance;
    }

    public SaludDatabaseHelper getStore() {
        return store;
    }
}
