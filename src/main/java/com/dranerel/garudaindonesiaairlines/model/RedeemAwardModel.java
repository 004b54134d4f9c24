/*
 * Pairs an award-ticket string with a mileage string, both read and written through plain getters
 * and setters and null until set.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class RedeemAwardModel {
	private String awardTicket;
	private String mileage;
	public String getAwardTicket() {
		return awardTicket;
	}
	public void setAwardTicket(String awardTicket) {
		this.awardTicket = awardTicket;
	}
	public String getMileage() {
		return mileage;
	}
	public void setMileage(String mileage) {
		this.mileage = mileage;
	}

}
