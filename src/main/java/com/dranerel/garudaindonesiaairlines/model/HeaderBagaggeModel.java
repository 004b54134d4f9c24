package com.dranerel.garudaindonesiaairlines.model;

/**
 * A question with its answer; shown tells whether the answer is expanded.
 */
public class HeaderBagaggeModel {
	private String title;
	private String content;
	private boolean shown;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public boolean isShown() {
		return shown;
	}
	public void setShown(boolean shown) {
		this.shown = shown;
	}
}
