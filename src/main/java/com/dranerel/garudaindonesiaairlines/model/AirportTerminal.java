package com.dranerel.garudaindonesiaairlines.model;

/**
 * An airport and the terminal a flight uses there.
 */
public class AirportTerminal {
	private String airport;
	private String terminal;

	public String getAirport() {
		return airport;
	}
	public String getTerminal() {
		return terminal;
	}
}
