package com.dranerel.garudaindonesiaairlines.model;

/**
 * A country of the catalog.
 */
public class CountryModel {
	private String id;
	private String name;
	private String iataCode;
	private String phoneCode;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setIataCode(String iataCode) {
		this.iataCode = iataCode;
	}
	public void setPhoneCode(String phoneCode) {
		this.phoneCode = phoneCode;
	}

	/**
	 * The name: spinners show it and callers send it as the chosen value.
	 */
	@Override
	public String toString() {
		return name;
	}
}
