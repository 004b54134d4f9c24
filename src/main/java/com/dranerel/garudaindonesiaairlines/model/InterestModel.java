package com.dranerel.garudaindonesiaairlines.model;

/**
 * An interest value of the enrolment catalog.
 */
public class InterestModel {
	private String id;
	private String name;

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
}
