package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Free edition only: ends a session that saw no event for the visit timeout (AdkSettings.visitTimeout
 * minutes), and remembers which sessions got their end-session event so none gets two.
 */
final class SessionWatchdog {
	private static final String TAG = Global.LOG_PREFIX + SessionWatchdog.class.getSimpleName();
	private static final long CHECK_INTERVAL_MS = 60 * 1000L;
	private static final SessionWatchdog theInstance = new SessionWatchdog();

	private final Set<Long> completedSessions = new HashSet<Long>();
	private long sessionId = -1;
	private long lastActivity = System.currentTimeMillis();
	private Timer timer = null;

	private SessionWatchdog() {
	}

	static SessionWatchdog getInstance() {
		return theInstance;
	}

	synchronized void setSessionId(long sessionId) {
		this.sessionId = sessionId;
		lastActivity = System.currentTimeMillis();
	}

	synchronized void updateSessionActivity() {
		lastActivity = System.currentTimeMillis();
	}

	synchronized boolean isCompletedSession(long id) {
		return completedSessions.contains(id);
	}

	synchronized void addCompletedSession(long id) {
		completedSessions.add(id);
	}

	/** Stores the end-session event of the current session, once. */
	void endThisSession() {
		long id;
		synchronized (this) {
			id = sessionId;
			if (id < 0 || completedSessions.contains(id)) {
				return;
			}
			completedSessions.add(id);
		}
		Core.saveSegment(SessionSegment.createEndSessionEvent());
	}

	/** Starts watching the current session. */
	synchronized void watch() {
		rest();
		timer = new Timer(Global.LOG_PREFIX + "SessionWatchdog", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				boolean expired;
				synchronized (SessionWatchdog.this) {
					expired = System.currentTimeMillis() - lastActivity > AdkSettings.getInstance().visitTimeout * 60 * 1000L;
				}
				if (expired) {
					if (Global.DEBUG) {
						Utility.zlogD(TAG, "Session " + sessionId + " timed out");
					}
					endThisSession();
					Core.startNewSession(true);
				}
			}
		}, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
	}

	/** Stops watching. */
	synchronized void rest() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
