package com.dranerel.garudaindonesiaairlines.model;

/**
 * A non-air award: what it is, where it is offered and its price in miles.
 */
public class NonAirAwardModel {
	private String awardCode;
	private String shortName;
	private String city;
	private String country;
	private String price;

	public String getAwardCode() {
		return awardCode;
	}
	public void setAwardCode(String awardCode) {
		this.awardCode = awardCode;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * The short name, shown in the award spinner.
	 */
	@Override
	public String toString() {
		return shortName;
	}
}
