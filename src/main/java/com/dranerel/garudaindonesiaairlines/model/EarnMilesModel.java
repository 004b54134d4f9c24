/*
 * Holds mileage earned for one sub-class: sub-class, award mileage, tier mileage and frequency,
 * all kept as strings with plain accessors.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class EarnMilesModel {
	private String subClass;
	/**
	 * Mileage values are strings, so callers must parse them before adding or comparing them
	 * numerically.
	 */
	private String awardMileage;
	private String tierMileage;
	private String frequecy;
	public String getSubClass() {
		return subClass;
	}
	public void setSubClass(String subClass) {
		this.subClass = subClass;
	}
	public String getAwardMileage() {
		return awardMileage;
	}
	public void setAwardMileage(String awardMileage) {
		this.awardMileage = awardMileage;
	}
	public String getTierMileage() {
		return tierMileage;
	}
	public void setTierMileage(String tierMileage) {
		this.tierMileage = tierMileage;
	}
	public String getFrequecy() {
		return frequecy;
	}
	public void setFrequecy(String frequecy) {
		this.frequecy = frequecy;
	}
	

}
