/*
 * Holds one flight result as strings set through setters, plus nested results for its legs and an
 * array of fares. A flight with connections keeps each leg as another AvailabilityModel in
 * indirectAvailability, so the same type nests inside itself. The fare map starts empty and
 * getFare hands it out directly, so callers fill and read it in place.
 */
package com.dranerel.garudaindonesiaairlines.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One flight offered by the availability search, with its connecting legs and fares.
 */
public class AvailabilityModel {
	/**
	 * Defaults to 0 until setId is called.
	 */
	private int id;
	private String availabilityNumber;
	private String origin;
	private String destination;
	private String outDate;
	private String outTime;
	private String retDate;
	private String retTime;
	private String serviceClass;
	private String flightNumber;
	private String tripType;
	private String validUntil;
	private String directType;
	private String bookingCode;
	private String info;
	/**
	 * Kept as a plain string next to the parsed fields; nothing in this class reads or parses it.
	 */
	private String json;
	/**
	 * Connecting legs, each itself an AvailabilityModel; null until set, and the getter returns
	 * this same array, so changes to its elements show here.
	 */
	private AvailabilityModel[] indirectAvailability;
	/**
	 * Fares offered for this flight; null until set, and returned as the same array rather than a
	 * copy.
	 */
	private AvailabilityFareModel[] availabilityFare;
	/**
	 * Fare types chosen per column ("lowestFare", "normalFare"); never null.
	 */
	private Map<String, String> fare = new HashMap<String, String>();

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getAvailabilityNumber() {
		return availabilityNumber;
	}
	public void setAvailabilityNumber(String availabilityNumber) {
		this.availabilityNumber = availabilityNumber;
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
	public String getOutDate() {
		return outDate;
	}
	public void setOutDate(String outDate) {
		this.outDate = outDate;
	}
	public String getOutTime() {
		return outTime;
	}
	public void setOutTime(String outTime) {
		this.outTime = outTime;
	}
	public String getRetDate() {
		return retDate;
	}
	public void setRetDate(String retDate) {
		this.retDate = retDate;
	}
	public String getRetTime() {
		return retTime;
	}
	public void setRetTime(String retTime) {
		this.retTime = retTime;
	}
	public String getServiceClass() {
		return serviceClass;
	}
	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}
	public String getFlightNumber() {
		return flightNumber;
	}
	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}
	public String getTripType() {
		return tripType;
	}
	public void setTripType(String tripType) {
		this.tripType = tripType;
	}
	public String getValidUntil() {
		return validUntil;
	}
	public String getDirectType() {
		return directType;
	}
	public String getBookingCode() {
		return bookingCode;
	}
	public void setBookingCode(String bookingCode) {
		this.bookingCode = bookingCode;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
	public AvailabilityModel[] getIndirectAvailability() {
		return indirectAvailability;
	}
	public void setIndirectAvailability(AvailabilityModel[] indirectAvailability) {
		this.indirectAvailability = indirectAvailability;
	}
	public AvailabilityFareModel[] getAvailabilityFare() {
		return availabilityFare;
	}
	public void setAvailabilityFare(AvailabilityFareModel[] availabilityFare) {
		this.availabilityFare = availabilityFare;
	}
	/**
	 * Returns the live map, never a copy, so a put by the caller changes this model's chosen
	 * fares; there is no setter, so the map instance itself never changes.
	 */
	public Map<String, String> getFare() {
		return fare;
	}
}
