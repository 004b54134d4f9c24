package com.dranerel.garudaindonesiaairlines.model;

/**
 * A nationality of the enrolment catalog.
 */
public class NationalityModel {
	private String nationalityId;
	private String name;

	public void setNationalityId(String nationalityId) {
		this.nationalityId = nationalityId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name: spinners show it and it is sent as the nationality.
	 */
	@Override
	public String toString() {
		return name;
	}
}
