package com.elnetec.apm.uem.mobile.android.crash;

/**
 * Told of an uncaught exception (crash).
 */
public interface CrashListener {
	void notifyCrash(Thread thread, Throwable ex, long timestamp);
}
