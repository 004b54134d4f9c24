// Stand-in for the Google Analytics v3 tracking service (offline: hits stay in memory), written from the app's calls.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's tracker. Values given with set go into every later hit; send records a hit (those
 * values plus the hit's own parameters) in memory, where getSentHits reads them.
 */
public class EasyTracker {
	private static EasyTracker instance;

	private final Map<String, String> values = new HashMap<String, String>();
	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public synchronized void set(String key, String value) {
		values.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(values);
		hit.putAll(params);
		sentHits.add(hit);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getSentHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(sentHits));
	}
}
