/*
 * Adds the company and department to the inherited address fields, so one object carries both the
 * postal address and the work details.
 */
package com.dranerel.garudaindonesiaairlines.model;

/**
 * An address with the member's company and department.
 */
public class BusinessAddress extends Address {
	private String company;
	private String department;

	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
}
