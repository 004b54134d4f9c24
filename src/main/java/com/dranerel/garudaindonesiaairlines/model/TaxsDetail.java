/*
 * Holds one tax line as a code, a whole-number value and its currency, set through the constructor
 * and changeable through setters.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class TaxsDetail {
	private String taxsCode;
	/**
	 * Unlike the string value in Taxs, this value is an int, so it holds whole units only, and its
	 * currency is kept separately.
	 */
	private int taxsValue;
	private String currency;
	
	public TaxsDetail(String taxsCode, int taxsValue, String currency) {
		this.taxsCode = taxsCode;
		this.taxsValue = taxsValue;
		this.currency = currency;
	}
	
	public String getTaxsCode() {
		return taxsCode;
	}
	
	public void setTaxsCode(String taxsCode) {
		this.taxsCode = taxsCode;
	}
	
	public int getTaxsValue() {
		return taxsValue;
	}
	
	public void setTaxsValue(int taxsValue) {
		this.taxsValue = taxsValue;
	}
	
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	
}
