package com.dranerel.garudaindonesiaairlines.model;

/**
 * A telephone number with its country dial code, as the member service sends it.
 */
public class Phone {
	private String countryCode;
	private String phoneNumber;

	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
