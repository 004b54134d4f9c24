package com.elnetec.apm.uem.mobile.android.intf;

/**
 * Told by LcUtility when the whole app goes into the background or returns to the foreground.
 */
public interface AppStateListener {
	void onAppGoesFg();

	void onAppGoesBg();
}
