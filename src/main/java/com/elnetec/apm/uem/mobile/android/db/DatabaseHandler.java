package com.elnetec.apm.uem.mobile.android.db;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.db.dt.DbEvents;
import com.elnetec.apm.uem.mobile.android.db.dt.DbParm;

/**
 * Hands out the agent's databases, opened on the context in AdkSettings. Only the dt tables exist,
 * so both modes get them.
 */
public final class DatabaseHandler {

	private DatabaseHandler() {
	}

	/** @return the parameter table, null while no context is set */
	public static IDatabaseParm getParmDatabase(boolean isRuxit) {
		if (AdkSettings.getInstance().getContext() == null) {
			return null;
		}
		return new DbParm(AdkSettings.getInstance().getContext());
	}

	/** @return the event table, null while no context is set */
	public static IDatabaseEvent getEventDatabase(boolean isRuxit) {
		if (AdkSettings.getInstance().getContext() == null) {
			return null;
		}
		return new DbEvents(AdkSettings.getInstance().getContext());
	}
}
