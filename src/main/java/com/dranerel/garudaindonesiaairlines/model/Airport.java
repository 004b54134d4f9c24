/*
 * Plain holder for one airport's code and name and the code and name of its city and country;
 * toString builds the spinner label from two of these fields.
 */
package com.dranerel.garudaindonesiaairlines.model;

/**
 * An airport with its city and country.
 */
public class Airport {
	private String code;
	private String name;
	private String cityCode;
	private String cityName;
	private String countryCode;
	private String countryName;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	public String getCountryName() {
		return countryName;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	/**
	 * "City - CODE", the label the airport spinners show.
	 */
	@Override
	public String toString() {
		// With cityName "Jakarta" and code "CGK" this gives "Jakarta - CGK"; a field left null
		// appears as the text "null", since string concatenation turns null into that word.
		return cityName + " - " + code;
	}
}
