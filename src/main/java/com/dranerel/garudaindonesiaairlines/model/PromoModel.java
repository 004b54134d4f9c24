/*
 * Plain holder for one promotion's title, summary, image link and page link, with a Bitmap slot
 * filled through setImage.
 */
package com.dranerel.garudaindonesiaairlines.model;

import android.graphics.Bitmap;

/**
 * A sales promotion with its picture and the page it links to.
 */
public class PromoModel {
	private String title;
	private String summary;
	private String imagelink;
	private String pagelink;
	/**
	 * Null until setImage is called; getImage hands back that same Bitmap, so a null check is
	 * needed before drawing it.
	 */
	private Bitmap image;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getImagelink() {
		return imagelink;
	}
	public void setImagelink(String imagelink) {
		this.imagelink = imagelink;
	}
	public String getPagelink() {
		return pagelink;
	}
	public void setPagelink(String pagelink) {
		this.pagelink = pagelink;
	}
	public Bitmap getImage() {
		return image;
	}
	public void setImage(Bitmap image) {
		this.image = image;
	}
}
