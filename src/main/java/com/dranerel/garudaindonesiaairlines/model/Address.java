package com.dranerel.garudaindonesiaairlines.model;

/**
 * A postal address as the member service sends it; JSON keys equal the field names.
 * The city is held once, under the key cityName, and is read and written as city too.
 */
public class Address {
	private String street1;
	private String street2;
	private String postalCode;
	private String country;
	private String provinceName;
	private String cityName;

	public String getStreet1() {
		return street1;
	}
	public void setStreet1(String street1) {
		this.street1 = street1;
	}
	public String getStreet2() {
		return street2;
	}
	public void setStreet2(String street2) {
		this.street2 = street2;
	}
	public String getPostalCode() {
		return postalCode;
	}
	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getProvinceName() {
		return provinceName;
	}
	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public String getCity() {
		return cityName;
	}
	public void setCity(String city) {
		this.cityName = city;
	}
}
