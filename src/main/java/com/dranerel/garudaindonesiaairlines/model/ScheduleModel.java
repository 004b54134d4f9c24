/*
 * Holds one schedule row: route, times, flight number, stops, aircraft type and operating days as
 * strings, plus three int fields for numbering, position and colour.
 */
package com.dranerel.garudaindonesiaairlines.model;

/**
 * One leg of a flight schedule.
 */
public class ScheduleModel {
	/**
	 * Defaults to 0; this class offers a setter but no getter for it.
	 */
	private int number;
	/**
	 * Position shown in the list; -1 leaves it blank (a connecting leg).
	 */
	private int order = -1;
	/**
	 * A colour resource id.
	 */
	private int color;
	private String from;
	private String to;
	private String departureTime;
	private String arrivalTime;
	private String flightNumber;
	private String numberOfStop;
	private String typeOfAirCraft;
	private String dayOfOperation;

	public void setNumber(int number) {
		this.number = number;
	}
	/**
	 * Returns -1 when setOrder was never called, the value that leaves the position blank.
	 */
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public int getColor() {
		return color;
	}
	/**
	 * The field starts at 0, which Android never assigns as a resource id, so a row whose colour
	 * was never set has no colour to resolve.
	 */
	public void setColor(int color) {
		this.color = color;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getDepartureTime() {
		return departureTime;
	}
	public void setDepartureTime(String departureTime) {
		this.departureTime = departureTime;
	}
	public String getArrivalTime() {
		return arrivalTime;
	}
	public void setArrivalTime(String arrivalTime) {
		this.arrivalTime = arrivalTime;
	}
	public String getFlightNumber() {
		return flightNumber;
	}
	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}
	/**
	 * Stops are held as a string, so a count such as "0" or "1" is text and must be parsed before
	 * any comparison.
	 */
	public String getNumberOfStop() {
		return numberOfStop;
	}
	public void setNumberOfStop(String numberOfStop) {
		this.numberOfStop = numberOfStop;
	}
	public String getTypeOfAirCraft() {
		return typeOfAirCraft;
	}
	public void setTypeOfAirCraft(String typeOfAirCraft) {
		this.typeOfAirCraft = typeOfAirCraft;
	}
	public String getDayOfOperation() {
		return dayOfOperation;
	}
	public void setDayOfOperation(String dayOfOperation) {
		this.dayOfOperation = dayOfOperation;
	}
}
