/*
 * Formats and parses dates with China-locale SimpleDateFormat patterns. It gives the current
 * timestamp, and today, tomorrow or the day after as yyyy-MM-dd, through one day-offset helper.
 */
package org.jitsi.android.gui.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates.
 */
public class DateUntil {

	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
	}

	public static long getSystemMillis() {
		return System.currentTimeMillis();
	}

	public static long getSystemMillis(String date, String format) {
		try {
			return new SimpleDateFormat(format, Locale.CHINA).parse(date).getTime();
		} catch (ParseException e) {
			// Text that cannot be parsed yields 0 instead of an exception.
			return 0;
		}
	}

	public static String getNowDate() {
		return getDate(0);
	}

	public static String getNextDate() {
		return getDate(1);
	}

	public static String getNextNextDate() {
		return getDate(2);
	}

	private static String getDate(int days) {
		Calendar c = Calendar.getInstance();
		// Adding to DAY_OF_MONTH rolls over into the next month or year at the end of a month.
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
	}
}
