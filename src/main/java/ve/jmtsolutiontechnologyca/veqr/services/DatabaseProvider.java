/*
 * Gives out one DatabaseHelper, built on the first getInstance call with that call's context; if
 * its constructor throws a RuntimeException, the trace is printed and getDao returns null from
 * then on.
 */
package ve.jmtsolutiontechnologyca.veqr.services;

import android.content.Context;


import ve.jmtsolutiontechnologyca.veqr.database.DatabaseHelper;

public class DatabaseProvider {
    private static DatabaseProvider instance = null;
    DatabaseHelper dao;

    private DatabaseProvider(Context context) {
        try {
            dao = new DatabaseHelper(context);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static DatabaseProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseProvider(context);
        }

        return instance;
    }

    public DatabaseHelper getDao() {
        return dao;
    }
}
