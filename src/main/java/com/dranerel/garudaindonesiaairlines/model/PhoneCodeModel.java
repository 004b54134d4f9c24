package com.dranerel.garudaindonesiaairlines.model;

/**
 * A country dial code for the phone spinners.
 */
public class PhoneCodeModel {
	private String code;
	private String name;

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

	/**
	 * The dial code followed by the country, e.g. "+62 Indonesia".
	 */
	@Override
	public String toString() {
		return code + " " + name;
	}
}
