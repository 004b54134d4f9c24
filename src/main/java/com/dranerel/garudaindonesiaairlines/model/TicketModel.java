/*
 * Holds one issued ticket's number, holder's full name, image string and PDF string, all readable
 * and replaceable through plain accessors.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class TicketModel {
	/**
	 * Each field starts as an empty string rather than null, so the getters return "" for anything
	 * never set, though the setters still accept null.
	 */
	private String ticketNumber = "";
	private String fullname = "";
	private String ticketImage = "";
	private String ticketPdf = "";

	public String getTicketPdf() {
		return ticketPdf;
	}

	public void setTicketPdf(String ticketPdf) {
		this.ticketPdf = ticketPdf;
	}

	public String getTicketImage() {
		return ticketImage;
	}

	public void setTicketImage(String ticketImage) {
		this.ticketImage = ticketImage;
	}

	public String getTicketNumber() {
		return ticketNumber;
	}

	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	/**
	 * Returns only fullname, so a list or label that relies on toString shows the holder's name
	 * and none of the ticket fields.
	 */
	@Override
	public String toString() {
		return fullname;
	}
}
