package com.dranerel.garudaindonesiaairlines.model;

/**
 * A province of the catalog, under its country.
 */
public class ProvinceModel {
	private String id;
	private String name;
	private String countryId;
	private String status;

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
	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The name: spinners show it and callers send it as the chosen value.
	 */
	@Override
	public String toString() {
		return name;
	}
}
