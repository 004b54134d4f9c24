/*
 * Pairs a city name with one DetailOfficeModel; both are plain get/set properties that stay null
 * until set.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class City {
	private String cityName;
	private DetailOfficeModel detailOffice;

	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public DetailOfficeModel getDetailOffice() {
		return detailOffice;
	}
	public void setDetailOffice(DetailOfficeModel detailOffice) {
		this.detailOffice = detailOffice;
	}
}
