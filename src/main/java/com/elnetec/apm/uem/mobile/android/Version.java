package com.elnetec.apm.uem.mobile.android;

/**
 * The agent's version, logged at startup and sent as the agent version (t) of the common segment.
 */
final class Version {
	private static final String VERSION = "1.0.0";
	private static final String BUILD_NUMBER = "1";

	private Version() {
	}

	static String getVersion() {
		return VERSION;
	}

	static String getBuildNumber() {
		return BUILD_NUMBER;
	}
}
