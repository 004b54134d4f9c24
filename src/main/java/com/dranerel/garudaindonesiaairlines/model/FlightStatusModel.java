/*
 * Holds one flight's status: flight number, origin, arrival info, arrival time and an array of
 * AirportTerminal entries, all set and read through plain accessors.
 */
package com.dranerel.garudaindonesiaairlines.model;

public class FlightStatusModel {
	private String flightNumb;
	private String origin;
	private String arrivalInfo;
	private String arrivalTime;
	/**
	 * The setter stores and the getter returns the same array reference, so element changes made
	 * through either side show in this object; it is null until set.
	 */
	private AirportTerminal[] airportTerminal;

	public String getFlightNumb() {
		return flightNumb;
	}
	public void setFlightNumb(String flightNumb) {
		this.flightNumb = flightNumb;
	}
	public String getOrigin() {
		return origin;
	}
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	public String getArrivalInfo() {
		return arrivalInfo;
	}
	public void setArrivalInfo(String arrivalInfo) {
		this.arrivalInfo = arrivalInfo;
	}
	public AirportTerminal[] getAirportTerminal() {
		return airportTerminal;
	}
	public void setAirportTerminal(AirportTerminal[] airportTerminal) {
		this.airportTerminal = airportTerminal;
	}
	public String getArrivalTime() {
		return arrivalTime;
	}
	public void setArrivalTime(String arrivalTime) {
		this.arrivalTime = arrivalTime;
	}
}
