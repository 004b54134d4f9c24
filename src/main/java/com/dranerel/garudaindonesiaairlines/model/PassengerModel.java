/*
 * Holds one passenger's full name, ticket PDF string and ticket number.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class PassengerModel {
	private String fullname;
	private String ticketPdf;
	private String ticketNumber;
	
	/**
	 * The only constructor, so each instance needs all three values up front; null is accepted,
	 * and the setters can still replace the values later.
	 */
	public PassengerModel(String fullname, String ticketPdf, String ticketNumber){
		this.fullname = fullname;
		this.ticketPdf = ticketPdf;
		this.ticketNumber = ticketNumber;
	}
	
	public String getFullname() {
		return fullname;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	public String getTicketPdf() {
		return ticketPdf;
	}
	public void setTicketPdf(String ticketPdf) {
		this.ticketPdf = ticketPdf;
	}
	public String getTicketNumber() {
		return ticketNumber;
	}
	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}
}
