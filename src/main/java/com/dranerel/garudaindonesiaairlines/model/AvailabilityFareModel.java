/*
 * Mutable holder for one fare option: adult and child basic and net fares as whole-number ints,
 * plus sub-class, currency and fare-type strings. Callers fill it through the setters and read it
 * back through the getters, and no method checks, converts or derives any value.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class AvailabilityFareModel {
	private int id;
	/**
	 * Fares are ints, so they have no fractional part and cannot exceed Integer.MAX_VALUE
	 * (2,147,483,647); any unset fare reads as 0.
	 */
	private int basicFareAdult;
	private int basicFareChild;
	private int netFareAdult;
	private int netFareChild;
	private String subClass;
	private String currencyType;
	private String fareType;
	/**
	 * Starts at 0, the same value an unset int would get; the setter accepts any int, including
	 * negatives.
	 */
	private int quantityLow = 0;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getBasicFareAdult() {
		return basicFareAdult;
	}
	public void setBasicFareAdult(int basicFareAdult) {
		this.basicFareAdult = basicFareAdult;
	}
	public int getBasicFareChild() {
		return basicFareChild;
	}
	public void setBasicFareChild(int basicFareChild) {
		this.basicFareChild = basicFareChild;
	}
	public int getNetFareAdult() {
		return netFareAdult;
	}
	public void setNetFareAdult(int netFareAdult) {
		this.netFareAdult = netFareAdult;
	}
	public int getNetFareChild() {
		return netFareChild;
	}
	public void setNetFareChild(int netFareChild) {
		this.netFareChild = netFareChild;
	}
	public String getSubClass() {
		return subClass;
	}
	public void setSubClass(String subClass) {
		this.subClass = subClass;
	}
	public String getCurrencyType() {
		return currencyType;
	}
	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}
	public String getFareType() {
		return fareType;
	}
	public void setFareType(String fareType) {
		this.fareType = fareType;
	}
	public int getQuantityLow() {
		return quantityLow;
	}
	public void setQuantityLow(int quantityLow) {
		this.quantityLow = quantityLow;
	}
}
