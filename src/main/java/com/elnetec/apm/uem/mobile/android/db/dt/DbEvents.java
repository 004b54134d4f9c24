package com.elnetec.apm.uem.mobile.android.db.dt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.db.DatabaseWriteQueue;
import com.elnetec.apm.uem.mobile.android.db.IDatabaseEvent;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Data access class for the database that saves the data for offline transmission. Adds, updates and
 * read of records, keeps the database's size under control and provides access for the transmission
 * module.
 * Events: this table stores all data to be sent to the server</br>
 * </br>
 * each record has the following fields: </br>
 * Id: the index of the row ("autoincrement") </br>
 * Sess: the session ID for reference </br>
 * Obcv: obfuscated pairs in the format &lt;key&gt;=&lt;value> separated by the character '&amp;' e.g.
 * TP=gm_ac_init&amp;Agentver=1.0.0 </br>
 * Oa: the object attributes URLs encoded parts, alternating key and value, e.g.
 * transp/UTPa/name/value/test/1234/custom1/custom1 </br>
 * Cts: the time of insertion of this row into the database, in seconds
 * (System.currentTimeMillis() / 1000) </br>
 */

public class DbEvents implements IDatabaseEvent {

	/**
	 * TAG - Logging tag for this module.
	 */
	private static final String TAG = Global.LOG_PREFIX + DbEvents.class.getSimpleName();

	/**
	 * Static Final DB name.
	 */
	private static final String DBNAME = "GmDb";

	/**
	 * Static Final Table name.
	 */
	private static final String DBTBL = "Events";

	/**
	 * Static Final DB version.
	 */
	private static final int DBVERSION = 5;

	/**
	 * Static Final table create text.
	 */
	private static final String DATABASE_CREATE = "create table " + DBTBL
			+ " (Id integer primary key autoincrement, Sess integer not null,"
			+ "Obcv string not null,Oa string not null,Cts integer not null);";

	/**
	 * Column name for the date value.
	 */
	public static final String DBCDATE = "Cts";

	/**
	 * Column name for the obfuscated attributes, name, value pairs.
	 */
	public static final String DBOBCV = "Obcv";

	/**
	 * Column name for the Object attribute string.
	 */
	public static final String DBOA = "Oa";

	/**
	 * Column name for the Primary key ID.
	 */
	public static final String DBKEYID = "Id";

	/**
	 * Column name for session ID.
	 */
	public static final String DBSESID = "Sess";

	/** Local context to the open database. */
	private final Context mContext;

	/** Database helper. */
	private DatabaseHelper mDbHelper;
	/** Database used for the actual storing or retrieval of data. */
	private SQLiteDatabase mDb;

	/**
	 * Construct the db access object used to read/write to the db.
	 * @param ctx
	 *            use for opening connections.
	 */
	public DbEvents(final Context ctx) {
		mContext = ctx;
	}

	/**
	 * Open the db.
	 * @return The newly opened db.
	 * @throws SQLException
	 *             If the database cannot be opened
	 */
	@Override
	public DbEvents open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Close the existing connection to the db.
	 */
	@Override
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
		}
	}

	/**
	 * Count the number of rows in this table.
	 * @return the row count
	 */
	@Override
	public int cleanupEventsRowCnt() {
		int iRowCnt = 0;
		SQLiteStatement sqStmt = null;
		try {
			sqStmt = mDb.compileStatement("select count(*) from " + DBTBL);
			iRowCnt = (int) sqStmt.simpleQueryForLong();
		} catch (IllegalStateException e) {
			Utility.zlogE(TAG, "cleanupEventsRowCnt failed: " + e);
		} finally {
			if (sqStmt != null) {
				sqStmt.close();
			}
		}
		return iRowCnt;
	}

	/**
	 * Delete all events of the sessions that have events older than the supplied timestamp.
	 * @param lDate
	 *            the input timestamp used to delete the events.
	 * @return number rows deleted
	 */
	@Override
	public int cleanupEventsDate(final long lDate) {
		// Deletes every row of any session that has at least one row older than lDate, not just
		// the old rows, so sessions are never left partly stored. Cts holds seconds, so lDate must
		// be in seconds too. It is compared as a quoted literal.
		String sW = DBSESID + " in (select " + DBSESID + " from " + DBTBL + " where (" + DBCDATE + " < \""
				+ lDate + "\") group by " + DBSESID + " )";
		int iRowDel;

		try {
			iRowDel = mDb.delete(DBTBL, sW, null);
		} catch (SQLiteException e) {
			Utility.zlogE(TAG, String.format("cleanupEvents where: %s failed" + "SQLiteEx:", sW), e);
			// Returns -1 for a failed delete, so callers can tell it apart from zero rows deleted.
			iRowDel = -1;
		} catch (IllegalStateException e) {
			Utility.zlogE(TAG, String.format("cleanupEvents where: %s failed" + "IllegalStateEx:", sW), e);
			iRowDel = -1;
		}

		if (Global.DEBUG) {
			Utility.zlogD(TAG, "cleanupEvents After purge Rows Deleted:" + iRowDel);
		}
		return iRowDel;
	}

	/**
	 * Delete events.
	 * @param lId
	 *            the group of events associated with this id are deleted.
	 */
	@Override
	public void cleanupEventsId(final long lId) {
		// Deletes the entire session that owns row lId, not only that row. An unknown id deletes
		// nothing.
		String sW = DBSESID + " in (select " + DBSESID + " from " + DBTBL + " where (" + DBKEYID + " =" + lId
				+ ") group by " + DBSESID + " )";
		int iRowDel;

		try {
			iRowDel = mDb.delete(DBTBL, sW, null);
		} catch (SQLiteException e) {
			Utility.zlogE(TAG, String.format("cleanupEvents where: %s failed:", sW), e);
			iRowDel = -1;
		}
		if (Global.DEBUG) {
			Utility.zlogD(TAG, "cleanupEvents After purge Rows Deleted:" + iRowDel);
		}
	}

	/**
	 * Create a new Event entered into the database.
	 * 
	 * @param sObcv
	 *            obcv data string
	 * @param sOa
	 *            object attribute data string
	 * @param lSessionId
	 *            Session Id associated with the Event
	 * @return row where the event is added
	 */
	protected long createEvents(final String sObcv, final String sOa, final Long lSessionId) {
		// Cts is stored in whole seconds, matching the unit cleanupEventsDate compares against.
		Long lDate = System.currentTimeMillis() / 1000L;

		ContentValues initialValues = new ContentValues();

		initialValues.put(DBSESID, lSessionId);
		initialValues.put(DBOBCV, sObcv);
		initialValues.put(DBOA, sOa);
		initialValues.put(DBCDATE, lDate);
		return mDb.insert(DBTBL, null, initialValues);
	}

	/**
	 * Insert a batch of records into the database.
	 *
	 * @param writeQueue
	 *            the queue of records to write.
	 *
	 */
	@Override
	public void insertBatch(LinkedList<DatabaseWriteQueue.DatabaseRecord> writeQueue) {
		Iterator<DatabaseWriteQueue.DatabaseRecord> it = writeQueue.iterator();

		//Need to lock around the database so that no writes or reads are taking place from other threads.
		synchronized (this) {
			boolean bInTransaction = false;
			try {
				// The batch opens and closes its own connection, so mDb is replaced here. Other
				// methods need the connection to be open and are not called between batches.
				open();

				// Every row in the queue goes into one transaction, so a failure partway through
				// rolls back the whole batch. The error is logged and not rethrown.
				mDb.beginTransaction();
				bInTransaction = true;
				while (it.hasNext()) {
					DatabaseWriteQueue.DatabaseRecord record = it.next();

					// The timestamp is taken per record, so rows in one batch can differ by a
					// second.
					Long lDate = System.currentTimeMillis() / 1000L;

					ContentValues initialValues = new ContentValues();

					initialValues.put(DBSESID, record.sessionId);
					initialValues.put(DBOBCV, record.sObvc);
					initialValues.put(DBOA, record.sOa);
					initialValues.put(DBCDATE, lDate);

					mDb.insert(DBTBL, null, initialValues);
				}
				mDb.setTransactionSuccessful();
			} catch (Exception e) {
				Utility.zlogE(TAG, "Error inserting batch record into database.", e);
			} finally {
				// endTransaction runs even after a failure, once a transaction was begun. A
				// transaction that was never marked successful rolls back here.
				try {
					if (bInTransaction) {
						mDb.endTransaction();
					}
				} finally {
					close();
				}
			}
		}
	}

	/**
	 * Delete the existing event data.
	 * @param rowId
	 *            row of data to be delete
	 * @return set to true if success
	 */
	@Override
	public boolean deleteEvents(final long rowId) {

		// True only when a row with that Id existed and was removed.
		return mDb.delete(DBTBL, DBKEYID + "=" + rowId, null) > 0;
	}

	/**
	 * Delete all events table entries.
	 * @return successful delete
	 */
	protected boolean deleteEvents() {

		return mDb.delete(DBTBL, null, null) > 0;
	}

	/**
	 * Update the event data.
	 * @param rowId
	 *            row where the existing event data is to be update
	 * @param sObcv
	 *            updated
	 * @param sOa
	 *            updated object attribute data.
	 * @return boolean true where update is successful
	 */
	protected boolean updateEvents(final long rowId, final String sObcv, final String sOa) {
		ContentValues args = new ContentValues();
		args.put(DBOBCV, sObcv);
		args.put(DBOA, sOa);
		return mDb.update(DBTBL, args, DBKEYID + "=" + rowId, null) > 0;
	}

	/**
	 * Get the event data.
	 * @param rowId
	 *            the specified row for the desired result.
	 * @return an array of strings with the event data
	 * @throws SQLException
	 *             problem reading from the database
	 */
	protected String[] fetchEventsData(final long rowId) throws SQLException {

		Cursor mCursor = mDb.query(true, DBTBL, new String[] { DBOBCV, DBOA },
				DBKEYID + "=" + rowId, null, null, null, null, null);
		if (mCursor != null) {
			// If no row matches, the cursor is closed and null is returned.
			if (!mCursor.moveToFirst()) {
				mCursor.close();
				return null;
			}
			int iObcv = mCursor.getColumnIndexOrThrow(DBOBCV);
			int iOa = mCursor.getColumnIndexOrThrow(DBOA);

			String sObcv = mCursor.getString(iObcv);
			String sOa = mCursor.getString(iOa);

			mCursor.close();

			return new String[] { sObcv, sOa };

		}

		return null;

	}

	/**
	 * Return a Cursor over the list of all Events in the database. The Cursor is moved to the first
	 * table row.
	 * @return Cursor over all events
	 * @throws SQLException
	 *             problem reading from the database
	 */
	@Override
	public Cursor fetchEvents() throws SQLException {
		Cursor mCursor = mDb.query(true, DBTBL, new String[] {
				DBKEYID, DBSESID, DBOBCV, DBOA, DBCDATE },
				null, null,
				null, null, null, null);
		if (mCursor != null) {
			// The cursor is left open and positioned on the first row. The caller must close it.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	@Override
	public String getDbcdate() {

		return DBCDATE;
	}

	@Override
	public String getDboa() {

		return DBOA;
	}

	@Override
	public String getDbobcv() {

		return DBOBCV;
	}

	@Override
	public String getDbsesid() {

		return DBSESID;
	}

	@Override
	public String getDbkeyid() {

		return DBKEYID;
	}

	/**
	 * Private class extending SQLiteOpenHelper.
	 * This helper class is the actual implementation of the SQLLite abstract methods.
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Constructor.
		 * @param context
		 *            the activity context.
		 */
		DatabaseHelper(final Context context) {
			// Raising DBVERSION triggers onUpgrade on existing installs.
			super(context, DBNAME, null, DBVERSION);

		}

		/**
		 * Create the table for storing event data.
		 * @param db
		 *            the database where the table is to be created.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			if (Global.DEBUG) {
				Utility.zlogD(TAG, String.format("Upgrading Db.Table(%s.%s) from version %s to %s.", DBNAME,
						DBTBL, oldVersion, newVersion));
			}

			try {
				// Any earlier backup is dropped first, so the rename below does not collide with
				// an existing table.
				String sSQL = "DROP TABLE IF EXISTS " + DBTBL + "BKP";
				db.execSQL(sSQL);
			} catch (SQLiteException e) {
				Utility.zlogE(TAG, String.format("DROP TABLE IF EXISTS %sBKP failed", DBTBL), e);
			}

			try {
				// Old rows are kept only in the EventsBKP table. Nothing in this class reads them
				// back, so the new Events table starts empty after an upgrade.
				String sSQL = "ALTER TABLE " + DBTBL + " RENAME TO " + DBTBL + "BKP";
				db.execSQL(sSQL);
			} catch (SQLiteException e) {
				Utility.zlogE(TAG, String.format("ALTER TABLE %s RENAME TO %sBKP failed", DBTBL, DBTBL), e);
			}
			try {
				// Each step catches its own SQLiteException, so one failed step does not stop the
				// remaining ones from running.
				onCreate(db); // recreate the table with no backup data.
			} catch (SQLiteException e) {
				Utility.zlogE(TAG, DATABASE_CREATE + "failed:", e);
			}

		}
	}

}
