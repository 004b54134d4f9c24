package com.dranerel.garudaindonesiaairlines.model;

/**
 * A date sent as separate day, month and year values.
 */
public class DateUtil {
	private String day;
	private String month;
	private String year;

	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public String getMonth() {
		return month;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}

	/**
	 * Day/month/year joined with slashes, or "" when no part is set, so callers can tell an
	 * empty date.
	 */
	@Override
	public String toString() {
		return isEmpty(day) && isEmpty(month) && isEmpty(year) ? "" : day + "/" + month + "/" + year;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
