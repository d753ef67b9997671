/*
 * Ships a prebuilt SQLite database in the app assets, copies it into the app's databases folder
 * the first time the helper is built, and then runs all reads and writes against two tables:
 * salud_esencial_comercial, keyed by the pair (esencial_id, comercial_id), and salud_codigo_barra,
 * which links a barcode string to such a pair. The constructor must finish first, because every
 * data method goes through the database field that openDatabase sets. Data methods catch any
 * exception and return -1, null or an empty list instead of throwing.
 */
package ve.jmtsolutiontechnologyca.veqr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.Drug;
import ve.jmtsolutiontechnologyca.veqr.model.Size;

public class SaludDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set only by openDatabase. It is a separate read-write connection from the one that
     * getReadableDatabase opens.
     */
    public SQLiteDatabase database;
    private Context context;
    /**
     * Default only; the constructor replaces it with the real folder before any file is touched.
     */
    private static String dbPath = "/data/data/ve.jmtsolutiontechnologyca" +
            ".veqr/databases/";
    QrHelper utility;

    public SaludDatabaseHelper(Context context) {
        // The helper's name and version 1 are also used by getReadableDatabase during the first
        // copy.
        super(context, "salud.db", null, 1);
        this.context = context;
        // The helper's own folder, which is /data/data/<package>/databases/ on a device.
        dbPath = context.getDatabasePath("salud.db").getParent() + "/";
        utility = new QrHelper();
        // The file's presence alone picks the branch. An existing file is reopened as is and never
        // copied again.
        if (databaseExists()) {
            openDatabase();
            int oldVersion = database.getVersion();
            // Passes the version stamped in the file as oldVersion and 1 as the target; the
            // onUpgrade shown here does nothing with them.
            onUpgrade(database, oldVersion, 1);
        } else {
            ensureDatabaseCopied();
            openDatabase();
            // Stamps the freshly copied file, so a later construction reads 1 from getVersion.
            database.execSQL("PRAGMA user_version = 1");
        }
    }

    /**
     * Returns the new row ID from insert, or -1 if insert fails or throws.
     */
    public long insertMapping(Drug drug) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();

            values.put("esencial_id", drug.esencialId);
            values.put("comercial_id", drug.comercialId);
            values.put("texto_busqueda", drug.textoBusqueda);
            values.put("esencial_nombre", drug.esencialNombre);
            values.put("comercial_nombre", drug.comercialNombre);
            values.put("activo", drug.activo);

            result = database.insert("salud_esencial_comercial", null, values);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Matches only rows with activo=1, so an inactive pair gives null just like a missing one.
     */
    public Drug findMapping(int esencial, int comercial) {
        Drug drug = null;
        try {
            String[] select = new String[]{"esencial_id",
                    "comercial_id", "texto_busqueda",
                    "esencial_nombre", "comercial_nombre", "activo"};
            // The ints are joined in as text, e.g. esencial 5 and comercial 12 give "activo=1 AND
            // esencial_id=5 AND comercial_id=12".
            String whereClause = "activo=1 AND esencial_id=" + esencial + " AND comercial_id=" + comercial;
            // The first argument, true, asks for DISTINCT rows. Only the first row read is used.
            Cursor cursor = database.query(true, "salud_esencial_comercial", select, whereClause, null,
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                drug = new Drug();
                drug.esencialId = cursor.getInt(0);
                drug.comercialId = cursor.getInt(1);
                drug.textoBusqueda = cursor.getString(2);
                drug.esencialNombre = cursor.getString(3);
                drug.comercialNombre = cursor.getString(4);
                drug.activo = cursor.getInt(5);
            } else {
                drug = null;
            }
            cursor.close();
        } catch (Exception ex) {
            ex.getMessage();
        }
        return drug;
    }

    /**
     * Returns an empty list, never null, when nothing matches or the query throws.
     */
    public List<Drug> listActiveMappings() {
        List<Drug> drugList = new ArrayList<>();
        try {
            String[] select = new String[]{"esencial_id",
                    "comercial_id", "texto_busqueda",
                    "esencial_nombre", "comercial_nombre", "activo"};
            String whereClause = "activo=1";
            Cursor cursor = database.query(true, "salud_esencial_comercial", select, whereClause, null,
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Drug drug = new Drug();
                    drug.esencialId = cursor.getInt(0);
                    drug.comercialId = cursor.getInt(1);
                    drug.textoBusqueda = cursor.getString(2);
                    drug.esencialNombre = cursor.getString(3);
                    drug.comercialNombre = cursor.getString(4);
                    drug.activo = cursor.getInt(5);
                    drugList.add(drug);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ex) {
            ex.getMessage();
        }
        return drugList;
    }

    /**
     * Finds rows by the pair stored in the drug, so it cannot move a row to another pair. It also
     * rewrites inactive rows, and it reports no count or error.
     */
    public void updateMapping(Drug drug) {
        try {
            ContentValues values = new ContentValues();
            values.put("esencial_id", drug.esencialId);
            values.put("comercial_id", drug.comercialId);
            values.put("texto_busqueda", drug.textoBusqueda);
            values.put("esencial_nombre", drug.esencialNombre);
            values.put("comercial_nombre", drug.comercialNombre);
            values.put("activo", drug.activo);

            String where = "esencial_id =" + drug.esencialId + " AND comercial_id =" + drug.comercialId;
            database.update("salud_esencial_comercial", values, where, null);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns how many rows were deleted, or -1 if delete threw. The activo flag is ignored here.
     */
    public long deleteMapping(int esencial, int comercial) {
        int result = -1;
        try {
            result = database.delete("salud_esencial_comercial", "esencial_id =" + esencial + " AND comercial_id =" + comercial, null);
        } catch (Exception ex) {
        }
        return result;
    }

    public long insertBarcode(int esencial_id, int comercial_id, String codbarras) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("codigo_barras", codbarras);
            values.put("esencial_id", esencial_id);
            values.put("comercial_id", comercial_id);

            result = database.insert("salud_codigo_barra", null, values);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * The barcode is bound as a ? argument. On a match, the returned object carries the input
     * barcode plus the pair from the first row.
     */
    public Size findBarcode(String barcode) {
        Size mmReturn = null;
        try {
            String[] select = new String[]{"esencial_id",
                    "comercial_id"};
            String whereClause = "codigo_barras=?";
            Cursor cursor = database.query(true, "salud_codigo_barra", select, whereClause,
                    new String[]{barcode}, null, null, null, null);
            if (cursor.moveToFirst()) {
                mmReturn = new Size();
                mmReturn.barcode = barcode;
                mmReturn.esencialId = cursor.getInt(0);
                mmReturn.comercialId = cursor.getInt(1);
            } else {
                mmReturn = null;
            }
            cursor.close();
        } catch (Exception ex) {
            ex.getMessage();
        }
        return mmReturn;
    }

    /**
     * The three old values locate the row and the three new ones overwrite it, e.g. moving barcode
     * X from pair (1,2) to (3,4).
     */
    public void updateBarcode(int esencial_id, int comercial_id, String codbarras,
                              int old_esencial_id, int old_comercial_id, String old_codbarras) {
        try {
            ContentValues values = new ContentValues();
            values.put("codigo_barras", codbarras);
            values.put("esencial_id", esencial_id);
            values.put("comercial_id", comercial_id);

            String where = "esencial_id =" + old_esencial_id + " AND comercial_id=" +
                    old_comercial_id + " AND codigo_barras =?";
            database.update("salud_codigo_barra", values, where, new String[]{old_codbarras});
        } catch (Exception ex) {
        }
    }

    /**
     * All three values must match. A barcode linked to another pair is left alone.
     */
    public long deleteBarcode(int esencial, int comercial, String codbarras) {
        int result = -1;
        try {
            result = database.delete("salud_codigo_barra", "codigo_barras =? AND esencial_id=" + esencial + " AND comercial_id=" + comercial, new String[]{codbarras});
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * When the file is missing, the helper opens and closes its own database first, which creates
     * the databases folder so the FileOutputStream can open its path. It then overwrites that file
     * with the asset copy. An IOException becomes an Error.
     */
    public void ensureDatabaseCopied() {
        boolean dbExist = databaseExists();

        if (dbExist == false) {
            this.getReadableDatabase();
            this.close();
            // Removes the -wal and -shm files left by that open, so SQLite does not pair them with
            // the copied file.
            new File(dbPath + "salud.db-wal").delete();
            new File(dbPath + "salud.db-shm").delete();
            try {
                copyDatabaseFromAssets();
            } catch (IOException ex) {
                throw new Error("Error copying database");
            }
        }
    }

    // Copies the bundled database from the assets into the app's databases folder
    private void copyDatabaseFromAssets() throws IOException {
        // Copies in 1 KB chunks until read returns -1 at the end of the asset.
        InputStream myInput = context.getAssets().open("salud.db");
        try {
            String outFileName = dbPath + "salud.db";
            String outFile = dbPath + "salud" + ".db";
            OutputStream myOutput = new FileOutputStream(outFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
            } finally {
                myOutput.close();
            }
        } finally {
            myInput.close();
        }
    }


    /**
     * Checks only that the file exists, not that it is a valid database.
     */
    private boolean databaseExists() {
        boolean dbExist = false;
        try {
            String dbFullPath = dbPath + "salud" + ".db";
            File f = new File(dbFullPath);
            dbExist = f.exists();
        } catch (SQLiteException e) {
            System.out.println("Database doesn't exist");
        }
        return dbExist;
    }

    /**
     * Opens the file by its full path, read-write.
     */
    public void openDatabase() {
        String dbFullPath = dbPath + "salud" + ".db";
        database = SQLiteDatabase.openDatabase(dbFullPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Empty because the tables come from the copied asset, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Reached from the constructor on every reuse of an existing file, with the version stored in
     * that file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
