// Replacement for the app maker's archlib library (not served anywhere), written from the app's calls.
package me.architania.archlib.utils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Calendar helpers; names of days and months are English. */
public class DateUtils {
	private static final DateFormatSymbols SYMBOLS = DateFormatSymbols.getInstance(Locale.ENGLISH);

	public static Calendar getCalendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	/** The day of the date at midnight. */
	public static Calendar getDatePart(Date date) {
		Calendar c = getCalendar(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** Calendar days from start to end, negative when end comes first. */
	public static long daysBetween(Date start, Date end) {
		long millis = getDatePart(end).getTimeInMillis() - getDatePart(start).getTimeInMillis();
		return Math.round(millis / 86400000.0);
	}

	/** Whole years from first to last, e.g. an age on a given day. */
	public static int getDiffYears(Date first, Date last) {
		Calendar a = getCalendar(first);
		Calendar b = getCalendar(last);
		int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
		if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH)
				|| (a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
						&& a.get(Calendar.DATE) > b.get(Calendar.DATE)))
			diff--;
		return diff;
	}

	/** "Mon" for Calendar.MONDAY. */
	public static String getDayOfWeek(int dayOfWeek) {
		return SYMBOLS.getShortWeekdays()[dayOfWeek];
	}

	/** "Monday" for Calendar.MONDAY. */
	public static String getDayOfWeekFull(int dayOfWeek) {
		return SYMBOLS.getWeekdays()[dayOfWeek];
	}

	/** "January" for Calendar.JANUARY (0). */
	public static String getMonthOfYear(int month) {
		return SYMBOLS.getMonths()[month];
	}

	/** "Jan" for Calendar.JANUARY (0). */
	public static String getMonthOfYearShort(int month) {
		return SYMBOLS.getShortMonths()[month];
	}
}
