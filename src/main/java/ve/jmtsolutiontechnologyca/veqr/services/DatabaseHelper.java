package ve.jmtsolutiontechnologyca.veqr.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ve.jmtsolutiontechnologyca.veqr.database.RegionDao;

/**
 * Wraps a prebuilt SQLite file shipped in the assets. The file is copied into the databases folder
 * and opened by its absolute path, so the schema comes only from that copy and the create and
 * upgrade hooks stay empty. The region queries live in the RegionDao that getDao returns.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance = null;

    private static String databasePath = "/data/data/ve.jmtsolutiontechnologyca.veqr/databases/";
    private static final String DATABASE_NAME = "vnz_states.db";
    public SQLiteDatabase database;
    private Context context;
    private RegionDao dao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
        // The helper's own folder, which is /data/data/<package>/databases/ on a device.
        databasePath = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
        // If the file already exists it is opened at once. Otherwise it is only copied, and
        // database stays null until openDatabase runs. Every RegionDao query calls openDatabase itself.
        if (databaseExists()) {
            this.openDatabase();
        } else {
            copyDatabaseIfMissing();
        }
        dao = new RegionDao(this);
    }

    /**
     * One helper for the whole process, built on the application context the first time.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public RegionDao getDao() {
        return dao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private boolean databaseExists() {
        boolean exists = false;
        try {
            String databaseFilePath = databasePath + DATABASE_NAME;
            File file = new File(databaseFilePath);
            exists = file.exists();
        } catch (SQLiteException e) {
            System.out.println("Database doesn't exist");
        }
        return exists;
    }

    // Copies the database bundled in the assets into the app's databases folder
    private void copyFromAssets() throws IOException {
        InputStream inputStream = context.getAssets().open(DATABASE_NAME);
        String databaseFilePath = databasePath + DATABASE_NAME;
        String outFileName = databasePath + DATABASE_NAME;
        OutputStream outputStream = new FileOutputStream(outFileName);
        try {
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks and stops when read returns -1 at end of stream.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
        } finally {
        outputStream.close();
        inputStream.close();
        }
    }

    public void copyDatabaseIfMissing() {
        if (!databaseExists()) {
            // The helper creates the databases folder and an empty file, so the FileOutputStream
            // has a folder to write into. The copy then overwrites that file.
            this.getReadableDatabase();
            this.close();
            new File(databasePath + DATABASE_NAME + "-wal").delete();
            new File(databasePath + DATABASE_NAME + "-shm").delete();
            try {
                copyFromAssets();
            } catch (IOException ioe) {
                // The IOException becomes an Error, which a catch of Exception does not intercept.
                throw new Error("Error copying database");
            }
        }
    }

    public void openDatabase() {
        database = SQLiteDatabase.openDatabase(databasePath + DATABASE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }

    @Override
    public synchronized void close() {
        // Closes the directly opened handle as well as any handle the helper opened itself.
        if (database != null)
            database.close();
        super.close();
    }

}
