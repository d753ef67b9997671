/*
 * Keeps the app's local SQLite data behind one class: registers and the people read into them,
 * notifications and their replies, SMS subscriptions, QR codes, reports and reminders, market
 * products and family registers. The constructor must run first, because it copies the bundled
 * database from assets when no file exists, opens it read-write into the shared database field
 * that the other methods query, and brings the schema up to version 13 through onUpgrade. Changes
 * meant for the server are written to pending tables, or are marked with pending, dirty, operation
 * or status values; the getPending methods read them back, and the delete, clear and mark methods
 * settle them. Reads that list registers or register items merge stored rows with pending
 * additions (operation 1), so items the user has just added show up before they are uploaded.
 * markMunicipio must run before saveParroquias, which finds its rows through the state that call
 * stored.
 */
package ve.jmtsolutiontechnologyca.veqr.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ve.jmtsolutiontechnologyca.veqr.utilities.ActionCallback;
import ve.jmtsolutiontechnologyca.veqr.utilities.QrHelper;
import ve.jmtsolutiontechnologyca.veqr.model.AlarmEntry;
import ve.jmtsolutiontechnologyca.veqr.model.Message;
import ve.jmtsolutiontechnologyca.veqr.model.NameRecord;
import ve.jmtsolutiontechnologyca.veqr.model.NotificationItem;
import ve.jmtsolutiontechnologyca.veqr.model.Parish;
import ve.jmtsolutiontechnologyca.veqr.model.PersonRecord;
import ve.jmtsolutiontechnologyca.veqr.model.QrHistoryItem;
import ve.jmtsolutiontechnologyca.veqr.model.QrRecord;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterItem2;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterModel;
import ve.jmtsolutiontechnologyca.veqr.model.RegisterType;
import ve.jmtsolutiontechnologyca.veqr.model.Report;
import ve.jmtsolutiontechnologyca.veqr.model.ReportDetails;
import ve.jmtsolutiontechnologyca.veqr.model.Subscription;

public class DatabaseHelper extends SQLiteOpenHelper  {

    //The Android's default system path of your application database.
    private static String databasePath = "/data/data/ve.jmtsolutiontechnologyca.veqr/databases/";

    /**
     * The one connection every query below runs on. openDatabase opens it directly on the file
     * rather than through getWritableDatabase, so it stays null until the constructor has called
     * openDatabase.
     */
    public  SQLiteDatabase database; 

    /**
     * Kept for copyDatabaseFromAssets, which needs it to reach the app's assets.
     */
    private Context context;

    /**
     * Turns the config text stored in a register row into the register's config object, in
     * getRegisterModel, getRegisters and getAllRegisters.
     */
    QrHelper configParser;

    /**
     * When the file exists, it is opened and upgraded from its stored user_version to 13.
     * Otherwise the bundled asset is copied and stamped 11 directly, then upgraded to 13, so only
     * the steps after 11 run on it. The asset must therefore already hold the version 11 schema.
     */
    public DatabaseHelper(Context context) {
    	// Only the name and version matter to the helper. The file is opened and upgraded by the
    	// code below, and onCreate is empty because the schema comes from the bundled asset.
    	super(context, "register.db", null, 13);
    	this.context = context;
        // The helper's own folder, which is /data/data/<package>/databases/ on a device.
        databasePath = context.getDatabasePath("register.db").getParent() + "/";
        configParser = new QrHelper();
        if (databaseExists ()) {
            openDatabase ();
            int version = database.getVersion ();
            onUpgrade (database, version, 13);
        }
        else {
            ensureDatabase ();
            // The open has to come after ensureDatabase, because ensureDatabase closes the
            // helper's own connection and then replaces the file with the asset copy.
            openDatabase ();
            database.execSQL ("PRAGMA user_version = 11");
            onUpgrade (database, 11, 13);
        }
    }

    /**
     * Checks whether the database file already exists in the system folder.
     * */
    private boolean databaseExists() {
    	// Only the presence of a file with that name is checked. An empty or half-copied file also
    	// counts as existing, and the constructor would then open and upgrade it.
    	boolean exists = false;
    	try {
    		String myPath = databasePath + "register.db";
    		File dbfile = new File(myPath);
    		exists = dbfile.exists();
    	} catch (SQLiteException e) {
    		System.out.println("Database doesn't exist");
    	}
        return exists;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDatabaseFromAssets() throws IOException{
    	// Any file already at the target path is overwritten. read returns -1 at the end of the
    	// stream, which ends the loop, and each chunk of up to 1024 bytes is written with its real
    	// length.
    	InputStream myInput = context.getAssets().open("register.db");
    	String outFileName = databasePath + "register.db";
    	OutputStream myOutput = new FileOutputStream(databasePath + "register.db");
    	try {
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}

    	myOutput.flush();
    	} finally {
    	myOutput.close();
    	myInput.close();
    	}
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	// Applies the schema changes of every version after oldVersion to the opened database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each block tests a threshold, so the steps add up. From version 9, the blocks for below
		// 10, 11, 12 and 13 run in that order. The cont_reset step matches only a file at exactly
		// version 6, so a file at 5 or lower gets only the later steps. The statements run on the
		// database field rather than on db.
		if (oldVersion == 6) {
			database.execSQL ("CREATE TABLE IF NOT EXISTS cont_reset (register_id TEXT NOT NULL, id INTEGER NOT NULL, PRIMARY KEY (register_id))");
		}
		if (oldVersion < 8) {
			// ALTER TABLE ADD COLUMN and CREATE TABLE without IF NOT EXISTS throw when the column
			// or table is already there. A step can therefore run only once, and the steps depend
			// on user_version being accurate.
			database.execSQL ("ALTER TABLE notification ADD COLUMN big_image_data TEXT");
		}
		if (oldVersion < 9) {
			database.execSQL ("ALTER TABLE notification ADD COLUMN video TEXT");
			database.execSQL ("ALTER TABLE notification ADD COLUMN server_id INTEGER");
		}
		if (oldVersion < 10) {
			database.execSQL ("ALTER TABLE notification ADD COLUMN gps TEXT");
			database.execSQL ("ALTER TABLE notification ADD COLUMN question TEXT");
			database.execSQL ("CREATE TABLE notification_response (notification_id INTEGER NOT NULL, response TEXT, pending INTEGER, date TEXT, PRIMARY KEY (notification_id))");
		}
		if (oldVersion < 11) {
			database.execSQL ("CREATE TABLE bono (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, register_id TEXT, cedula TEXT, phone TEXT)");
		}
		if (oldVersion < 12) {
			database.execSQL ("ALTER TABLE notification ADD COLUMN share_mode INTEGER");
		}
		if (oldVersion < 13) {
			database.execSQL ("CREATE TABLE qr_history (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, content TEXT, format TEXT, timestamp TEXT)");
		}
		// user_version is written last, so it only advances once every step above has completed
		// without throwing. When called with 13 from an up-to-date file, this is the only
		// statement that runs.
		database.execSQL ("PRAGMA user_version = " + newVersion);
	}
	
	public void openDatabase () {
		// OPEN_READWRITE without the create flag needs the file to exist already. Calling this
		// again replaces the field with a new connection.
		database = SQLiteDatabase.openDatabase(databasePath + "register.db", null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	public void ensureDatabase() {		
		if (!databaseExists()) {
			// getReadableDatabase makes the databases folder and an empty file through the helper.
			// Closing afterwards releases that connection before its file is overwritten.
			this.getReadableDatabase(); //creates default Android database, to be replaced below
			this.close();
			// Journal files left by the helper's connection belong to the empty database. They are
			// removed so that SQLite does not pair them with the copied file.
			new File(databasePath + "register.db-wal").delete();
			new File(databasePath + "register.db-shm").delete();
	    	try {
	    		copyDatabaseFromAssets();
	    	} catch (IOException e) {
	    		// The IOException becomes an unchecked Error, which escapes the constructor, and
	    		// no helper is built.
	    		throw new Error("Error copying database");
	    	}
		}
	}
	
	public int insertRegisters (List<RegisterModel> list) {
		
		try {
			// All rows go in as one transaction. If any row throws, the method returns -1, and the
			// finally block ends the transaction without success, so none of the rows are kept.
			database.beginTransaction();
			// RegisterModel fields map onto columns as: id to id, title to title, description to
			// description, type to type, questions to question, date to date, rank to active,
			// and config to config.
			String sql = "INSERT OR REPLACE INTO register (id, title, description, type, question, date, active, config, date_sync) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement statement = database.compileStatement(sql);
			for (int i=0; i<list.size(); i++) {
				// The compiled statement is reused for every row, and clearBindings resets it
				// between rows. bindString throws on a null value, so one null field in any row
				// gives -1 for the whole list.
				statement.clearBindings();
				statement.bindString(1, list.get(i).id);
				statement.bindString(2, list.get(i).title);
				statement.bindString(3, list.get(i).description);
				statement.bindLong(4, list.get(i).type);
				statement.bindString(5, list.get(i).questions);
				statement.bindString(6, list.get(i).date);				
				statement.bindLong(7, list.get(i).rank);
				statement.bindString(8, list.get(i).config.toString ());
				// The sync date is read from the row before it is replaced, so an existing
				// register keeps its date_sync through the replace and a new one gets "". Reads
				// inside the transaction also see rows written earlier in the same loop.
				statement.bindString(9, getRegisterSyncDate (list.get(i).id));
				statement.executeInsert();
			}
	    	database.setTransactionSuccessful();
		} 
		catch (Exception e) {
			return -1;
		}
		finally {
			database.endTransaction();
		}
		// 1 means every row was written. Callers only ever see 1 or -1.
		return 1;
	}
	
	public int insertRegisterItems (List<RegisterItem2> list) {
		
		try {
			// Same transaction pattern as insertRegisters. A failure on any item rolls back the
			// whole list and returns -1.
			database.beginTransaction();
			String sql = "INSERT OR REPLACE INTO register_item (register_id, cedula, carnet, name, extra_info, date, lat, long, type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			SQLiteStatement statement = database.compileStatement(sql);
			for (int i=0; i<list.size(); i++) {
				statement.clearBindings();
				statement.bindString(1, list.get(i).registerId);
				statement.bindString(2, list.get(i).cedula);
				statement.bindString(3, list.get(i).carnet);
				statement.bindString(4, list.get(i).name);
				// extra_info is not taken from the item. The value already stored for this
				// register_id and cedula is carried over, or "" when there is none.
				statement.bindString(5, getExtraInfo (list.get(i).registerId, list.get(i).cedula));				
				statement.bindString(6, list.get(i).date);
				// Without a location, lat and long stay cleared by clearBindings and are stored as
				// NULL.
				if (list.get(i).location != null) {
					statement.bindDouble(7, list.get(i).location.latitude);
					statement.bindDouble(8, list.get(i).location.longitude);
				}
				statement.bindLong(9, list.get(i).type);
				statement.executeInsert();
			}
	    	database.setTransactionSuccessful();
		} 
		catch (Exception e) {
			return -1;
		}
		finally {
			database.endTransaction();
		}
		return 1;
	}
	
	public String getExtraInfo (String register, String carnet) {
		// The second argument is matched against the cedula column. Only the first row is read,
		// and a missing row or a NULL value both give "".
		String result = "";
		String [] columns = {"extra_info"};
        Cursor cursor = database.query(true, "register_item", columns, "register_id=? AND cedula=?", new String[] {String.valueOf(register), String.valueOf(carnet)}, null, null, null, null);
        if (cursor.moveToFirst()) result = cursor.getString (0);
        cursor.close();
        return result == null ? "" : result;
	}
	
	/**
	 * Queues an item for uploadService (pending_register_item): operation 1 adds it on the server,
	 * 0 removes it. The item's extraInfo is stored as extra_info here, unlike insertRegisterItems.
	 * Operation 1 rows are the ones merged into the item reads and counted by
	 * countPendingRegisterItems.
	 */
	public long saveRegisterItem (RegisterItem2 account, int operation) {
		// A location is stored only when there is one; otherwise lat and long are left out of the
		// values. Returns the new row id, or -1 when SQLite reports an error.
		ContentValues values = new ContentValues();
    	values.put("register_id", account.registerId);
    	values.put("cedula", account.cedula);
    	values.put("carnet", account.carnet);
    	values.put("name", account.name);
    	values.put("extra_info", account.extraInfo);
    	values.put("date", account.date);
    	if (account.location != null) {
    		values.put("lat", account.location.latitude);
    		values.put("long", account.location.longitude);
    	}
    	values.put("operation", operation);
    	values.put("type", account.type);
    	
    	return database.insertWithOnConflict ("pending_register_item", null, values, SQLiteDatabase.CONFLICT_REPLACE);		
	}
	
	/**
	 * Keeps the name looked up for a cedula (consulted_data); a later record for the same cedula
	 * replaces it.
	 */
	public long insertNameRecord (NameRecord consulted) {
		// The cedula is the value findNameRecord looks this row up by.
		ContentValues values = new ContentValues();
    	values.put("cedula", consulted.cedula);
    	values.put("name", consulted.name);
    	values.put("date", consulted.date);   	
    	
    	return database.insertWithOnConflict ("consulted_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);		
	}
	
	public long insertBono (String registerId, String carnet, String phone) {
		// A plain insert with no conflict handling. getBonoCedula later finds the cedula again by
		// register_id and phone, and getBonos lists every row.
		ContentValues values = new ContentValues();
    	values.put("register_id", registerId);
    	values.put("cedula", carnet);
    	values.put("phone", phone);
    	
    	return database.insert ("bono", null, values);		
	}
	

	public long clearPendingResponse (int notificationId) {
		// pending=0 keeps the reply out of getPendingNotificationResponses. Returns the number of
		// rows changed, which is 0 when the notification has no reply stored.
		ContentValues values = new ContentValues();
    	values.put("pending", 0);
    	
    	return database.update("notification_response", values, "notification_id='" + notificationId + "'", null);
	}
	
	public long deletePendingRegisterItem (String register, String carnet) {
		// Removes every queued operation, additions and removals alike, for that register_id and
		// cedula. Returns the number of rows deleted, or -1 if the delete threw.
		int result = -1;
		try {
			result =  database.delete("pending_register_item", "register_id =? AND cedula=?", new String[] {String.valueOf(register), String.valueOf(carnet)});
		}
		catch (Exception e) {
			e.getMessage ();
		}
		return result;
		
	}
	
	public int deleteRegisterItem (String register, String carnet) {
		// Stored items only; the pending queue is left as it is. Returns the row count, or -1 if
		// the delete threw.
		int result = -1;
		try {
			result =  database.delete("register_item", "register_id=? AND cedula =?", new String[] {String.valueOf(register), String.valueOf(carnet)});
		}
		catch (Exception e) {}
		return result;
		
	}
	
	public int deleteRegisterItems (List<RegisterItem2> list) {
		// The deletes run one by one with no transaction and no catch. The value returned is the
		// count of the last delete only: for three items deleting 1, 1 and 0 rows the result is 0,
		// and an empty list gives -1.
		int result = -1;
		for (int i=0; i<list.size(); i++) {
			result = database.delete("register_item", "register_id =? AND cedula=?", new String[] {String.valueOf(list.get(i).registerId), String.valueOf(list.get(i).cedula)});
		}
		return result;
		
	}
	
	public int deleteRegisterItemsByRegister (String registerId) {
		int result = -1;
		try {
			// Removes every stored item of the register in one statement, and leaves its pending
			// items in place.
			result =  database.delete("register_item", "register_id=?", new String[] {String.valueOf(registerId)});
		}
		catch (Exception e) {}
		return result;
		
	}
	
	public int deleteRegister (String id) {
		int result = -1;
		String where[] = {id};
		try {
			// Removes the register row only. Its items and its pending entries are left in place.
			result = database.delete("register", "id =?", new String[] {String.valueOf(id)});
		}
		catch (Exception e) {}
		return result;
		
	}
	
	/**
	 * Keeps the place the user dragged a register to, as "view_order" in its config text. A sync
	 * rewrites the config, and the register then falls back to the default order.
	 */
	public long updateViewOrder (String id, int viewOrder) {
		// With no row, or a NULL config, the method starts from "{}"; the update then matches no
		// row and returns 0. Example: config {"a":1} with viewOrder 3 becomes
		// {"a":1,"view_order":3}. Config text that cannot be parsed returns -1, and nothing is
		// written.
		String config = "{}";
		Cursor cursor = database.rawQuery ("SELECT config FROM register WHERE id=?", new String[] {id});
		if (cursor.moveToFirst() && cursor.getString(0) != null) config = cursor.getString(0);
		cursor.close();
		try {
			org.json.JSONObject json = new org.json.JSONObject(config);
			json.put("view_order", viewOrder);
			config = json.toString();
		}
		catch (org.json.JSONException e) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("config", config);
		return database.update("register", values, "id=?", new String[] {id});
	}

	/** The "view_order" that updateViewOrder kept, or Integer.MAX_VALUE (the default) when none. */
	private int getViewOrder (String config) {
		try {
			// A NULL config makes the constructor throw as well, and the catch then returns the
			// same MAX_VALUE.
			return new org.json.JSONObject(config).optInt("view_order", Integer.MAX_VALUE);
		}
		catch (Exception e) {
			return Integer.MAX_VALUE;
		}
	}

	public long deletePendingRegister (String id) {
		int result = -1;
		try {
			// Clears queued register changes with this id, whatever their operation.
			result = database.delete("pending_register", "id =?", new String[] {String.valueOf(id)});
		}
		catch (Exception e) {}
		return result;
		
	}
	
	public RegisterModel getRegisterModel (String registerId) {
		RegisterModel account = null;
        // The null in column 6 and active in column 7 keep the positions of getRegisters' query,
        // and neither is read. Only stored registers are searched, so the result is null for an id
        // that exists only as a pending register. view_order is not filled in here.
        Cursor cursor = database.rawQuery ("SELECT id,title,description,type,question,date,null,active,config,date_sync FROM register WHERE id=?", new String[] {String.valueOf(registerId)});
        if (cursor.moveToFirst()) {
        	account = new RegisterModel ();
	        account.id = cursor.getString (0);
	        account.title = cursor.getString (1);
	        account.description = cursor.getString (2);
	        account.type = cursor.getInt (3);
	        account.questions = cursor.getString (4);
	        account.date = cursor.getString (5);
	        account.config = configParser.parseSettings (cursor.getString(8));
	        // flags is the size of the merged item list, stored items plus pending additions,
	        // which means every item is built only to be counted.
	        account.flags = getRegisterItems (account.id).size();
	        account.timestamp = cursor.getString (9);
        }
        cursor.close();
        return account;
	}
	
	public long countRegisterItems (String register) {
		// Counts stored items only. countPendingRegisterItems counts the queued additions
		// separately.
		return DatabaseUtils.queryNumEntries (database, "register_item", "register_id=?", new String[] {register});
	}
	
	public long countPendingRegisterItems (String register) {
		// Counts queued additions (operation 1) and leaves out queued removals.
		return DatabaseUtils.queryNumEntries (database, "pending_register_item", "register_id=? AND operation=?", new String[] {register, "1"});
	}
	
	/**
	 * Returns null when the register holds no item, stored or pending, for this cedula.
	 */
	public RegisterItem2 findRegisterItem (String register, String carnet) {
		RegisterItem2 marker = null;
        // Stored rows fill the operation slot with NULL, and pending rows add only operation 1.
        // GROUP BY cedula leaves one row per cedula, and SQLite takes that row's other columns
        // from one of the grouped rows. The arguments follow the placeholders: register and cedula
        // for the first part, then cedula and register for the second.
        Cursor cursor = database.rawQuery ("SELECT * FROM(SELECT DISTINCT register_id,cedula,name,carnet,extra_info,date,lat,long,null,type FROM register_item" + 
        		" WHERE register_id=? AND cedula=? UNION ALL SELECT register_id,cedula,name,carnet,extra_info," +
        		"date,lat,long,operation,type FROM pending_register_item WHERE pending_register_item.operation = 1 AND cedula=? AND register_id=? ) AS result GROUP BY cedula ORDER BY date DESC",
        		new String[] {String.valueOf(register), String.valueOf(carnet), String.valueOf(carnet), String.valueOf(register)});
        if (cursor.moveToFirst()) {
	        marker = new RegisterItem2 ();
	        marker.registerId = cursor.getString (0);
	        marker.cedula = cursor.getString (1);
	        marker.name = cursor.getString (2);
	        marker.carnet = cursor.getString(3);
	        marker.extraInfo = cursor.getString(4);
	        marker.date = cursor.getString (5);
	        String lat = cursor.getString (6);
	        String lon = cursor.getString (7);
	        // Coordinates are read as text. A NULL, the text "null", or an unparsable value leaves
	        // location null.
	        if (lat != null && !lat.contentEquals("null") &&  lon != null && !lon.contentEquals("null")) {
	        	try {
	        		double latitude = Double.parseDouble (lat);
	        		double longitude = Double.parseDouble (lon);
	        		marker.location = new LatLng (latitude, longitude);
	        	}
	        	catch (Exception e) {}
	        }
	        // Column 9 is the type column.
	        marker.type = cursor.getInt (9);
        }
        cursor.close();
        return marker;
	}
	
	public List <RegisterItem2> getRegisterItems (String register) {
		List <RegisterItem2> list = new ArrayList();
        // Same merge as findRegisterItem, restricted only by register_id. The result has one item
        // per cedula, newest date first.
        Cursor cursor = database.rawQuery ("SELECT * FROM(SELECT DISTINCT register_id,cedula,name,carnet,extra_info,date,lat,long,null,type FROM register_item" + 
        		" WHERE register_id=? UNION ALL SELECT register_id,cedula,name,carnet,extra_info," +
        		"date,lat,long,operation,type FROM pending_register_item WHERE pending_register_item.operation = 1 AND register_id=? ) AS result GROUP BY cedula ORDER BY date DESC",
        		new String[] {String.valueOf(register), String.valueOf(register)});
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	RegisterItem2 marker = new RegisterItem2 ();
            	marker.registerId = cursor.getString (0);
		        marker.cedula = cursor.getString (1);
		        marker.name = cursor.getString (2);
		        marker.carnet = cursor.getString(3);
		        marker.extraInfo = cursor.getString(4);
		        marker.date = cursor.getString (5);
		        String lat = cursor.getString (6);
		        String lon = cursor.getString (7);
		        // Same coordinate rule as findRegisterItem: a NULL, the text "null", or a value
		        // that does not parse leaves location null.
		        if (lat != null && !lat.contentEquals("null") &&  lon != null && !lon.contentEquals("null")) {
		        	try {
		        		double latitude = Double.parseDouble (lat);
		        		double longitude = Double.parseDouble (lon);
		        		marker.location = new LatLng (latitude, longitude);
		        	}
		        	catch (Exception e) {}
		        }
		        marker.type = cursor.getInt (9);
		        list.add (marker);
                cursor.moveToNext ();
            }
        }
        cursor.close();
        return list;
	}
	
	public List<RegisterModel> getRegisters (int level) {
		List<RegisterModel> list = new ArrayList<RegisterModel>();
        // level is an int pasted into the SQL text. Pending registers supply operation in column 6
        // and NULL for active, config and date_sync, and the closing ORDER BY sorts the whole
        // union by date.
        Cursor cursor = database.rawQuery("SELECT id,title,description,type,question,date,null,active,config,date_sync FROM register WHERE type="+ level +" UNION ALL SELECT id,title,description,type,question," +
        		"date,operation,null,null,null FROM pending_register WHERE pending_register.operation = 1 AND type="+ level +" ORDER BY date DESC", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	RegisterModel item = new RegisterModel();

            	item.id = cursor.getString(0);
            	item.title = cursor.getString(1);
            	item.description = cursor.getString(2);
            	item.type = cursor.getInt(3);
            	item.questions = cursor.getString(4);
            	item.date = cursor.getString(5);

            	item.config = configParser.parseSettings (cursor.getString(8));
            	// A NULL config, as on every pending register, gives getViewOrder's default of
            	// Integer.MAX_VALUE.
            	item.config.view_order = getViewOrder (cursor.getString(8));
            	// Runs a merged item query for every register listed, only to count the results.
            	item.flags = getRegisterItems (item.id).size();
            	item.timestamp = cursor.getString (9);

            	list.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
	}
	
	public List<RegisterModel> getPendingRegisters () {
		List<RegisterModel> list = new ArrayList<RegisterModel>();
		String columns [] = {"id","title","description","type","question","date", "operation"};
        // Unlike getRegisters, rows with any operation are listed, removals included, so a caller
        // can tell additions from removals by the operation value.
        Cursor cursor = database.query(true, "pending_register", columns, null, null, null, null, "date DESC", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	RegisterModel item = new RegisterModel();
            	item.id = cursor.getString(0);
            	item.title = cursor.getString(1);
            	item.description = cursor.getString(2);
            	item.type = cursor.getInt(3);
            	item.questions = cursor.getString(4);
            	item.date = cursor.getString(5);
            	item.version = cursor.getInt(6);
            	list.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
	}
	
	public List<RegisterItem2> getPendingRegisterItems (boolean desc) {
		List<RegisterItem2> list = new ArrayList<RegisterItem2>();
		String columns [] = {"register_id","cedula","name","carnet","extra_info","date", "lat","long", "operation", "type"};
		String order = "DESC";
		// desc chooses only between the two fixed words, so the ORDER BY text can only be one of
		// two values.
		if (!desc) order = "ASC";
        Cursor cursor = database.query(true, "pending_register_item", columns, null, null, null, null, "date "+order, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	RegisterItem2 item = new RegisterItem2();
            	item.registerId=cursor.getString(0);
            	item.cedula=cursor.getString(1);
            	item.name = cursor.getString(2);
            	item.carnet = cursor.getString (3);
            	item.extraInfo = cursor.getString (4);
            	item.date = cursor.getString(5);
            	String lat = cursor.getString (6);
                String lon = cursor.getString (7);
                if (lat != null && !lat.contentEquals("null") &&  lon != null && !lon.contentEquals("null")) {
                	try {
                		double latitude = Double.parseDouble (lat);
                		double longitude = Double.parseDouble (lon);
                		item.location = new LatLng (latitude, longitude);
                	}
                	catch (Exception e) {}
                }
            	// The queued operation, 1 for an addition or 0 for a removal, so the caller knows
            	// which server call the item needs.
            	item.operation = cursor.getInt (8);
            	item.type = cursor.getInt (9);
            	list.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
	}
	
	public List<RegisterItem2> getPendingRegisterItemsDesc () {
		// Newest first, the same as getPendingRegisterItems(true).
		return this.getPendingRegisterItems (true);
	}
	
	
	public NotificationItem getNotificationByServerId (int id) {
		NotificationItem notification = null;
		String columns [] = {"id", "title", "message", "message_long", "image", "big_image", "big_image_data", "date", "type", "video", "server_id", "gps", "question", "share_mode"};
        // When several rows share a server id, only the first one is read. deleteNotification, by
        // contrast, removes all of them.
        Cursor cursor = database.query(true, "notification", columns, "server_id =?", new String[] {String.valueOf (id)}, null, null, null, null);
        if (cursor.moveToFirst()) {
        	notification = new NotificationItem ();
            notification.title = cursor.getString(1);
            notification.message = cursor.getString(2);
            notification.messageLong = cursor.getString(3);
            notification.image = cursor.getString(4);
            notification.bigImage = cursor.getString(5);
            notification.bigImageData = cursor.getString(6);
            notification.date = cursor.getString(7);
            notification.type = cursor.getInt(8);
            notification.video = cursor.getString(9);
            notification.serverId = cursor.getInt(10);
            notification.gps = cursor.getString(11);
            notification.question = cursor.getString(12);
            notification.shareMode = cursor.getInt(13);
        }
        cursor.close();
        return notification;
	}
	
	public List <NotificationItem> getNotifications (int type) {
		List <NotificationItem> list = new ArrayList<NotificationItem> ();
		String columns [] = {"id", "title", "message", "message_long", "image", "big_image", "big_image_data", "date", "type", "video", "server_id", "gps", "question", "share_mode"};
        // Only notifications of the given type are listed, newest date first.
        Cursor cursor = database.query(true, "notification", columns, "type=?", new String [] {String.valueOf (type)}, null, null, "date DESC", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	NotificationItem notification = new NotificationItem ();
                notification.title = cursor.getString(1);
                notification.message = cursor.getString(2);
                notification.messageLong = cursor.getString(3);
                notification.image = cursor.getString(4);
                notification.bigImage = cursor.getString(5);
                notification.bigImageData = cursor.getString(6);
                notification.date = cursor.getString(7);
                notification.type = cursor.getInt(8);
                notification.video = cursor.getString(9);
                notification.serverId = cursor.getInt(10);
                notification.gps = cursor.getString(11);
                notification.question = cursor.getString(12);
                notification.shareMode = cursor.getInt(13);
                list.add (notification);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
	}
	
	public void clearAll () {
		// Empties the register, register item and notification tables, including the queued
		// changes. notification_response, bono, the QR, report, subscription and family tables are
		// left as they are. The statements run without a transaction.
		database.execSQL ("DELETE FROM register");
		database.execSQL ("DELETE FROM pending_register");
		database.execSQL ("DELETE FROM pending_register_item");
		database.execSQL ("DELETE FROM register_item");
		database.execSQL ("DELETE FROM notification");
	}
	
	public long insertRegisterItem (RegisterItem2 account) {
		// Unlike insertRegisterItems, extraInfo is taken from the item itself. A row that
		// conflicts on the table's keys is replaced.
		ContentValues values = new ContentValues();
    	values.put("register_id", account.registerId);
    	values.put("cedula", account.cedula);
    	values.put("carnet", account.carnet);
    	values.put("name", account.name);
    	values.put("extra_info", account.extraInfo);
    	values.put("date", account.date);
    	if (account.location != null) {
    		values.put("lat", account.location.latitude);
    		values.put("long", account.location.longitude);
    	}
    	values.put("type", account.type);
    	
    	return database.insertWithOnConflict ("register_item", null, values, SQLiteDatabase.CONFLICT_REPLACE);		
	}
	
	public NameRecord findNameRecord (String cedula) {
		NameRecord item = null;
		String columns [] = {"cedula", "name", "date"};
        // Returns null for a cedula that has not been looked up before.
        Cursor cursor = database.query(true, "consulted_data", columns, "cedula =?", new String [] {cedula}, null, null, null, null);
        if (cursor.moveToFirst()) {
        	item = new NameRecord();
            item.cedula = cursor.getString(0);
            item.name = cursor.getString(1);
            item.date= cursor.getString(2);
        }
        cursor.close();
        return item;
	}
	
	public void runCallback (ActionCallback action) {
		// A null action is skipped.
		if (action != null) action.run ();
	}
	
	public String getBonoCedula (String registerId, String phone) {
		// Returns "" when no bonus row matches, and the first match when several do.
		Cursor cursor = database.query(true, "bono", new String[] {"cedula"}, "register_id = ? AND phone = ?", new String[] {String.valueOf(registerId), String.valueOf(phone)}, null, null, null, null);
        String result = "";
        if (cursor.moveToFirst()) {
        	result = cursor.getString(0);
        }
        cursor.close();
        return result;
	}
	
	public String getRegisterSyncDate (String register) {
		// Returns "" both when the register is not stored and when its date_sync is NULL.
		// insertRegisters relies on this to carry the date through a replace.
		String result = "";
		String [] columns = {"date_sync"};
        Cursor cursor = database.query(true, "register", columns, "id=?", new String[] {String.valueOf(register)}, null, null, null, null);
        if (cursor.moveToFirst()) result = cursor.getString (0);
        cursor.close();
        return result == null ? "" : result;
	}
	
	// Removes the active registers of the given types and activates the inactive ones
	public void resetRegisters (String types) {
		// types is pasted into IN (...), so it must be a comma-separated list such as "1,2". The
		// delete has to come first: activating first would turn the inactive rows into active ones
		// that the delete then removes. The activation is not limited by type, so every inactive
		// register becomes active.
		database.delete ("register",  "active = 1 AND type IN (" + types+ ")", null);
		ContentValues update = new ContentValues();
		update.put("active","1");
		database.update("register", update, "active = 0", null);
	}
	
	public long insertRegister (RegisterModel account) {
		ContentValues values = new ContentValues();
    	values.put("id", account.id);
    	values.put("title", account.title);
    	values.put("description", account.description);
    	values.put("type", account.type);
    	values.put("question", account.questions);
    	values.put("date", account.date);
    	// New registers always start active. date_sync is not set here; updateRegisterSyncDate
    	// sets it later.
    	values.put("active", 1);
    	values.put("config", account.config.toString ());
    	
    	return database.insert("register", null, values);		
	}
	
	public long updateRegisterSyncDate (String register, String date) {
		ContentValues values = new ContentValues ();
		values.put ("date_sync", date);
		// Returns the number of rows updated, which is 0 when the register is not stored.
		return database.update("register", values, "id=?", new String[] {String.valueOf(register)});
		
	}
	
	/**
	 * The operation read back by getPendingRegisters lands in RegisterModel.version.
	 */
	public long addPendingChange (RegisterModel account, int operation) {
    	ContentValues values = new ContentValues();
    	values.put("id", account.id);
    	values.put("title", account.title);
    	values.put("description", account.description);
    	values.put("type", account.type);
    	values.put("question", account.questions);
    	values.put("date", account.date);
    	values.put("operation", operation);       	
    	
    	// A later change for the same register replaces the queued one when it conflicts on the
    	// table's keys.
    	return database.insertWithOnConflict("pending_register", null, values, SQLiteDatabase.CONFLICT_REPLACE);		
	}
	
	
	
	
	/**
     * Deletes the notifications with the given server id
     * 
     * @param serverId
     * 				Notification server id
     * 
     * @return number of deleted rows, -1 if the deletion failed
     */
    public int deleteNotification (int serverId) {
        int status = -1;

        // serverId is an int, so the quoted literal can only contain digits.
        String where = "server_id ='" + serverId + "'";
        try {
            status = database.delete("notification", where, null);
        }
        catch (Exception ex) {}
        return status;
    }
	
	public long insertNotification (NotificationItem notification) {
    	// The row's id is not set, so the table assigns it. getNotificationByServerId finds the
    	// row again by server_id.
    	ContentValues values = new ContentValues();
    	values.put ("title", notification.title);
    	values.put ("message", notification.message);
    	values.put ("message_long", notification.messageLong);
    	values.put ("image", notification.image);
    	values.put ("big_image", notification.bigImage); 
    	values.put ("big_image_data", notification.bigImageData); 
    	values.put ("date", notification.date);
    	values.put ("type", notification.type);
    	values.put ("video", notification.video);
    	values.put ("server_id", notification.serverId);
    	values.put ("gps", notification.gps);
    	values.put ("question", notification.question);
    	values.put ("share_mode", notification.shareMode);
    	return database.insertWithOnConflict("notification", null, values, SQLiteDatabase.CONFLICT_REPLACE);		
	}
	
	public long insertNotificationResponse (Message response) {
    	// Message fields are reused as columns: status holds the notification id, text the reply,
    	// priority the pending flag and sender the date. notification_id is the primary key (see
    	// onUpgrade), so a second reply to the same notification replaces the first.
    	ContentValues values = new ContentValues();
    	values.put ("notification_id", response.status);
    	values.put ("response", response.text);
    	values.put ("pending", response.priority);
    	values.put ("date", response.sender);
    	return database.insertWithOnConflict("notification_response", null, values, SQLiteDatabase.CONFLICT_REPLACE);		
	}
	
	
	public Message getNotificationResponse (int notificationId) {
		Message response = null;
		String columns [] = {"notification_id", "response", "pending", "date"};
        Cursor cursor = database.query(true, "notification_response", columns, "notification_id =?", new String[] {String.valueOf (notificationId)}, null, null, null, null);
        if (cursor.moveToFirst()) {
        	// Reads back the same field mapping that insertNotificationResponse writes. Returns
        	// null when the notification has no reply.
        	response = new Message ();
	        response.status = cursor.getInt(0);
	        response.text = cursor.getString(1);
	        response.priority = cursor.getInt(2);
	        response.sender = cursor.getString(3);
        }
        cursor.close();
        return response;
	}
	
	public List<Message> getPendingNotificationResponses () {
		List<Message> list = new ArrayList<Message>();
		String columns [] = {"notification_id", "response", "pending", "date"};
        // Oldest first, so replies go out in the order they were given. clearPendingResponse takes
        // each one off this list.
        Cursor cursor = database.query(true, "notification_response", columns, "pending=1", null, null, null, "date ASC", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	Message response = new Message ();
                response.status = cursor.getInt(0);
                response.text = cursor.getString(1);
                response.priority = cursor.getInt(2);
                response.sender = cursor.getString(3);
                list.add (response);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
	}
	
	/**
	 * Only registers of type 2 that are active are listed, one card each: id, title, description
	 * and type (the card's kind).
	 */
	public List<RegisterType> getActiveRegisterHeaders () {
		List<RegisterType> list = new ArrayList<RegisterType>();
		String columns [] = {"id", "title", "description", "type"};
        Cursor cursor = database.query(true, "register", columns, "type=2 AND active=1", null, null, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	RegisterType item = new RegisterType ();
            	
                item.id = cursor.getString(0);
                item.title = cursor.getString(1);
                item.description = cursor.getString(2);
                item.kind = cursor.getInt(3);
                list.add (item);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
	}

	// SMS subscriptions by place (suscripcion_parroquia, suscripcion_municipio) and by topic
	// (tematica). A change is stored with pending=1 until it is sent.

	/** The state that the last markMunicipio* call named; saveParroquias is given no state. */
	private String subscriptionState = "";

	public List<String> getStates () {
		// Lists the distinct states found in the parish table, in alphabetical order.
		return distinctNames("SELECT DISTINCT estado FROM suscripcion_parroquia ORDER BY estado", new String[] {});
	}

	public List<String> getMunicipios (String estado) {
		return distinctNames("SELECT DISTINCT municipio FROM suscripcion_parroquia WHERE estado=? ORDER BY municipio", new String[] {estado});
	}

	private List<String> distinctNames (String sql, String[] args) {
		// Returns the first column of every row as text. getPendingQrDeletes and replaceTopics use
		// it for ids as well as names.
		List<String> list = new ArrayList<String>();
		Cursor cursor = database.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		return list;
	}

	public List<Parish> getParroquias (String municipio, String estado) {
		List<Parish> list = new ArrayList<Parish>();
		// selected, individual and active come back as the integers stored.
		Cursor cursor = database.rawQuery("SELECT parroquia, selected, individual, active FROM suscripcion_parroquia WHERE municipio=? AND estado=? ORDER BY parroquia", new String[] {municipio, estado});
		while (cursor.moveToNext()) {
			Parish parish = new Parish();
			parish.name = cursor.getString(0);
			parish.selected = cursor.getInt(1);
			parish.individual = cursor.getInt(2);
			parish.active = cursor.getInt(3);
			list.add(parish);
		}
		cursor.close();
		return list;
	}

	public void markMunicipioComplete (String estado, String municipio) {
		markMunicipio(estado, municipio, 1);
	}

	public void markMunicipioPartial (String estado, String municipio) {
		markMunicipio(estado, municipio, 0);
	}

	private void markMunicipio (String estado, String municipio, int completo) {
		// Records the state that saveParroquias will use to find its parish rows. completo 1 marks
		// the whole municipality subscribed, 0 only some of its parishes, and pending=1 queues the
		// change to be sent.
		subscriptionState = estado;
		ContentValues values = new ContentValues();
		values.put("estado", estado);
		values.put("municipio", municipio);
		values.put("completo", completo);
		values.put("pending", 1);
		database.insertWithOnConflict("suscripcion_municipio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A parish with active=0 is unsubscribed; the others keep their tick. */
	public void saveParroquias (List<Parish> parishes, String municipio, int individual) {
		// The rows are found with the state from the last markMunicipio call, so that call must
		// come first and must name the same state. Parishes with no matching row are not inserted.
		// Example: active 0 with selected 1 stores selected 0.
		for (Parish parish : parishes) {
			ContentValues values = new ContentValues();
			values.put("selected", parish.active == 1 ? parish.selected : 0);
			values.put("active", parish.active);
			values.put("individual", individual);
			values.put("pending", 1);
			database.update("suscripcion_parroquia", values, "estado=? AND municipio=? AND parroquia=?",
					new String[] {subscriptionState, municipio, parish.name});
		}
	}

	public List<Subscription> getTopics () {
		List<Subscription> list = new ArrayList<Subscription>();
		Cursor cursor = database.rawQuery("SELECT id, nombre, selected, subscribed, enabled FROM tematica ORDER BY nombre", null);
		while (cursor.moveToNext()) {
			Subscription topic = new Subscription();
			topic.id = cursor.getInt(0);
			topic.name = cursor.getString(1);
			topic.selected = cursor.getInt(2);
			topic.subscribed = cursor.getInt(3);
			topic.enabled = cursor.getInt(4);
			list.add(topic);
		}
		cursor.close();
		return list;
	}

	public void saveTopics (List<Subscription> topics) {
		// Updates rows only, so a topic not already stored is ignored. pending=1 marks the row as
		// not yet sent, which replaceTopics respects.
		for (Subscription topic : topics) {
			ContentValues values = new ContentValues();
			values.put("selected", topic.selected);
			values.put("subscribed", topic.subscribed);
			values.put("pending", 1);
			database.update("tematica", values, "id=?", new String[] {String.valueOf(topic.id)});
		}
	}

	/** The server's topic list replaces the stored one, except topics whose change is not sent yet. */
	public void replaceTopics (List<Subscription> topics) {
		// Example: stored topic 1 (pending 0) and topic 2 (pending 1); the server sends 1, 2 and
		// 3. Row 1 is deleted and inserted again, row 2 keeps the user's choice, and 3 is added.
		// distinctNames returns text, which is why topic.id is compared as a string.
		List<String> unsent = distinctNames("SELECT id FROM tematica WHERE pending=1", null);
		database.delete("tematica", "pending=0", null);
		for (Subscription topic : topics) {
			if (unsent.contains(String.valueOf(topic.id))) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("id", topic.id);
			values.put("nombre", topic.name);
			values.put("selected", topic.selected);
			values.put("subscribed", topic.subscribed);
			values.put("enabled", topic.enabled);
			database.insert("tematica", null, values);
		}
	}

	/**
	 * What the user is subscribed to: whole municipalities, single parishes, then topics.
	 */
	public List<Subscription> getSubscriptions () {
		List<Subscription> list = new ArrayList<Subscription>();
		// A municipality with completo=1 is shown as "state / municipality". The NOT EXISTS drops
		// its parishes so that they are not listed a second time, and each other parish that is
		// active and selected is shown as "state / municipality / parish". Only name is filled in
		// on each item.
		Cursor cursor = database.rawQuery("SELECT estado || ' / ' || municipio FROM suscripcion_municipio WHERE completo=1"
				+ " UNION ALL SELECT estado || ' / ' || municipio || ' / ' || parroquia FROM suscripcion_parroquia p"
				+ " WHERE active=1 AND selected=1 AND NOT EXISTS (SELECT 1 FROM suscripcion_municipio m"
				+ " WHERE m.estado=p.estado AND m.municipio=p.municipio AND m.completo=1)"
				+ " UNION ALL SELECT nombre FROM tematica WHERE selected=1", null);
		while (cursor.moveToNext()) {
			Subscription subscription = new Subscription();
			subscription.name = cursor.getString(0);
			subscription.selected = 1;
			subscription.subscribed = 1;
			subscription.enabled = 1;
			list.add(subscription);
		}
		cursor.close();
		return list;
	}

	// The user's own QR codes (qr_record), the design of each QR type (qr_type), and the
	// deletions not yet sent (qr_pending_delete). dirty=1 marks an edit not yet sent.

	private static final String QR_COLUMNS = "id, content, format, timestamp, type_id, e_value, title, primary_color,"
			+ " text_color, link_url, is_public, details, questions, answers, status, dirty, update_date";

	private QrRecord readQr (Cursor cursor) {
		// The column indexes follow the order of QR_COLUMNS, so a column added there needs a
		// matching line here and in qrValues.
		QrRecord record = new QrRecord();
		record.id = cursor.getString(0);
		record.content = cursor.getString(1);
		record.format = cursor.getString(2);
		record.timestamp = cursor.getString(3);
		record.typeId = cursor.getInt(4);
		record.eValue = cursor.getInt(5);
		record.title = cursor.getString(6);
		record.primaryColor = cursor.getString(7);
		record.textColor = cursor.getString(8);
		record.linkUrl = cursor.getString(9);
		record.isPublic = cursor.getInt(10);
		record.details = cursor.getString(11);
		record.questions = cursor.getString(12);
		record.answers = cursor.getString(13);
		record.status = cursor.getInt(14);
		record.dirty = cursor.getInt(15);
		record.updateDate = cursor.getString(16);
		return record;
	}

	private ContentValues qrValues (QrRecord record) {
		// id is among the values, so insertQrRecord and updateQr can share them. In updateQr the
		// id is rewritten with the same value.
		ContentValues values = new ContentValues();
		values.put("id", record.id);
		values.put("content", record.content);
		values.put("format", record.format);
		values.put("timestamp", record.timestamp);
		values.put("type_id", record.typeId);
		values.put("e_value", record.eValue);
		values.put("title", record.title);
		values.put("primary_color", record.primaryColor);
		values.put("text_color", record.textColor);
		values.put("link_url", record.linkUrl);
		values.put("is_public", record.isPublic);
		values.put("details", record.details);
		values.put("questions", record.questions);
		values.put("answers", record.answers);
		values.put("status", record.status);
		values.put("dirty", record.dirty);
		values.put("update_date", record.updateDate);
		return values;
	}

	private List<QrRecord> queryQr (String where, String[] args) {
		List<QrRecord> list = new ArrayList<QrRecord>();
		// where is appended directly after the table name, so it must start with a space, as "
		// WHERE" and " ORDER BY" do.
		Cursor cursor = database.rawQuery("SELECT " + QR_COLUMNS + " FROM qr_record" + where, args);
		while (cursor.moveToNext()) {
			list.add(readQr(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * The saved codes, newest first. The flags choose which codes: public ones, private ones, and
	 * those still waiting to be sent (status 0).
	 */
	public List<QrRecord> getQrRecords (boolean publicOnes, boolean privateOnes, boolean unsent) {
		List<QrRecord> list = new ArrayList<QrRecord>();
		for (QrRecord record : queryQr(" ORDER BY timestamp DESC", null)) {
			// Filtering happens in memory after every code has been loaded. Example: a public code
			// with status 0 and the flags (true, false, false) is dropped, because it is unsent
			// and unsent codes were not asked for.
			boolean shown = record.isPublic == 1 ? publicOnes : privateOnes;
			if (shown && (unsent || record.status != 0)) {
				list.add(record);
			}
		}
		return list;
	}

	public QrRecord findQr (String id) {
		List<QrRecord> list = queryQr(" WHERE id=?", new String[] {id});
		return list.isEmpty() ? null : list.get(0);
	}

	public void insertQrRecord (QrRecord record) {
		database.insertWithOnConflict("qr_record", null, qrValues(record), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateQr (QrRecord record) {
		// Replaces every column of an existing code. An id that is not stored changes nothing.
		database.update("qr_record", qrValues(record), "id=?", new String[] {record.id});
	}

	public void updateStatus (String id, int status) {
		// Changes status only; dirty stays as it is.
		ContentValues values = new ContentValues();
		values.put("status", status);
		database.update("qr_record", values, "id=?", new String[] {id});
	}

	/** The code goes at once; its id waits in qr_pending_delete until the server is told. */
	public void deleteQr (String id) {
		database.delete("qr_record", "id=?", new String[] {id});
		ContentValues values = new ContentValues();
		values.put("id", id);
		// getPendingQrDeletes lists these ids, and deletePendingQrDelete removes each one once the
		// server has been told.
		database.insertWithOnConflict("qr_pending_delete", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public List<QrRecord> getPendingQrRecords () {
		// Codes edited but not yet sent. clearQrDirty takes each one off this list after the
		// upload.
		return queryQr(" WHERE dirty=1", null);
	}

	public void clearQrDirty (String id) {
		ContentValues values = new ContentValues();
		values.put("dirty", 0);
		database.update("qr_record", values, "id=?", new String[] {id});
	}

	public List<String> getPendingQrDeletes () {
		return distinctNames("SELECT id FROM qr_pending_delete", null);
	}

	public void deletePendingQrDelete (String id) {
		database.delete("qr_pending_delete", "id=?", new String[] {id});
	}

	/** The QR codes read (the history screen's list), newest first. */
	public List<QrHistoryItem> getQrHistory () {
		List<QrHistoryItem> list = new ArrayList<QrHistoryItem>();
		// Ordered by the autoincrement id created in onUpgrade, that is by insertion order, not by
		// the timestamp text.
		Cursor cursor = database.rawQuery("SELECT content, format, timestamp FROM qr_history ORDER BY id DESC", null);
		while (cursor.moveToNext()) {
			QrHistoryItem item = new QrHistoryItem();
			item.content = cursor.getString(0);
			item.format = cursor.getString(1);
			item.timestamp = cursor.getString(2);
			list.add(item);
		}
		cursor.close();
		return list;
	}

	public void deleteQrHistory () {
		// Empties the whole history, with no filter.
		database.delete("qr_history", null, null);
	}

	public PersonRecord findPerson (int id) {
		PersonRecord person = null;
		// Reads a QR type's design; the image column goes into iValue. Returns null when the type
		// is not stored.
		Cursor cursor = database.rawQuery("SELECT id, description, small_image, cover_image, image, primary_color,"
				+ " secondary_color, text_color FROM qr_type WHERE id=?", new String[] {String.valueOf(id)});
		if (cursor.moveToFirst()) {
			person = new PersonRecord();
			person.id = cursor.getInt(0);
			person.description = cursor.getString(1);
			person.smallImage = cursor.getString(2);
			person.coverImage = cursor.getString(3);
			person.iValue = cursor.getString(4);
			person.primaryColor = cursor.getString(5);
			person.secondaryColor = cursor.getString(6);
			person.textColor = cursor.getString(7);
		}
		cursor.close();
		return person;
	}

	public void upsertPerson (PersonRecord person) {
		ContentValues values = new ContentValues();
		values.put("id", person.id);
		values.put("description", person.description);
		values.put("small_image", person.smallImage);
		values.put("cover_image", person.coverImage);
		values.put("image", person.iValue);
		values.put("primary_color", person.primaryColor);
		values.put("secondary_color", person.secondaryColor);
		values.put("text_color", person.textColor);
		// Stores the whole design at once. setImageByType later changes single image columns of
		// the same row.
		database.insertWithOnConflict("qr_type", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// Report reminders (alarm) and the reports the user files (report).

	private List<AlarmEntry> queryAlarms (String where, String[] args) {
		List<AlarmEntry> list = new ArrayList<AlarmEntry>();
		// where is appended directly, so it is either empty or starts with a space.
		Cursor cursor = database.rawQuery("SELECT report_id, request_code, repeat_count, interval_hours FROM alarm" + where, args);
		while (cursor.moveToNext()) {
			AlarmEntry alarm = new AlarmEntry();
			alarm.reportId = cursor.getString(0);
			alarm.requestCode = cursor.getString(1);
			alarm.repeatCount = cursor.getInt(2);
			alarm.intervalHours = cursor.getInt(3);
			list.add(alarm);
		}
		cursor.close();
		return list;
	}

	public List<AlarmEntry> getAlarms () {
		return queryAlarms("", null);
	}

	public AlarmEntry getAlarm (String reportId) {
		// Returns the first alarm of the report, or null when it has none.
		List<AlarmEntry> list = queryAlarms(" WHERE report_id=?", new String[] {reportId});
		return list.isEmpty() ? null : list.get(0);
	}

	public void updateAlarm (AlarmEntry alarm) {
		// Changes an alarm that already exists; a report with no alarm row is left without one.
		// insertAlarm creates the row.
		ContentValues values = new ContentValues();
		values.put("request_code", alarm.requestCode);
		values.put("repeat_count", alarm.repeatCount);
		values.put("interval_hours", alarm.intervalHours);
		database.update("alarm", values, "report_id=?", new String[] {alarm.reportId});
	}

	public void deleteAlarm (String reportId) {
		database.delete("alarm", "report_id=?", new String[] {reportId});
	}

	private List<Report> queryReports (String where, String[] args) {
		List<Report> list = new ArrayList<Report>();
		// The details ids are collected while the cursor is open, and the details are looked up
		// only after it closes, so only one cursor is open at a time. NULL info, questions and
		// answers become "".
		Cursor cursor = database.rawQuery("SELECT id, title, description, color, info, info_always, gps, questions, answers, details_id FROM report" + where, args);
		List<String> detailsIds = new ArrayList<String>();
		while (cursor.moveToNext()) {
			Report report = new Report();
			report.id = cursor.getString(0);
			report.title = cursor.getString(1);
			report.description = cursor.getString(2);
			report.color = cursor.getString(3);
			report.info = cursor.isNull(4) ? "" : cursor.getString(4);
			report.infoAlways = cursor.getInt(5);
			report.gpsRequired = cursor.getInt(6);
			report.questions = cursor.isNull(7) ? "" : cursor.getString(7);
			report.answers = cursor.isNull(8) ? "" : cursor.getString(8);
			detailsIds.add(cursor.getString(9));
			list.add(report);
		}
		cursor.close();
		// The details of each report's last filing (report.details_id), null when it has none.
		for (int i = 0; i < list.size(); i++) {
			String detailsId = detailsIds.get(i);
			if (detailsId != null && !detailsId.isEmpty()) {
				list.get(i).details = getReportDetails(detailsId);
			}
		}
		return list;
	}

	public List<Report> getReports () {
		return queryReports(" ORDER BY title", null);
	}

	public Report getReport (String id) {
		List<Report> list = queryReports(" WHERE id=?", new String[] {id});
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Returns null when no details row has this id, which queryReports then leaves as the report's
	 * details.
	 */
	public ReportDetails getReportDetails (String id) {
		ReportDetails details = null;
		Cursor cursor = database.rawQuery("SELECT id, alarm_interval, alarm_frequency, color, answers FROM report_details WHERE id=?", new String[] {id});
		if (cursor.moveToFirst()) {
			details = new ReportDetails();
			details.id = cursor.getString(0);
			details.alarmInterval = cursor.getInt(1);
			details.alarmFrequency = cursor.getInt(2);
			details.color = cursor.isNull(3) ? "" : cursor.getString(3);
			details.answers = cursor.isNull(4) ? "" : cursor.getString(4);
		}
		cursor.close();
		return details;
	}

	/** The reminders of these details have all fired. */
	public void updateReportDetails (String id) {
		ContentValues values = new ContentValues();
		// Setting both values to 0 is the mark that no reminder is left for these details.
		values.put("alarm_interval", 0);
		values.put("alarm_frequency", 0);
		database.update("report_details", values, "id=?", new String[] {id});
	}

	/** Keeps a reminder alarm for a report; one that its report already has is replaced. */
	public void insertAlarm (AlarmEntry alarm) {
		ContentValues values = new ContentValues();
		values.put("report_id", alarm.reportId);
		values.put("request_code", alarm.requestCode);
		values.put("repeat_count", alarm.repeatCount);
		values.put("interval_hours", alarm.intervalHours);
		database.insertWithOnConflict("alarm", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Keeps the answers just filed for a report under the details the server returned for the
	 * filing (detailsId, its reply's "o"), making that details row when it is new, and links the
	 * report to it. Uses the columns report_details.answers and report.details_id.
	 */
	public void updateReportAnswers (int detailsId, String answers, String reportId) {
		String id = String.valueOf(detailsId);
		ContentValues values = new ContentValues();
		values.put("answers", answers);
		// The answers are updated first, and a new row is inserted only when no row had this id.
		// Example: for detailsId 42 with no stored row, a row is added with id "42", the answers,
		// and 0 for both alarm values. The id is stored as text.
		if (database.update("report_details", values, "id=?", new String[] {id}) == 0) {
			values.put("id", id);
			values.put("alarm_interval", 0);
			values.put("alarm_frequency", 0);
			database.insert("report_details", null, values);
		}
		ContentValues link = new ContentValues();
		link.put("details_id", id);
		// Links the report to the details row even when the report itself is not stored; the
		// update then changes nothing.
		database.update("report", link, "id=?", new String[] {reportId});
	}

	/** The date a report was last filed (Unix seconds as text); uses the column report.date. */
	public void updateReportDate (String reportId, String date) {
		ContentValues values = new ContentValues();
		values.put("date", date);
		database.update("report", values, "id=?", new String[] {reportId});
	}

	// Market report (mercado, rubro), image downloads (ServiceGetImage) and report status.

	private static final String MERCADO_COLUMNS = "codebar, rif, descripcion, precio, rubro, peso, lat, lon, status";

	private List<ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry> queryMercado (String where, String[] args) {
		List<ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry> list = new ArrayList<ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry>();
		// NULL text columns become "". The indexes follow the order of MERCADO_COLUMNS.
		Cursor cursor = database.rawQuery("SELECT " + MERCADO_COLUMNS + " FROM mercado" + where, args);
		while (cursor.moveToNext()) {
			ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry entry = new ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry();
			entry.codebar = cursor.getString(0);
			entry.rif = cursor.isNull(1) ? "" : cursor.getString(1);
			entry.descripcion = cursor.isNull(2) ? "" : cursor.getString(2);
			entry.precio = cursor.getDouble(3);
			entry.rubro = cursor.isNull(4) ? "" : cursor.getString(4);
			entry.peso = cursor.isNull(5) ? "" : cursor.getString(5);
			entry.lat = cursor.isNull(6) ? "" : cursor.getString(6);
			entry.lon = cursor.isNull(7) ? "" : cursor.getString(7);
			entry.status = cursor.getInt(8);
			list.add(entry);
		}
		cursor.close();
		return list;
	}

	/** The filed products, newest save first; those queued for removal (operation 0) are left out. */
	public List<ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry> getMercadoEntries () {
		// Saving replaces a conflicting row with a new one, which gets a new rowid, so a product
		// saved again moves to the top of this list.
		return queryMercado(" WHERE operation<>0 ORDER BY rowid DESC", null);
	}

	/** The filed product with this barcode, or null (also when it is queued for removal). */
	public ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry getMercadoEntryByCodebar (String codebar) {
		// Returns the first row found for the barcode.
		List<ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry> list = queryMercado(" WHERE codebar=? AND operation<>0", new String[] {codebar});
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Keeps a product under its barcode, replacing an earlier one, queued for uploadService:
	 * operation 1 adds or updates it on the server, 0 removes it.
	 */
	public long saveMercadoEntry (ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry entry, int operation) {
		ContentValues values = new ContentValues();
		values.put("codebar", entry.codebar);
		values.put("rif", entry.rif);
		values.put("descripcion", entry.descripcion);
		values.put("precio", entry.precio);
		values.put("rubro", entry.rubro);
		values.put("peso", entry.peso);
		values.put("lat", entry.lat);
		values.put("lon", entry.lon);
		values.put("status", entry.status);
		values.put("operation", operation);
		// The save time in whole Unix seconds, written as text. Example: 90500 ms becomes "90".
		values.put("date", String.valueOf(System.currentTimeMillis() / 1000));
		return database.insertWithOnConflict("mercado", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private List<String> rubroStrings (String sql, String[] args) {
		// Returns the first column of every row as text, the same helper as distinctNames under
		// another name.
		List<String> list = new ArrayList<String>();
		Cursor cursor = database.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		return list;
	}

	/** Every rubro name, in alphabetical order. */
	public List<String> getRubroList () {
		return rubroStrings("SELECT name FROM rubro ORDER BY name", null);
	}

	/** The names of the rubro groups, in alphabetical order. */
	public List<String> getRubroGroupNames () {
		return rubroStrings("SELECT DISTINCT group_name FROM rubro WHERE group_name IS NOT NULL ORDER BY group_name", null);
	}

	/** For each group name, the names of its rubros in alphabetical order. */
	public java.util.HashMap<String, List<String>> getRubroGroups (List<String> groupNames) {
		// Runs one query per group name. A name with no rubros maps to an empty list.
		java.util.HashMap<String, List<String>> groups = new java.util.HashMap<String, List<String>>();
		for (String group : groupNames) {
			groups.put(group, rubroStrings("SELECT name FROM rubro WHERE group_name=? ORDER BY name", new String[] {group}));
		}
		return groups;
	}

	/** The rubro with this name, or null. */
	public ve.jmtsolutiontechnologyca.veqr.model.Rubro getRubroByName (String name) {
		ve.jmtsolutiontechnologyca.veqr.model.Rubro rubro = null;
		// Returns null when no rubro has this name. NULL group or weight type becomes "".
		Cursor cursor = database.rawQuery("SELECT id, name, group_name, weight_type FROM rubro WHERE name=?", new String[] {name});
		if (cursor.moveToFirst()) {
			rubro = new ve.jmtsolutiontechnologyca.veqr.model.Rubro();
			rubro.id = cursor.getInt(0);
			rubro.name = cursor.getString(1);
			rubro.group = cursor.isNull(2) ? "" : cursor.getString(2);
			rubro.weightType = cursor.isNull(3) ? "" : cursor.getString(3);
		}
		cursor.close();
		return rubro;
	}

	/** The name of the rubro with this id (as text), "" when there is none. */
	public String getRubroName (String id) {
		// The id is passed as text, and SQLite compares it with the stored id.
		List<String> names = rubroStrings("SELECT name FROM rubro WHERE id=?", new String[] {id});
		return names.isEmpty() ? "" : names.get(0);
	}

	/** The unit a rubro's weight is given in ("kilogramos"), null when it takes no weight. */
	public String getRubroWeightType (String name) {
		List<String> types = rubroStrings("SELECT weight_type FROM rubro WHERE name=?", new String[] {name});
		// A missing rubro, a NULL weight type and an empty weight type all give null.
		if (types.isEmpty() || types.get(0) == null || types.get(0).isEmpty()) {
			return null;
		}
		return types.get(0);
	}

	/** Replaces the rubro catalogue (RubrosSync). */
	public void replaceRubros (List<ve.jmtsolutiontechnologyca.veqr.model.Rubro> rubros) {
		// The delete and the inserts share one transaction, so when an insert throws the old
		// catalogue is kept; the exception still reaches the caller.
		database.beginTransaction();
		try {
			database.delete("rubro", null, null);
			for (ve.jmtsolutiontechnologyca.veqr.model.Rubro rubro : rubros) {
				ContentValues values = new ContentValues();
				values.put("id", rubro.id);
				values.put("name", rubro.name);
				values.put("group_name", rubro.group);
				values.put("weight_type", rubro.weightType);
				database.insertWithOnConflict("rubro", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			database.setTransactionSuccessful();
		}
		finally {
			database.endTransaction();
		}
	}

	/** Every stored register of any type, with the pending additions (operation 1). */
	public List<RegisterModel> getAllRegisters () {
		List<RegisterModel> list = new ArrayList<RegisterModel>();
		// No ORDER BY is given. Pending registers have a NULL config in column 6, which
		// parseSettings receives as null.
		Cursor cursor = database.rawQuery("SELECT id,title,description,type,question,date,config FROM register UNION ALL"
				+ " SELECT id,title,description,type,question,date,null FROM pending_register WHERE operation=1", null);
		while (cursor.moveToNext()) {
			RegisterModel item = new RegisterModel();
			item.id = cursor.getString(0);
			item.title = cursor.getString(1);
			item.description = cursor.getString(2);
			item.type = cursor.getInt(3);
			item.questions = cursor.getString(4);
			item.date = cursor.getString(5);
			item.config = configParser.parseSettings(cursor.getString(6));
			list.add(item);
		}
		cursor.close();
		return list;
	}

	/** A report's status (report.status): ReporteIntentServiceActivate sets 1, active. */
	public void updateReportStatus (String id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Changes only a report that is already stored.
		database.update("report", values, "id=?", new String[] {id});
	}

	/**
	 * A downloaded image of a QR design (qr_type, as upsertPerson keeps it): type 10 is the cover
	 * image, 11 the small image and 12 the type's image. Other types change nothing.
	 */
	public void setImageByType (String id, String image, int type) {
		// Example: type 11 writes the image into small_image. For any type outside 10 to 12 the
		// method returns before touching the database.
		String column = type == 10 ? "cover_image" : type == 11 ? "small_image" : type == 12 ? "image" : null;
		if (column == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(column, image);
		database.update("qr_type", values, "id=?", new String[] {id});
	}

	/** Keeps one downloaded image of the record id in the record_image row of that id. */
	private void setRecordImage (String id, String column, String image) {
		ContentValues values = new ContentValues();
		values.put(column, image);
		// Tries an update first and inserts only when no row has this id. A new row holds just the
		// one image, and the later setters fill in the other columns of the same row.
		if (database.update("record_image", values, "id=?", new String[] {id}) == 0) {
			values.put("id", id);
			database.insert("record_image", null, values);
		}
	}

	public void setPhotoFront (String id, String image) {
		setRecordImage(id, "photo_front", image);
	}

	public void setPhotoBack (String id, String image) {
		setRecordImage(id, "photo_back", image);
	}

	public void setDocumentFront (String id, String image) {
		setRecordImage(id, "document_front", image);
	}

	public void setDocumentBack (String id, String image) {
		setRecordImage(id, "document_back", image);
	}

	public void setSelfie (String id, String image) {
		setRecordImage(id, "selfie", image);
	}

	public void setSignature (String id, String image) {
		setRecordImage(id, "signature", image);
	}

	/** Keeps register.backImage (Base64) in the register's back_image column. */
	public void saveRegisterImageBack (RegisterModel register) {
		ContentValues values = new ContentValues();
		values.put("back_image", register.backImage);
		// Changes a stored register only; the pending registers are not touched.
		database.update("register", values, "id=?", new String[] {register.id});
	}

	/** Keeps register.frontImage (Base64) in the register's front_image column. */
	public void saveRegisterImageFront (RegisterModel register) {
		ContentValues values = new ContentValues();
		values.put("front_image", register.frontImage);
		database.update("register", values, "id=?", new String[] {register.id});
	}

	// region Family registers (family_member, family_sync)

	/**
	 * Reads a family_member row. A head row has cedula equal to head_cedula; lat and long are null
	 * when the member was read without a location.
	 */
	private ve.jmtsolutiontechnologyca.veqr.model.FamilyMember readFamilyMember (Cursor cursor) {
		ve.jmtsolutiontechnologyca.veqr.model.FamilyMember member = new ve.jmtsolutiontechnologyca.veqr.model.FamilyMember();
		// Columns are found by name, so the reader works both with SELECT * and with
		// getNestedItems' extra parent_flag column. getColumnIndexOrThrow throws when a required
		// column is missing.
		member.registerId = cursor.getString(cursor.getColumnIndexOrThrow("register_id"));
		member.parentId = textOrEmpty(cursor, "parent_id");
		member.cedula = cursor.getString(cursor.getColumnIndexOrThrow("cedula"));
		member.headCedula = cursor.getString(cursor.getColumnIndexOrThrow("head_cedula"));
		member.name = textOrEmpty(cursor, "name");
		member.headName = textOrEmpty(cursor, "head_name");
		member.carnet = textOrEmpty(cursor, "carnet");
		member.code = textOrEmpty(cursor, "code");
		member.headCode = textOrEmpty(cursor, "head_code");
		member.documentType = cursor.getInt(cursor.getColumnIndexOrThrow("document_type"));
		member.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		member.registerType = cursor.getInt(cursor.getColumnIndexOrThrow("register_type"));
		member.timestamp = textOrEmpty(cursor, "timestamp");
		member.date = textOrEmpty(cursor, "date");
		member.extraInfo = textOrEmpty(cursor, "extra_info");
		int lat = cursor.getColumnIndexOrThrow("lat");
		int lon = cursor.getColumnIndexOrThrow("long");
		// A location is built only when both lat and long are non-NULL.
		if (!cursor.isNull(lat) && !cursor.isNull(lon)) {
			member.location = new LatLng(cursor.getDouble(lat), cursor.getDouble(lon));
		}
		// getColumnIndex returns -1 when the query has no parent_flag column, and parentFlag then
		// keeps its default.
		int flag = cursor.getColumnIndex("parent_flag");
		if (flag >= 0) {
			member.parentFlag = cursor.getInt(flag);
		}
		return member;
	}

	private static String textOrEmpty (Cursor cursor, String column) {
		// Turns NULL into "" so that callers such as queueForUpload can call isEmpty on the value.
		String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
		return value == null ? "" : value;
	}

	private List<ve.jmtsolutiontechnologyca.veqr.model.FamilyMember> queryFamilyMembers (String sql, String[] args) {
		List<ve.jmtsolutiontechnologyca.veqr.model.FamilyMember> list = new ArrayList<>();
		Cursor cursor = database.rawQuery(sql, args);
		// The finally block closes the cursor even when readFamilyMember throws on a missing
		// column.
		try {
			while (cursor.moveToNext()) {
				list.add(readFamilyMember(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private ve.jmtsolutiontechnologyca.veqr.model.FamilyMember queryFamilyMember (String sql, String[] args) {
		// Returns the first row of the query, or null when there is none.
		List<ve.jmtsolutiontechnologyca.veqr.model.FamilyMember> list = queryFamilyMembers(sql, args);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Keeps a family member (its row is replaced when the register already holds its cedula). */
	public long insertFamilyMember (ve.jmtsolutiontechnologyca.veqr.model.FamilyMember member) {
		ContentValues values = new ContentValues();
		values.put("register_id", member.registerId);
		values.put("parent_id", member.parentId);
		values.put("cedula", member.cedula);
		values.put("head_cedula", member.headCedula);
		values.put("name", member.name);
		values.put("head_name", member.headName);
		values.put("carnet", member.carnet);
		values.put("code", member.code);
		values.put("head_code", member.headCode);
		values.put("document_type", member.documentType);
		values.put("status", member.status);
		values.put("register_type", member.registerType);
		values.put("timestamp", member.timestamp);
		values.put("date", member.date);
		values.put("extra_info", member.extraInfo);
		if (member.location != null) {
			values.put("lat", member.location.latitude);
			values.put("long", member.location.longitude);
		}
		// A missing location leaves lat and long out, so they are stored as NULL and
		// readFamilyMember sets no location.
		return database.insertWithOnConflict("family_member", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Queues a family member for uploadService, as a register item of the family's register:
	 * operation 1 sends it (registrar/persona/new), 0 removes it. The member's answers go as
	 * "datos" with the head's cedula added under "cj", so the server knows the family.
	 */
	public long queueForUpload (ve.jmtsolutiontechnologyca.veqr.model.FamilyMember member, int operation) {
		RegisterItem2 item = new RegisterItem2();
		item.registerId = member.registerId;
		item.cedula = member.cedula;
		// carnet takes the member's code. date falls back to timestamp when it is empty, so date,
		// timestamp, extraInfo and parentId must be non-null, which readFamilyMember guarantees by
		// turning NULL into "".
		item.carnet = member.code;
		item.name = member.name;
		item.date = member.date.isEmpty() ? member.timestamp : member.date;
		item.type = member.registerType;
		item.location = member.location;
		org.json.JSONObject data;
		try {
			// Unparsable extraInfo is replaced by an empty object, so the answers it held are not
			// sent. Example: {"q1":"x"} with head V1 and no parent becomes {"q1":"x","cj":"V1"}.
			data = member.extraInfo.isEmpty() ? new org.json.JSONObject() : new org.json.JSONObject(member.extraInfo);
		} catch (org.json.JSONException e) {
			data = new org.json.JSONObject();
		}
		try {
			data.put("cj", member.headCedula);
			if (!member.parentId.isEmpty()) {
				data.put("idp", member.parentId);
			}
		} catch (org.json.JSONException e) {
			// put only fails for a null key or a non-finite number.
		}
		item.extraInfo = data.toString();
		return saveRegisterItem(item, operation);
	}

	/** Whether uploadService still has registers or register items to send. */
	public boolean hasPendingUploads () {
		// Counts every queued row whatever its operation. The market, QR and subscription queues
		// are not included.
		return DatabaseUtils.queryNumEntries(database, "pending_register_item") > 0
				|| DatabaseUtils.queryNumEntries(database, "pending_register") > 0;
	}

	/**
	 * The head's family changed (a member came or went): the head's verified mark is lifted until
	 * the server verifies the head again.
	 */
	public void markFamilyChanged (String headCedula) {
		ContentValues values = new ContentValues();
		// Only the head's own row (cedula equal to head_cedula) is changed, and only when it is
		// verified (status 2). It goes back to 0, and heads in any other status are left as they
		// are.
		values.put("status", 0);
		database.update("family_member", values, "cedula=? AND head_cedula=? AND status=2",
				new String[] {headCedula, headCedula});
	}

	/** The heads of a register, newest first, each with the number of members listed under it. */
	public List<ve.jmtsolutiontechnologyca.veqr.model.FamilyHead> getFamilyHeads (String registerId) {
		// cedula equal to head_cedula is what marks a row as a head row.
		return queryFamilyHeads("h.register_id=? AND h.cedula=h.head_cedula", new String[] {registerId});
	}

	private List<ve.jmtsolutiontechnologyca.veqr.model.FamilyHead> queryFamilyHeads (String where, String[] args) {
		List<ve.jmtsolutiontechnologyca.veqr.model.FamilyHead> heads = new ArrayList<>();
		// where is pasted into the SQL and must use the alias h. The subquery counts the rows
		// listed under the head in the same register, leaving out the head's own row. Example:
		// rows A (the head), B and C, all under A, give relativesCount 2.
		Cursor cursor = database.rawQuery("SELECT h.cedula, h.name, h.carnet, h.head_code, h.status, "
				+ "(SELECT COUNT(*) FROM family_member m WHERE m.register_id=h.register_id "
				+ "AND m.head_cedula=h.cedula AND m.cedula<>m.head_cedula) "
				+ "FROM family_member h WHERE " + where + " ORDER BY h.rowid DESC", args);
		try {
			while (cursor.moveToNext()) {
				ve.jmtsolutiontechnologyca.veqr.model.FamilyHead head = new ve.jmtsolutiontechnologyca.veqr.model.FamilyHead();
				head.cedula = cursor.getString(0);
				head.name = cursor.isNull(1) ? "" : cursor.getString(1);
				head.carnet = cursor.isNull(2) ? "" : cursor.getString(2);
				head.barcode = cursor.isNull(3) ? "" : cursor.getString(3);
				// Only status 2 counts as verified; every other status shows as 0. barcode is
				// taken from head_code.
				head.verified = cursor.getInt(4) == 2 ? 1 : 0;
				head.relativesCount = cursor.getInt(5);
				heads.add(head);
			}
		} finally {
			cursor.close();
		}
		return heads;
	}

	/** The head with this cedula in the register, or null when the cedula heads no family there. */
	public ve.jmtsolutiontechnologyca.veqr.model.FamilyHead findFamilyHead (String registerId, String cedula) {
		List<ve.jmtsolutiontechnologyca.veqr.model.FamilyHead> heads = queryFamilyHeads(
				"h.register_id=? AND h.cedula=? AND h.cedula=h.head_cedula", new String[] {registerId, cedula});
		return heads.isEmpty() ? null : heads.get(0);
	}

	/**
	 * The head of the family in which this cedula is listed as a member (not as a head), or null.
	 */
	public ve.jmtsolutiontechnologyca.veqr.model.FamilyHead findHeadByCarnet (String registerId, String cedula) {
		ve.jmtsolutiontechnologyca.veqr.model.FamilyMember member = queryFamilyMember(
				"SELECT * FROM family_member WHERE register_id=? AND cedula=? AND cedula<>head_cedula",
				new String[] {registerId, cedula});
		if (member == null) {
			return null;
		}
		ve.jmtsolutiontechnologyca.veqr.model.FamilyHead head = findFamilyHead(registerId, member.headCedula);
		// When the head's own row is not stored, a head is built from the member's headCedula and
		// headName, and its other fields keep their defaults.
		if (head == null) {
			head = new ve.jmtsolutiontechnologyca.veqr.model.FamilyHead();
			head.cedula = member.headCedula;
			head.name = member.headName;
		}
		return head;
	}

	/** The members listed under a head, newest first; the head's own row is not among them. */
	public List<ve.jmtsolutiontechnologyca.veqr.model.FamilyMember> getFamilyMembers (String registerId, String headCedula) {
		// Excludes the head's own row, and orders by rowid, so the most recently inserted or
		// replaced rows come first.
		return queryFamilyMembers("SELECT * FROM family_member WHERE register_id=? AND head_cedula=? "
				+ "AND cedula<>head_cedula ORDER BY rowid DESC", new String[] {registerId, headCedula});
	}

	/**
	 * The register's row for this cedula, whichever head it is listed under (a member belongs to
	 * one family of a register; callers compare headCedula to tell), or null.
	 */
	public ve.jmtsolutiontechnologyca.veqr.model.FamilyMember findFamilyMember (String registerId, String headCedula, String cedula) {
		return queryFamilyMember("SELECT * FROM family_member WHERE register_id=? AND cedula=?",
				new String[] {registerId, cedula});
	}

	/** Takes a member out of a head's family. */
	public void removeFamilyMember (String registerId, String headCedula, String cedula) {
		// Only the local row is removed. Telling the server is a separate call, queueForUpload
		// with operation 0.
		database.delete("family_member", "register_id=? AND head_cedula=? AND cedula=?",
				new String[] {registerId, headCedula, cedula});
	}

	/** Keeps a head's name, found later than the head was read, on the head's rows. */
	public void updateName (String headCedula, String name) {
		ContentValues headName = new ContentValues();
		headName.put("head_name", name);
		// head_name is changed on every row listed under this head, in every register, and then
		// name is changed on the head's own row. Example: head V1 renamed to N gives every row
		// under V1 head_name N, and the row V1/V1 name N.
		database.update("family_member", headName, "head_cedula=?", new String[] {headCedula});
		ContentValues ownName = new ContentValues();
		ownName.put("name", name);
		database.update("family_member", ownName, "cedula=? AND head_cedula=?", new String[] {headCedula, headCedula});
	}

	/** Where the verified-persons sync of a register stands; page 1 and date 0 before the first. */
	public ve.jmtsolutiontechnologyca.veqr.model.SyncInfo getSyncInfo (String registerId) {
		ve.jmtsolutiontechnologyca.veqr.model.SyncInfo info = new ve.jmtsolutiontechnologyca.veqr.model.SyncInfo();
		info.registerId = registerId;
		// Only the first row stored for the register is read.
		Cursor cursor = database.rawQuery("SELECT date, page FROM family_sync WHERE register_id=?", new String[] {registerId});
		try {
			if (cursor.moveToFirst()) {
				info.date = cursor.getInt(0);
				info.page = cursor.getInt(1);
			}
		} finally {
			cursor.close();
		}
		return info;
	}

	public void saveSyncInfo (ve.jmtsolutiontechnologyca.veqr.model.SyncInfo info) {
		ContentValues values = new ContentValues();
		values.put("register_id", info.registerId);
		values.put("date", info.date);
		values.put("page", info.page);
		// getSyncInfo reads the date and page back for the register.
		database.insertWithOnConflict("family_sync", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Marks the persons the server reports as verified (status 2) wherever they are listed. */
	public void savePersonEntries (List<ve.jmtsolutiontechnologyca.veqr.model.PersonEntry> entries) {
		ContentValues values = new ContentValues();
		values.put("status", 2);
		for (ve.jmtsolutiontechnologyca.veqr.model.PersonEntry entry : entries) {
			// An empty ids text is skipped rather than split, since splitting it would give one
			// empty id.
			if (entry.ids.isEmpty()) {
				continue;
			}
			// The ids come joined by "','", so "a','b" gives a and b. Every row with that cedula
			// is marked, in any register, whether it is a head or a member.
			for (String id : entry.ids.split("','")) {
				database.update("family_member", values, "cedula=?", new String[] {id});
			}
		}
	}

	// endregion


	/**
	 * Every bonus kept in the bono table, oldest first.
	 */
	public List<ve.jmtsolutiontechnologyca.veqr.model.Bono> getBonos () {
		List<ve.jmtsolutiontechnologyca.veqr.model.Bono> list = new ArrayList<>();
		// NULL text columns become "".
		Cursor cursor = database.rawQuery ("SELECT id, register_id, cedula, phone FROM bono ORDER BY id", null);
		while (cursor.moveToNext()) {
			ve.jmtsolutiontechnologyca.veqr.model.Bono bono = new ve.jmtsolutiontechnologyca.veqr.model.Bono();
			bono.id = cursor.getInt(0);
			bono.registerId = cursor.isNull(1) ? "" : cursor.getString(1);
			bono.cedula = cursor.isNull(2) ? "" : cursor.getString(2);
			bono.phone = cursor.isNull(3) ? "" : cursor.getString(3);
			list.add(bono);
		}
		cursor.close();
		return list;
	}

	// region Nested family registers (config.id_padre)

	/** Every person kept for a register, newest first. */
	public List<ve.jmtsolutiontechnologyca.veqr.model.FamilyMember> getFamilyMembers (String registerId) {
		// Lists heads and members alike, with the most recently inserted rows first.
		return queryFamilyMembers("SELECT * FROM family_member WHERE register_id=? ORDER BY rowid DESC",
				new String[] {registerId});
	}

	/**
	 * The row of cedula under headCedula kept in the register or in its parent register (where a
	 * nested register's heads are read), the register's own row first; null when neither has it.
	 */
	public ve.jmtsolutiontechnologyca.veqr.model.FamilyMember findFamilyMember (String registerId, String parentId, String headCedula, String cedula) {
		// register_id=? gives 1 for the register's own row and 0 for the parent's row, so DESC
		// puts the own row first and LIMIT 1 keeps it. Example: a row in both registers returns
		// the nested register's row.
		return queryFamilyMember("SELECT * FROM family_member WHERE register_id IN (?, ?) AND head_cedula=? AND cedula=? "
				+ "ORDER BY register_id=? DESC LIMIT 1", new String[] {registerId, parentId, headCedula, cedula, registerId});
	}

	/** The register's row for cedula among those read under the parent register parentId, or null. */
	public ve.jmtsolutiontechnologyca.veqr.model.FamilyMember findExistingMember (String registerId, String parentId, String cedula) {
		// Looks only in registerId, and only at rows recorded with this parent register.
		return queryFamilyMember("SELECT * FROM family_member WHERE register_id=? AND parent_id=? AND cedula=?",
				new String[] {registerId, parentId, cedula});
	}

	/**
	 * A person read again under another cedula: the rows listed under the old cedula, in the
	 * person's register and in the registers nested under it, are moved to the new one.
	 */
	public void replaceCedula (ve.jmtsolutiontechnologyca.veqr.model.FamilyMember member, String oldCedula) {
		ContentValues values = new ContentValues();
		// Moves head_cedula and head_name to the new values on rows of the person's register and
		// of the registers whose parent_id is that register. The rows' own cedula columns are not
		// changed here.
		values.put("head_cedula", member.cedula);
		values.put("head_name", member.name);
		database.update("family_member", values, "head_cedula=? AND (register_id=? OR parent_id=?)",
				new String[] {oldCedula, member.registerId, member.registerId});
	}

	/**
	 * The rows of a nested register (parentFlag 0) with, before each family, its head as read in
	 * the parent register (parentFlag 1).
	 */
	public List<ve.jmtsolutiontechnologyca.veqr.model.FamilyMember> getNestedItems (String registerId, String parentId) {
		// h.register_id<>? stops the union from listing rows twice when parentId equals
		// registerId. EXISTS keeps only heads that have rows in the nested register. Sorting by
		// head_cedula, then parent_flag DESC, puts each parent head (1) just before its family
		// rows (0). The arguments follow the four placeholders in order.
		return queryFamilyMembers("SELECT *, 0 AS parent_flag FROM family_member WHERE register_id=? "
				+ "UNION ALL SELECT h.*, 1 AS parent_flag FROM family_member h WHERE h.register_id=? AND h.register_id<>? "
				+ "AND h.cedula=h.head_cedula AND EXISTS (SELECT 1 FROM family_member m "
				+ "WHERE m.register_id=? AND m.head_cedula=h.cedula) "
				+ "ORDER BY head_cedula, parent_flag DESC", new String[] {registerId, parentId, registerId, registerId});
	}

	// endregion

	// region Reports listed by the server (persona/reporte/list), market products waiting for upload

	/**
	 * Keeps the reports the server lists (persona/reporte/list, the Reporte section's sync): each
	 * one's row is added or updated (its filing date and status stay), with the user's details of
	 * it when listed; reports no longer listed are removed.
	 */
	public void saveReports (List<Report> reports) {
		List<String> listed = new ArrayList<String>();
		database.beginTransaction();
		try {
			// An empty list removes every stored report. Each report's details row is written
			// before the report row that points to it.
			for (Report report : reports) {
				ContentValues values = new ContentValues();
				values.put("title", report.title);
				values.put("description", report.description);
				values.put("color", report.color);
				values.put("info", report.info);
				values.put("info_always", report.infoAlways);
				values.put("gps", report.gpsRequired);
				values.put("questions", report.questions);
				values.put("answers", report.answers);
				if (report.details != null) {
					values.put("details_id", report.details.id);
					ContentValues details = new ContentValues();
					details.put("id", report.details.id);
					details.put("alarm_interval", report.details.alarmInterval);
					details.put("alarm_frequency", report.details.alarmFrequency);
					details.put("color", report.details.color);
					details.put("answers", report.details.answers);
					database.insertWithOnConflict("report_details", null, details, SQLiteDatabase.CONFLICT_REPLACE);
				}
				// Update first, insert only when the report is new, so the date, status and
				// details_id not set here keep their stored values.
				if (database.update("report", values, "id=?", new String[] {report.id}) == 0) {
					values.put("id", report.id);
					database.insert("report", null, values);
				}
				listed.add(report.id);
			}
			// getReports runs inside the transaction and sees the rows just inserted. Details rows
			// of removed reports stay in report_details.
			for (Report stored : getReports()) {
				if (!listed.contains(stored.id)) {
					database.delete("report", "id=?", new String[] {stored.id});
				}
			}
			// Any exception before this point rolls back every change in the list and then reaches
			// the caller.
			database.setTransactionSuccessful();
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * The market products waiting for uploadService: with operation 1 those filed (status 1) and
	 * not yet uploaded, with 0 those removed.
	 */
	public List<ve.jmtsolutiontechnologyca.veqr.model.MercadoEntry> getPendingMercadoEntries (int operation) {
		// With operation 1 only filed, not yet uploaded products (status 1) are listed. Any other
		// value lists the removals.
		return queryMercado(operation == 1 ? " WHERE operation=1 AND status=1" : " WHERE operation=0", null);
	}

	/** A market product the server took: an added one is marked uploaded (status 2), a removed one deleted. */
	public void markMercadoUploaded (String codebar, int operation) {
		// A removal is finished by deleting its row. An addition gets status 2, which takes it out
		// of getPendingMercadoEntries(1) while it stays in getMercadoEntries.
		if (operation == 0) {
			database.delete("mercado", "codebar=? AND operation=0", new String[] {codebar});
		} else {
			ContentValues values = new ContentValues();
			values.put("status", 2);
			database.update("mercado", values, "codebar=? AND operation=1", new String[] {codebar});
		}
	}

	// endregion
}
