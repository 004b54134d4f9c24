package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.location.Location;

/**
 * The app's way into the agent: start it, enter actions (which the app leaves, or hands to a web
 * request that leaves them when it ends), report errors and send the stored events. Status codes:
 * 2 done, 1 agent inactive, -1 agent not started, -5 invalid start values.
 */
public final class ElnetecUEM {

	private static Thread.UncaughtExceptionHandler crashHandler = null;

	private ElnetecUEM() {
	}

	/**
	 * Starts the agent, once, when the app starts.
	 *
	 * @param context the app's context
	 * @param applicationId the app's id at the collector, not empty
	 * @param agentPath the collector URL, at least 15 characters
	 * @param reportCrashes true to send crash reports; installs the agent's crash listener
	 * @return 2 started, 1 database error, -5 invalid id or URL
	 */
	public static int startup(Context context, String applicationId, String agentPath, boolean reportCrashes) {
		int rc = Core.startup(context, applicationId, agentPath, false, null);
		if (rc == 2) {
			Core.mInitialCrashSetting = reportCrashes;
			if (reportCrashes) {
				installCrashHandler();
			}
		}
		return rc;
	}

	/** Routes uncaught exceptions to the agent's crash listener, then to the handler before it. */
	private static synchronized void installCrashHandler() {
		if (crashHandler != null) {
			return;
		}
		final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
		crashHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Core.getCrashListener().notifyCrash(thread, ex, System.currentTimeMillis());
				if (prior != null) {
					prior.uncaughtException(thread, ex);
				}
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	/** Enters a top-level action; leave it with UemAction.leaveAction(). */
	public static UemAction enterAction(String actionName) {
		return enterAction(actionName, null);
	}

	/** Enters an action, a child of parentAction when that is still open. */
	public static UemAction enterAction(String actionName, UemAction parentAction) {
		return UemAction.enterAction(actionName, parentAction);
	}

	/** Reports an error that belongs to no action. */
	public static int reportError(String errorName, int errorCode) {
		if (!Core.coreIsReady()) {
			return -1;
		}
		Core.addEvent(errorName, 10, String.valueOf(errorCode), 0L, null);
		return 2;
	}

	public static int setGpsLocation(Location location) {
		if (!Core.coreIsReady()) {
			return -1;
		}
		return Core.setGpsLocation(location);
	}

	/** Sends the stored events now. */
	public static int flushEvents() {
		if (!Core.coreIsReady()) {
			return -1;
		}
		Core.flushEvents();
		return 2;
	}

	/** @return 2 monitoring, 1 inactive, -1 not started */
	public static int uemCaptureStatus() {
		if (!Core.coreIsReady()) {
			return -1;
		}
		return Core.getUemState();
	}
}
