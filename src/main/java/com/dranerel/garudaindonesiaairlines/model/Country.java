package com.dranerel.garudaindonesiaairlines.model;

/**
 * A country with the cities that have an office.
 */
public class Country {
	private String countryName;
	private City[] cities;

	public String getCountryName() {
		return countryName;
	}
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	public City[] getCities() {
		return cities;
	}
	public void setCities(City[] cities) {
		this.cities = cities;
	}
}
