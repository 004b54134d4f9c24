/*
 * Plain holder for one history line: its id, date, statement text, transaction type and the award
 * miles, tier miles and tier frequency it records.
 */
package com.dranerel.garudaindonesiaairlines.model;

/**
 * One line of the miles transaction history.
 */
public class TransactionModel {
	private String id;
	private String date;
	private String statement;
	private String transactionType;
	/**
	 * All three counts are strings as set, so totals over several transactions need each value
	 * parsed first; a null or non-numeric value would fail that parse.
	 */
	private String awardMiles;
	private String tierMiles;
	private String tierFrequency;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getStatement() {
		return statement;
	}
	public void setStatement(String statement) {
		this.statement = statement;
	}
	public String getTransactionType() {
		return transactionType;
	}
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
	public String getAwardMiles() {
		return awardMiles;
	}
	public void setAwardMiles(String awardMiles) {
		this.awardMiles = awardMiles;
	}
	public String getTierMiles() {
		return tierMiles;
	}
	public void setTierMiles(String tierMiles) {
		this.tierMiles = tierMiles;
	}
	public String getTierFrequency() {
		return tierFrequency;
	}
	public void setTierFrequency(String tierFrequency) {
		this.tierFrequency = tierFrequency;
	}
}
