package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.intf.AppStateListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

/**
 * Sends the stored events when the app goes into the background, and ends the visit when the app
 * returns after more than the visit timeout (AdkSettings.visitTimeout minutes).
 */
public class AppFgBgStateListener implements AppStateListener {
	private static final String TAG = Global.LOG_PREFIX + AppFgBgStateListener.class.getSimpleName();

	private long bgSince = -1;

	@Override
	public void onAppGoesFg() {
		long away = (bgSince < 0) ? 0 : System.currentTimeMillis() - bgSince;
		bgSince = -1;
		if (Core.coreIsReady() && away > AdkSettings.getInstance().visitTimeout * 60 * 1000L) {
			if (Global.DEBUG) {
				Utility.zlogD(TAG, "Back after " + away + " ms, new visit");
			}
			Core.endVisit(null);
		}
	}

	@Override
	public void onAppGoesBg() {
		bgSince = System.currentTimeMillis();
		if (Core.coreIsReady()) {
			Core.flushEvents();
		}
	}
}
