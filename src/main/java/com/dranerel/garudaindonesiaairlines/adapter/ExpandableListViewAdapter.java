package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Holds side-menu titles and the entries under each title. MessageActivity builds one and does not
 * keep or attach it, so nothing reads these fields.
 */
public class ExpandableListViewAdapter {
	private Context context;
	private List<String> titles;
	private Map<String, List<String>> data;

	public ExpandableListViewAdapter(Context context, List<String> titles, Map<String, List<String>> data) {
		this.context = context;
		this.titles = titles;
		this.data = data;
	}
}
