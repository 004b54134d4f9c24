/*
 * Mutable holder of a member's card number, account balance and tier figures (current, next and
 * maintenance mileage and frequency). It is filled and read only through matching getters and
 * setters that do no checks or conversions.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class CustomerInfo {
	private String cardNumber;
	/**
	 * The balance is a String, not a number, so any arithmetic on it needs the caller to parse it
	 * first.
	 */
	private String accountBalance;
	/**
	 * The numeric fields use the wrapper types Double and Integer, so they start as null and the
	 * getters can return null; unboxing such a value into a double or int throws
	 * NullPointerException.
	 */
	private Double nextTierMileage;
	private Integer tierFrequency;
	private Double tierMileage;
	private String memberTypeType;
	private String memberTierName;
	private Integer maintenanceTierFrequency;
	private Double maintenanceTierMileage;

	public String getAccountBalance() {
		return accountBalance;
	}
	public void setAccountBalance(String accountBalance) {
		this.accountBalance = accountBalance;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public Double getNextTierMileage() {
		return nextTierMileage;
	}
	public void setNextTierMileage(Double nextTierMileage) {
		this.nextTierMileage = nextTierMileage;
	}
	public Integer getTierFrequency() {
		return tierFrequency;
	}
	public void setTierFrequency(Integer tierFrequency) {
		this.tierFrequency = tierFrequency;
	}
	public Double getTierMileage() {
		return tierMileage;
	}
	public void setTierMileage(Double tierMileage) {
		this.tierMileage = tierMileage;
	}
	public String getMemberTypeType() {
		return memberTypeType;
	}
	public void setMemberTypeType(String memberTypeType) {
		this.memberTypeType = memberTypeType;
	}
	public String getMemberTierName() {
		return memberTierName;
	}
	public void setMemberTierName(String memberTierName) {
		this.memberTierName = memberTierName;
	}
	public Integer getMaintenanceTierFrequency() {
		return maintenanceTierFrequency;
	}
	public void setMaintenanceTierFrequency(Integer maintenanceTierFrequency) {
		this.maintenanceTierFrequency = maintenanceTierFrequency;
	}
	public Double getMaintenanceTierMileage() {
		return maintenanceTierMileage;
	}
	public void setMaintenanceTierMileage(Double maintenanceTierMileage) {
		this.maintenanceTierMileage = maintenanceTierMileage;
	}
}
