/*
 * Groups a person's first and last name, email, a preferred-address string, separate business and
 * private addresses and a nested CustomerInfo into one mutable object. The address objects and
 * CustomerInfo are held by reference exactly as passed to the setters.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class CustomerProfile {
	private String firstName;
	private String lastName;
	private BusinessAddress businessAddress;
	private PrivateAddress privateAddress;
	private String email;

	/**
	 * Plain string; nothing in this class ties its value to businessAddress or privateAddress.
	 */
	private String preferredAddress;
	private CustomerInfo customerInfo;

	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Joins the two name parts with one space; an unset part prints as "null", so first name "Ana"
	 * with no last name gives "Ana null".
	 */
	@Override
	public String toString() {
		return firstName + " " + lastName;
	}

	public BusinessAddress getBusinessAddress() {
		return businessAddress;
	}
	public void setBusinessAddress(BusinessAddress businessAddress) {
		this.businessAddress = businessAddress;
	}
	public PrivateAddress getPrivateAddress() {
		return privateAddress;
	}
	public void setPrivateAddress(PrivateAddress privateAddress) {
		this.privateAddress = privateAddress;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public CustomerInfo getCustomerInfo() {
		return customerInfo;
	}
	public void setCustomerInfo(CustomerInfo customerInfo) {
		this.customerInfo = customerInfo;
	}
	public String getPreferredAddress() {
		return preferredAddress;
	}
	public void setPreferredAddress(String preferredAddress) {
		this.preferredAddress = preferredAddress;
	}
}
