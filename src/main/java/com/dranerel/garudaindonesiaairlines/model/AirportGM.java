/*
 * Plain holder for one catalog airport: an id, a name, the city and its IATA code, each kept
 * exactly as the string it is set to, with no checks or conversion.
 */
package com.dranerel.garudaindonesiaairlines.model;

/**
 * An airport of the miles-programme catalog.
 */
public class AirportGM {
	private String id;
	private String name;
	private String city;
	private String iataCode;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getIataCode() {
		return iataCode;
	}
	public void setIataCode(String iataCode) {
		this.iataCode = iataCode;
	}
}
