// Stand-in for the Google Analytics v3 tracking service (offline: hits stay in memory), written from the app's calls.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Builds the parameters of one hit. */
public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	/** A screen view hit. */
	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.map.put(Fields.HIT_TYPE, "appview");
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
