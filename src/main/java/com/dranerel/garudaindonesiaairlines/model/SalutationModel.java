package com.dranerel.garudaindonesiaairlines.model;

/**
 * An entry of the salutation, religion and position lists.
 */
public class SalutationModel {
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

	/**
	 * The name: spinners show it and it is sent as the chosen value.
	 */
	@Override
	public String toString() {
		return name;
	}
}
