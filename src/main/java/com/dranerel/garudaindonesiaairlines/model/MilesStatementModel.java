/*
 * Plain holder for one mileage statement: its id, the period it covers, and the file name, URL and
 * tempKey that go with it, all as strings.
 */
package com.dranerel.garudaindonesiaairlines.model;

/**
 * One monthly mileage statement file.
 */
public class MilesStatementModel {
	private String mileageStatementId;
	/**
	 * The period bounds are unparsed strings, kept exactly as set, with no check that from
	 * precedes to.
	 */
	private String from;
	private String to;
	private String fileName;
	private String url;
	private String tempKey;

	public String getMileageStatementId() {
		return mileageStatementId;
	}
	public void setMileageStatementId(String mileageStatementId) {
		this.mileageStatementId = mileageStatementId;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTempKey() {
		return tempKey;
	}
	public void setTempKey(String tempKey) {
		this.tempKey = tempKey;
	}
}
