// Stand-in for the Google Analytics v3 tracking service (offline: hits stay in memory), written from the app's calls.
package com.google.analytics.tracking.android;

/** Parameter names of a hit. */
public class Fields {
	public static final String HIT_TYPE = "&t";
	public static final String SCREEN_NAME = "&cd";
}
