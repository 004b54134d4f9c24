package com.dranerel.garudaindonesiaairlines.gcm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one process-wide partial wake lock: acquire takes a fresh one (letting go of any lock
 * still held), release lets it go.
 */
public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null) wakeLock.release();

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLocker");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) wakeLock.release();
		wakeLock = null;
	}
}
