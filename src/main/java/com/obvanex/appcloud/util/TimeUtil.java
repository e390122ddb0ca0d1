/*
 * Parses and prints chat message times in the server's one pattern. parse turns both null and
 * unreadable text into null. From that, diffMinutes returns Long.MAX_VALUE and formatChatTime
 * returns the text unchanged.
 */
package com.obvanex.appcloud.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times of chat messages, in the server's form "yyyy-MM-dd HH:mm:ss".
 */
public final class TimeUtil {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private TimeUtil() {
	}

	public static String now() {
		// A new SimpleDateFormat is built on every call because the class keeps parse state and is
		// not thread-safe.
		return new SimpleDateFormat(FORMAT, Locale.CHINA).format(new Date());
	}

	/**
	 * Minutes from b to a. A time that cannot be read gives Long.MAX_VALUE, so that the time shows.
	 */
	public static long diffMinutes(String a, String b) {
		Date dateA = parse(a);
		Date dateB = parse(b);
		if (dateA == null || dateB == null) {
			return Long.MAX_VALUE;
		}
		// Integer division truncates toward zero: 90 seconds gives 1, and an a earlier than b
		// gives a negative count.
		return (dateA.getTime() - dateB.getTime()) / 60000;
	}

	/**
	 * "HH:mm" today, "昨天 HH:mm" yesterday, else "MM-dd HH:mm", or "yyyy-MM-dd HH:mm" in another
	 * year. Text that is not a time is shown as it is.
	 */
	public static String formatChatTime(String time) {
		Date date = parse(time);
		if (date == null) {
			return time;
		}
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar today = Calendar.getInstance();
		String pattern;
		// The year is compared first, so days of the year are only compared within one year. A
		// time on the last day of the previous year, read on the first day of a year, therefore
		// takes the full pattern and not the yesterday one. A later day in the same year falls
		// through to "MM-dd HH:mm".
		if (then.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			pattern = "HH:mm";
		} else if (then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) - 1) {
			pattern = "'昨天' HH:mm";
		} else {
			pattern = "MM-dd HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	private static Date parse(String time) {
		if (time == null) {
			return null;
		}
		try {
			// DateFormat.parse(String) reads from the start and may stop before the end, so a full
			// time followed by extra characters still parses.
			return new SimpleDateFormat(FORMAT, Locale.CHINA).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}
}
