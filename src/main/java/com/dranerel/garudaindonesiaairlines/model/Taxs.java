/*
 * Pairs a tax code with its value, both as strings, set through the constructor and changeable
 * later through setters.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class Taxs {
	private String taxsCode;
	private String taxsValue;
	
	/**
	 * The only constructor, so each instance must be given both values when it is created.
	 */
	public Taxs(String taxsCode, String taxsValue) {
		this.taxsCode = taxsCode;
		this.taxsValue = taxsValue;
	}
	
	public String getTaxsCode() {
		return taxsCode;
	}
	
	public void setTaxsCode(String taxsCode) {
		this.taxsCode = taxsCode;
	}
	
	public String getTaxsValue() {
		return taxsValue;
	}
	
	public void setTaxsValue(String taxsValue) {
		this.taxsValue = taxsValue;
	}
	
	
}
