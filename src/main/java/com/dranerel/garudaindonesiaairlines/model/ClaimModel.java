/*
 * Plain holder for one missing-miles claim: the flight it concerns, by airline code, number, route
 * and date, plus when it was claimed and its status.
 */
package com.dranerel.garudaindonesiaairlines.model;

/**
 * One missing-miles claim and its status.
 */
public class ClaimModel {
	private String id;
	private String airlineIataCode;
	private String flightNumber;
	private String origin;
	private String destination;
	/**
	 * Both dates are strings kept in whatever format they are set; nothing here parses or compares
	 * them, so ordering claims by date needs the caller to parse them.
	 */
	private String flightDate;
	private String claimDate;
	/**
	 * Status is free text as set; no values are checked here.
	 */
	private String status;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAirlineIataCode() {
		return airlineIataCode;
	}
	public void setAirlineIataCode(String airlineIataCode) {
		this.airlineIataCode = airlineIataCode;
	}
	public String getFlightNumber() {
		return flightNumber;
	}
	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}
	public String getOrigin() {
		return origin;
	}
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public String getFlightDate() {
		return flightDate;
	}
	public void setFlightDate(String flightDate) {
		this.flightDate = flightDate;
	}
	public String getClaimDate() {
		return claimDate;
	}
	public void setClaimDate(String claimDate) {
		this.claimDate = claimDate;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
