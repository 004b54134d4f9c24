package com.elnetec.apm.uem.mobile.android.data;

/**
 * A monitoring session: the times of events are sent relative to its start.
 */
public class Session {
	private static Session current = null;

	private final long startTime;

	private Session() {
		startTime = System.currentTimeMillis();
	}

	public static synchronized Session currentSession() {
		if (current == null) {
			current = new Session();
		}
		return current;
	}

	/** Replaces the current session with a new one. */
	public static synchronized Session startNewSession() {
		current = new Session();
		return current;
	}

	/** Starts a session when there is none yet, else keeps the current one. */
	public static synchronized Session startNewSessionIfNeeded() {
		return currentSession();
	}

	/** @return the wall-clock time, in ms, when the session started */
	public long getStartTime() {
		return startTime;
	}

	/** @return the ms passed since the session started */
	public long getRunningTime() {
		return System.currentTimeMillis() - startTime;
	}
}
