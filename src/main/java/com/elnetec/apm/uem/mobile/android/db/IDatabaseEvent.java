package com.elnetec.apm.uem.mobile.android.db;

import android.database.Cursor;
import android.database.SQLException;

import java.util.LinkedList;

/**
 * The table of events waiting to be sent to the collector.
 */
public interface IDatabaseEvent {
	IDatabaseEvent open() throws SQLException;

	void close();

	/** @return a cursor over all stored events, on the first row */
	Cursor fetchEvents() throws SQLException;

	/** Stores the queued records in one transaction. */
	void insertBatch(LinkedList<DatabaseWriteQueue.DatabaseRecord> writeQueue);

	boolean deleteEvents(long rowId);

	/** @return the rows deleted for sessions with events older than lDate (seconds), -1 on error */
	int cleanupEventsDate(long lDate);

	/** @return the rows left in the table */
	int cleanupEventsRowCnt();

	/** Deletes the session that owns the given row. */
	void cleanupEventsId(long lId);

	String getDbcdate();

	String getDboa();

	String getDbobcv();

	String getDbsesid();

	String getDbkeyid();
}
