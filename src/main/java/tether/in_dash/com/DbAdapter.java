/*
 * Creates three tables in one .sqlite file under the app's external files directory and reads and
 * writes them. The autotethering table holds a yes/no flag keyed by a unique device id,
 * wifi_status holds named integer statuses, and user_data holds a username and password hash.
 * open() must be called before any record method, because all of them use the mDb it sets, and
 * close() afterward. The write methods catch exceptions, log them and report failure as -1 or
 * false. The fetch methods hand back a cursor the caller must close, or null on error.
 */
package tether.in_dash.com;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Wraps the app's SQLite file and its auto-tethering, Wi-Fi status and user data tables. Each
 * open() builds a new helper, and callers pair it with close().
 */
public class DbAdapter {

    private static final String LOG_TAG = "DbAdapter";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    // SQLite Variables
    private final String DATABASE_NAME = "automatica_app";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops the
     * autotethering and wifi_status tables together with their rows.
     */
    private final int DATABASE_VERSION = 1;

    public final String DATABASE_TABLE_AUTOTHETERING = "autotethering";
    public final String KEY_ROWID = "id";

    public final String KEY_AUTOMATICA_ID = "automatica_id";
    public final String KEY_AUTOMATICA_IP = "automatica_ip";
    public final String KEY_AUTOMATICA_TYPE = "automatica_type";

    public final String KEY_ORDER = "order_value";
    public final String KEY_STATUS = "status";
    public final String KEY_TIMESTAMP = "timestamp";

    public final String KEY_USERNAME = "username";
    public final String KEY_PASSWORD = "password";

    /**
     * Used as both the device id and the name of one reserved autotethering row, which holds the
     * in-dash autostart flag next to the real devices.
     */
    public final String IN_DASH_AUTOSTART_ID = "InDashGPSAutoStart";

    public final String KEY_BLUETOOTH_DEV_NAME = "bluetooth_dev_name";
    public final String KEY_BLUETOOTH_DEV_ID = "bluetooth_dev_id";
    public final String KEY_ACTIVATE_AUTO_TETHERING = "activate_auto_tethering";

    public final String DATABASE_TABLE_STATUS = "wifi_status";
    public final String DATABASE_TABLE_USER_DATA = "user_data";

    public final String KEY_STATUS_NAME = "status_name";
    public final String KEY_WIFI_STATUS = "wifi_status";
    public final String KEY_FIELD_I = "field_I";

    /**
     * bluetooth_dev_id is unique, so inserting a second row with an existing id fails and insert
     * returns -1. The flag defaults to 'no' and the timestamp to -1.
     */
    private final String TABLE_CREATE_AUTOTETHERING =
            "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_AUTOTHETERING + " ("
                    + KEY_ROWID 		+ " integer primary key autoincrement,"
                    + KEY_BLUETOOTH_DEV_NAME 	+ " text default ''"  + ", "
                    + KEY_BLUETOOTH_DEV_ID + " text not null unique default ''"  + ", "
                    + KEY_ACTIVATE_AUTO_TETHERING + " text default 'no'"  + ", "
                    + KEY_TIMESTAMP 	+ " long default -1" + ")";

    /**
     * Rows are looked up by status_name, and update_status keeps a single row named
     * device_wifi_status.
     */
    private final String TABLE_CREATE_WIFI_STATUS =
            "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_STATUS + " ("
                    + KEY_ROWID 		+ " integer primary key autoincrement,"
                    + KEY_STATUS_NAME 	+ " text default 'no'"  + ", "
                    + KEY_WIFI_STATUS + " integer default 0"  + ", "
                    + KEY_FIELD_I + " text default 'no'"  + ", "
                    + KEY_TIMESTAMP 	+ " long default -1" + ")";

    /**
     * createRecordUserData deletes all rows before it inserts, so this class leaves at most one
     * row here.
     */
    private final String TABLE_CREATE_USER_DATA =
            "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_USER_DATA + " ("
                    + KEY_ROWID 		+ " integer primary key autoincrement,"
                    + KEY_USERNAME 	+ " text default ''"  + ", "
                    + KEY_PASSWORD + " text default ''"  + ", "
                    + KEY_TIMESTAMP 	+ " long default -1" + ")";

    private final Context mCtx;

    /**
     * Passes an absolute path where SQLiteOpenHelper usually takes a bare name, so the file is
     * created under getExternalFilesDir(null) and not in the app's private database folder.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {

            super(context, context.getExternalFilesDir(null).getAbsolutePath() + "/" + DATABASE_NAME + ".sqlite", null, DATABASE_VERSION);

        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Errors are only logged, so a failed CREATE still leaves the database open with
            // whichever tables were created before it.
            try {

                db.execSQL(TABLE_CREATE_AUTOTETHERING);
                db.execSQL(TABLE_CREATE_WIFI_STATUS);
                db.execSQL(TABLE_CREATE_USER_DATA);

            } catch (Exception e) {

                Log.e(LOG_TAG, "onCreate: Error Creating TABLEs: " + e.getMessage());
            }

        }

        /**
         * Only autotethering and wifi_status are dropped. user_data keeps its rows, and the
         * onCreate call below only creates it if it is missing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w(LOG_TAG, "Upgrading database from version " +
                    oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_AUTOTHETERING);
            db.execSQL(TABLE_CREATE_AUTOTETHERING);

            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_STATUS);
            db.execSQL(TABLE_CREATE_WIFI_STATUS);

            // Calling onCreate again after the recreates is harmless because its statements use
            // IF NOT EXISTS.
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public DbAdapter(Context ctx)
    {
        this.mCtx = ctx;
    }

    /**
     * Open the database, creating it if it does not exist yet.
     *
     * @return the writable database
     * @throws SQLException if the database could be neither opened or created
     */
    public SQLiteDatabase open() throws SQLException
    {
        // A new helper is built on each call and kept so close() can release it. The mDb set here
        // is the handle every record method uses.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return mDb;
    }

    /**
     * Any exception from closing is swallowed, including the null helper when open() was never
     * called.
     */
    public void close() throws SQLException
    {
        try {
            mDbHelper.close();
        } catch (Exception e) {
        }
    }

    /**
     * Replace the stored user data with the given username and a hash of the password.
     *
     * @param str_username
     * @param str_password
     * @return rowId or -1 if failed
     */
    public long createRecordUserData(String str_username, String str_password, long long_timestamp) throws SQLException
    {

        // -1 means failure, the same value SQLiteDatabase.insert returns when it fails.
        long long_result = -1;

        try {

            ContentValues initialValues = new ContentValues();

            initialValues.put(KEY_USERNAME, str_username);
            // The file lies in external storage, so only a salted PBKDF2 hash of the password is
            // kept, as "salt:hash" in Base64.
            byte[] salt = new byte[16];
            // A new 16-byte salt each call means the same password gives a different stored string
            // every time, so checking a password needs the salt read back from before the colon.
            // 16 salt bytes make 24 Base64 chars, and the 256-bit key makes 32 bytes or 44 chars,
            // so the stored value is 69 chars.
            new SecureRandom().nextBytes(salt);
            PBEKeySpec spec = new PBEKeySpec(str_password.toCharArray(), salt, 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            initialValues.put(KEY_PASSWORD, Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP));
            // A timestamp of 0 means the current time is used.
            if(long_timestamp != 0) {

                initialValues.put(KEY_TIMESTAMP, long_timestamp);

            } else {

                initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());

            }

            // delete all
            String str_sql_delete_cond = KEY_ROWID + ">0";
            // KEY_ROWID>0 matches every autoincrement row. The delete runs before the insert, so
            // when the insert fails the table is left empty.
            this.mDb.delete(DATABASE_TABLE_USER_DATA, str_sql_delete_cond, null);

            // insert user and password
            long_result = mDb.insert(DATABASE_TABLE_USER_DATA, null, initialValues);

        } catch (Exception e) {

            Log.e(LOG_TAG, "createUser: " + e.getMessage());

        }

        return long_result;
    }

    /**
     * Create a new auto tethering record for a bluetooth device.
     *
     * @return rowId or -1 if failed
     */
    public long createRecordAT(String str_dev_id, String str_dev_name, String str_activate_auto_tethering, long long_timestamp) throws SQLException
    {
        long return_result = -1;

        Log.d(LOG_TAG, "createRecordAT: " + str_dev_id + ", " + str_dev_name);

        try {

            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_BLUETOOTH_DEV_ID, str_dev_id);
            initialValues.put(KEY_BLUETOOTH_DEV_NAME, str_dev_name);
            initialValues.put(KEY_ACTIVATE_AUTO_TETHERING, str_activate_auto_tethering);

            if(long_timestamp != 0) {

                initialValues.put(KEY_TIMESTAMP, long_timestamp);

            } else {

                initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());

            }

            // Because of the unique device id, this returns -1 when the id already exists.
            // AutoTethering calls it only after updateRecordAT matched no row.
            return_result = mDb.insert(DATABASE_TABLE_AUTOTHETERING, null, initialValues);

        } catch(Exception e) {

            Log.e(LOG_TAG, "createUser: " + e.getMessage());
        }

        return return_result;
    }

    /**
     * Return a Cursor over the auto tethering record of the given device id
     *
     * @param str_device_id id of the bluetooth device
     * @return Cursor over the matching record, or null on error
     */
    public Cursor fetchRecordAT(String str_device_id) throws SQLException
    {

        // The returned cursor belongs to the caller, who must close it.
        Cursor cursor = null;

        try {

            String sql_select = "SELECT " + KEY_ROWID + "," + KEY_BLUETOOTH_DEV_NAME + "," + KEY_ACTIVATE_AUTO_TETHERING + "," + KEY_TIMESTAMP +
                    " FROM " + DATABASE_TABLE_AUTOTHETERING +
                    " WHERE " + KEY_BLUETOOTH_DEV_ID + "=?";
            // The id is bound as a query argument, so quotes inside it need no escaping.
            cursor = mDb.rawQuery(sql_select, new String[] { String.valueOf(str_device_id) });

        } catch (Exception e) {

            Log.e(LOG_TAG, "ERROR fetchRecord: " + e.getMessage());

        }

        return cursor;

    }

    /**
     * Return a Cursor over the status record with the given name
     *
     * @param str_status name of the status
     * @return Cursor over the matching record, or null on error
     */
    public Cursor fetchRecordStatus(String str_status) throws SQLException
    {

        Cursor cursor = null;

        try {

            String sql_select = "SELECT " + KEY_ROWID + "," + KEY_WIFI_STATUS + "," + KEY_TIMESTAMP +
                    " FROM " + DATABASE_TABLE_STATUS +
                    " WHERE " + KEY_STATUS_NAME + "=?";
            cursor = mDb.rawQuery(sql_select, new String[] { String.valueOf(str_status) });

        } catch (Exception e) {

            Log.e(LOG_TAG, "ERROR fetchRecord: " + e.getMessage());

        }

        return cursor;

    }

    /**
     * Return a Cursor over the auto tethering record with the given row id
     *
     * @param int_id row id of the record
     * @return Cursor over the matching record, or null on error
     */
    public Cursor fetchRecordIdAT(int int_id) throws SQLException
    {

        Cursor cursor = null;

        try {

            // int_id is concatenated into the SQL, but as an int it can only become a numeric
            // literal.
            String sql_select = "SELECT " + KEY_ROWID + "," + KEY_BLUETOOTH_DEV_NAME + "," + KEY_ACTIVATE_AUTO_TETHERING + "," + KEY_TIMESTAMP +
                    " FROM " + DATABASE_TABLE_AUTOTHETERING +
                    " WHERE " + KEY_ROWID + "=" + int_id;
            cursor = mDb.rawQuery(sql_select, null);

        } catch (Exception e) {

            Log.e(LOG_TAG, "ERROR fetchRecord: " + e.getMessage());

        }


        return cursor;

    }

    /**
     * Returns true when at least one row with this device id changed, and false when none matched
     * or an exception was logged. The flag is written only when it is exactly 'yes' or 'no'. Any
     * other value, such as AutoTethering's empty string, leaves the flag as it is and sets only
     * the timestamp. A null flag throws, and the result is false. The name is only logged, never
     * stored.
     */
    public boolean updateRecordAT(String str_dev_id, String str_dev_name, String str_activate_auto_tethering, long long_timestamp) throws SQLException
    {
        Log.d(LOG_TAG, "updateRecordAT: " + str_dev_id + ", " + str_dev_name);

        try {

            ContentValues initialValues = new ContentValues();

            if((str_activate_auto_tethering.compareTo("yes") == 0) || (str_activate_auto_tethering.compareTo("no") == 0)) {

                initialValues.put(KEY_ACTIVATE_AUTO_TETHERING, str_activate_auto_tethering);
            }
            if(long_timestamp != 0) {

                initialValues.put(KEY_TIMESTAMP, long_timestamp);

            } else {

                initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());

            }

            int int_nr_records = mDb.update(DATABASE_TABLE_AUTOTHETERING, initialValues,
                    KEY_BLUETOOTH_DEV_ID + "=?", new String[] { String.valueOf(str_dev_id) }) ;

            Log.d(LOG_TAG, "updateRecordAT: " + str_dev_id + ", " + str_dev_name + ", " + int_nr_records);

            return int_nr_records >= 1;

        } catch (Exception e) {
            Log.e(LOG_TAG, "ERROR: updateRecord: " + e.getMessage());
            return false;
        }
    }

    /**
     * Upserts the single wifi_status row named device_wifi_status by updating first and inserting
     * when no row matched. The result is true even when that insert fails, because insert reports
     * failure as -1 and does not throw.
     */
    public boolean update_status(int int_status) throws SQLException
    {

        try {

            Log.d(LOG_TAG, "update_status: " + int_status);

            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_WIFI_STATUS, int_status);
            initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());

            int int_nr_records = mDb.update(DATABASE_TABLE_STATUS, initialValues,
                    KEY_STATUS_NAME + "='device_wifi_status'", null);

            if(int_nr_records < 1) {

                // The name is added only for the insert; on the update path the WHERE clause
                // already fixes it.
                initialValues.put(KEY_STATUS_NAME, "device_wifi_status");
                mDb.insert(DATABASE_TABLE_STATUS, null, initialValues);

            }

            return true;

        } catch (Exception e) {

            Log.e(LOG_TAG, "ERROR: update_status: " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores the autostart flag in the reserved IN_DASH_AUTOSTART_ID row of the autotethering
     * table, writing true as 'yes' and false as 'no', and the result is always true unless an
     * exception reaches the outer catch. The inner catch turns a failed update into a count of 0,
     * so the method goes on to the insert.
     */
    public boolean updateRecordAutoInDash(boolean bool_in_dash_auto_start) throws SQLException
    {

        try {

            Log.d(LOG_TAG, "updateRecordAutoInDash: " + bool_in_dash_auto_start);

            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_BLUETOOTH_DEV_NAME, IN_DASH_AUTOSTART_ID);
            initialValues.put(KEY_BLUETOOTH_DEV_ID, IN_DASH_AUTOSTART_ID);

            if(bool_in_dash_auto_start) {
                initialValues.put(KEY_ACTIVATE_AUTO_TETHERING, "yes");
            } else {
                initialValues.put(KEY_ACTIVATE_AUTO_TETHERING, "no");
            }
            initialValues.put(KEY_TIMESTAMP, System.currentTimeMillis());

            int try_mDb_update_result = 0;
            try {

                // The constant id is compared as a quoted SQL literal. It contains no quote of its
                // own, so it needs no binding.
                try_mDb_update_result = mDb.update(DATABASE_TABLE_AUTOTHETERING, initialValues,
                        KEY_BLUETOOTH_DEV_ID + "='" + IN_DASH_AUTOSTART_ID + "'", null);

            } catch (Exception e) {

                Log.e(LOG_TAG, "Error: " + e.getMessage());

            }

            // update returns the number of changed rows, so 0 means the reserved row does not
            // exist yet. Because the id is unique, only the first insert for it can succeed.
            if(try_mDb_update_result < 1) {

                mDb.insert(DATABASE_TABLE_AUTOTHETERING, null, initialValues);

            }

            return true;

        } catch (Exception e) {

            Log.e(LOG_TAG, "ERROR: update_status: " + e.getMessage());
            return false;
        }
    }



}
