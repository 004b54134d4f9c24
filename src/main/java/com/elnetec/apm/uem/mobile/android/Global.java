package com.elnetec.apm.uem.mobile.android;

/**
 * Values shared by every part of the agent: the log tag prefix (also the sender thread's name) and
 * the debug switch that AdkSettings.loadPreferences sets from the "CPWR_DiagMode" preference.
 */
public final class Global {
	public static final String LOG_PREFIX = "ElnetecUEM.";

	/** Turns the agent's debug logging on or off. */
	public static boolean DEBUG = false;

	private Global() {
	}
}
