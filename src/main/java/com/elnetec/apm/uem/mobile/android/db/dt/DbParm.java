/*
 * Keeps a visitor id and a session counter in a one-row SQLite table. Callers first call open(),
 * which builds the helper and gets a writable database. createParm inserts a row with both values
 * at zero, and incrParmSessionId reads and bumps the session counter. updateParmVisitorId and
 * fetchParmVisitorId write and read the visitor id, and close releases the helper. The read and
 * update methods all address _id 1, so they depend on that row existing and on open having set
 * mDb.
 */
package com.elnetec.apm.uem.mobile.android.db.dt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.db.IDatabaseParm;
import com.elnetec.apm.uem.mobile.android.util.Utility;

public class DbParm implements IDatabaseParm {

    private static final String TAG = Global.LOG_PREFIX + DbParm.class.getSimpleName();

    private static final String DBNAME = "GmDbP";
    private static final String DBTBL = "parm";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases already on the
     * device.
     */
    private static final int DBVERSION = 4;

    private static final int DBVISID_DEF = 0;
    private static final int DBSESID_DEF = 0;

    private static final String DBKEYID = "_id";
    private static final String DBVISID = "visitorid";
    private static final String DBSESID = "sessionid";

    private static final String DATABASE_CREATE = "create table " + DBTBL + " (" + DBKEYID + " integer primary key autoincrement ," + DBVISID + " integer not null," + DBSESID + " integer not null);";
    
    public static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DBNAME, null, DBVERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Any version change moves the current table aside as parmBKP and creates a new empty
         * table, so stored ids are not carried over. Each step logs its SQLException and carries
         * on to the next.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Global.DEBUG) {
                Utility.zlogD(TAG, String.format("Upgrading Db.Table(%s.%s) from version %s to %s", DBNAME, DBTBL, oldVersion,
                        newVersion));
            }

            try {
                // An older backup is dropped first so the rename below does not clash with an
                // existing parmBKP table.
                db.execSQL("DROP TABLE IF EXISTS " + (DBTBL + "BKP"));
            } catch (SQLException e1) {
                Utility.zlogE(TAG, String.format("DROP TABLE IF EXISTS %sBKP failed:", DBTBL), e1);
            }
            try {
                db.execSQL("ALTER TABLE " + (DBTBL) + " RENAME TO " + (DBTBL + "BKP"));
            } catch (SQLException e1) {
                Utility.zlogE(TAG, String.format("ALTER TABLE %s RENAME TO %sBKP failed:", DBTBL, DBTBL), e1);
            }

            try {
                // The new table has no rows, so createParm must run again before the row-1 methods
                // return data.
                onCreate(db);
            } catch (SQLException e) {
                Utility.zlogE(TAG, DATABASE_CREATE + "failed:", e);
            }
        }
    }

    private final Context mContext;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    public DbParm(Context context) {
        this.mContext = context;
    }

    @Override
    public DbParm open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        // The first call here on a new or older database is what runs onCreate or onUpgrade.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    @Override
    public void close() {
        // Guards against close being called before open ever set the helper.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    @Override
    public long createParm() {
        ContentValues initialValues = new ContentValues();
        initialValues.put(DBVISID, DBVISID_DEF);
        initialValues.put(DBSESID, DBSESID_DEF);

        // Returns the new row's id, or -1 if the insert fails.
        return mDb.insert(DBTBL, null, initialValues);
    }

    protected boolean deleteParm() {
        // True only if at least one row was removed; with no where clause every row goes.
        return mDb.delete(DBTBL, null, null) > 0;
    }

    @Override
    public long incrParmSessionId() {
        // Stays -1 when row 1 does not exist.
        long iSessionId = -1;

        int rowId=1;
        Cursor mCursor = mDb.query(true, DBTBL, new String[] { DBSESID }, DBKEYID + "=" + rowId, null, null, null,
                null, null);

        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();

            int iColIdx = mCursor.getColumnIndexOrThrow(DBSESID);

            // For example, a stored 4 yields 5, which is written back and returned.
            iSessionId = mCursor.getLong(iColIdx)+1;

            ContentValues cvArgs = new ContentValues();
            cvArgs.put(DBSESID, iSessionId);

            int iRc = mDb.update(DBTBL, cvArgs, DBKEYID + "=" + rowId, null);
            if (iRc == 1) {
                if (Global.DEBUG) {
                    Utility.zlogD(TAG, String.format("incrParmSessionId rowId: %s SessionId: %s", rowId, iSessionId));
                }
            } else {
                // The incremented value is still returned even when this update did not change
                // exactly one row.
                Utility.zlogE(TAG, "incrParmSessionId failed update.return:" +iRc);
            }

            mCursor.close();
        } else if (mCursor != null) {
            mCursor.close();
        }

        return iSessionId;
    }

    @Override
    public boolean updateParmVisitorId(long lVisitorId) {
        int rowId=1;
        ContentValues cvArgs = new ContentValues();
        cvArgs.put(DBVISID, lVisitorId);

        // False when no row 1 exists, since nothing is updated.
        return mDb.update(DBTBL, cvArgs, DBKEYID + "=" + rowId, null) > 0;
    }

    @Override
    public Long fetchParmVisitorId() throws SQLException {
        // Null means row 1 is missing, which callers can tell apart from a stored visitor id of 0.
        Long rc = null;

        long rowId=1;
        Cursor mCursor =
                mDb.query(true, DBTBL, new String[] { DBVISID }, DBKEYID + "=" + rowId, null, null, null, null, null);

        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();

            int dataColumnIndex = mCursor.getColumnIndexOrThrow(DBVISID);

            long id = mCursor.getLong(dataColumnIndex);

            mCursor.close();
            rc = id;
        } else {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return rc;
    }
}
