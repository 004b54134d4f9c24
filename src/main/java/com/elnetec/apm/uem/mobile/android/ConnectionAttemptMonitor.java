package com.elnetec.apm.uem.mobile.android;

/**
 * Paces the agent's connections to the collector: the first tick connects; after a failed reply it
 * waits RETRY_WAIT_MS times the number of failures before the next attempt, and once maxAttempts
 * replies in a row failed it allows no more. A good reply resets it.
 */
final class ConnectionAttemptMonitor {
	private static final long RETRY_WAIT_MS = 60 * 1000L;

	private final int maxAttempts;
	private int failedAttempts = 0;
	private boolean firstConnectDone = false;
	private long nextConnectTime = 0;

	ConnectionAttemptMonitor(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	synchronized void notifyConnectionState(boolean connected) {
		if (connected) {
			failedAttempts = 0;
		} else {
			failedAttempts++;
			nextConnectTime = System.currentTimeMillis() + RETRY_WAIT_MS * failedAttempts;
		}
	}

	synchronized boolean moreAttemptsAllowed() {
		return failedAttempts < maxAttempts;
	}

	/** @return true while waiting to connect again after a failure */
	synchronized boolean reconnAttemptInProgress() {
		return failedAttempts > 0;
	}

	/** @return true once for the first connection, and once each time a retry wait is over */
	synchronized boolean isTimeToConnect() {
		if (!firstConnectDone) {
			firstConnectDone = true;
			return true;
		}
		if (failedAttempts > 0 && System.currentTimeMillis() >= nextConnectTime) {
			nextConnectTime = Long.MAX_VALUE;
			return true;
		}
		return false;
	}
}
