package ve.jmtsolutiontechnologyca.veqr.managers;

import android.content.Context;

import ve.jmtsolutiontechnologyca.veqr.database.SaludDatabaseHelper;

/**
 * Process-wide holder for one SaludDatabaseHelper (the drug data of salud.db), created on the first
 * getInstance call.
 */
public class DataProvider {
    private static DataProvider instance = null;
    SaludDatabaseHelper store;

    private DataProvider(Context context) {
        store = new SaludDatabaseHelper(context);
    }

    /**
     * The context is only used on the first call.
     */
    public static DataProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DataProvider(context);
        }

        return instance;
    }

    public SaludDatabaseHelper getDao() {
        return store;
    }
}
