/*
 * Plain holder for one best-fare offer: route, class, trip type, currency, a price kept as text,
 * an issue date and an image URL, plus a bitmap slot.
 */
package com.dranerel.garudaindonesiaairlines.model;

import android.graphics.Bitmap;

/**
 * One best-fare offer between two airports.
 */
public class BestFareModel {
	private String origin;
	private String destination;
	private String classType;
	private String tripType;
	private String currency;
	/**
	 * The price is a String, so it is shown or sent as set; any arithmetic on it needs the caller
	 * to parse it first.
	 */
	private String price;
	private String dateOfIssue;
	private String imageUrl;
	/**
	 * Null until setBitmap is called; this class has no getter for it and never fills it from
	 * imageUrl itself.
	 */
	private Bitmap bitmap;

	public String getOrigin() {
		return origin;
	}
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getClassType() {
		return classType;
	}
	public void setClassType(String classType) {
		this.classType = classType;
	}
	public String getTripType() {
		return tripType;
	}
	public void setTripType(String tripType) {
		this.tripType = tripType;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getDateOfIssue() {
		return dateOfIssue;
	}
	public void setDateOfIssue(String dateOfIssue) {
		this.dateOfIssue = dateOfIssue;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
