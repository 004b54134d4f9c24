package com.elnetec.apm.uem.mobile.android.db;

import android.database.SQLException;

/**
 * The table holding the visitor id and the last session id.
 */
public interface IDatabaseParm {
	IDatabaseParm open() throws SQLException;

	void close();

	/** Adds the row that holds the ids, both 0. */
	long createParm();

	/** @return the next session id, -1 when there is no row */
	long incrParmSessionId();

	boolean updateParmVisitorId(long lVisitorId);

	/** @return the stored visitor id, null when there is no row */
	Long fetchParmVisitorId() throws SQLException;
}
