package com.dranerel.garudaindonesiaairlines.model;

/**
 * Contact details of one sales office; an empty value means the line is not shown.
 */
public class DetailOfficeModel {
	private String address;
	private String telp;
	private String fax;
	private String opHour;

	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getTelp() {
		return telp;
	}
	public void setTelp(String telp) {
		this.telp = telp;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public String getOpHour() {
		return opHour;
	}
	public void setOpHour(String opHour) {
		this.opHour = opHour;
	}
}
