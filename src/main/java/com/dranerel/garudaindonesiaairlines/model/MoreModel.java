package com.dranerel.garudaindonesiaairlines.model;

/**
 * A menu row: icon resource (0 for none) and title.
 */
public class MoreModel {
	private int icon;
	private String title;

	public MoreModel(int icon, String title) {
		this.icon = icon;
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}
	public String getTitle() {
		return title;
	}
}
