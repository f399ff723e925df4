/*
 * Converts date texts between a fixed parse pattern and the device's own date and time formats, or
 * into a relative span such as "5 minutes ago". Every parse and format builds a new
 * SimpleDateFormat, so no formatter is shared between calls or threads. Parsing uses Locale.US so
 * digits and names match the pattern whatever the device language.
 */
package com.belvinor.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates in the device's formats; a text that does not match its pattern is returned unchanged. */
public class DateUtils {

	public static final String CURRENT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String systemFormatDate(Date date) {
		// The format comes from the device settings, read through the context ALCUtils returns.
		return DateFormat.getDateFormat(ALCUtils.getContext()).format(date);
	}

	public static String systemFormatDate(String date, String inPattern) {
		try {
			return systemFormatDate(parse(date, inPattern));
		} catch (ParseException e) {
			return date;
		}
	}

	public static String systemFormatDateTime(String date, String inPattern) {
		try {
			return systemFormatDateTime(parse(date, inPattern).getTime());
		} catch (ParseException e) {
			return date;
		}
	}

	/** Milliseconds since 1970 as date and time. */
	public static String systemFormatDateTime(long timestamp) {
		Date date = new Date(timestamp);
		// The date part and the time part are each in the device's format, joined by one space.
		return systemFormatDate(date) + " " + DateFormat.getTimeFormat(ALCUtils.getContext()).format(date);
	}

	public static String getFormatedSystemTime(String pattern, long timestamp) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
	}

	/** Now, as CURRENT_DATE_PATTERN. */
	public static String getCurrentDate() {
		// Locale.US keeps the output readable by parse, which getGuestbookPostDate feeds it back
		// into.
		return new SimpleDateFormat(CURRENT_DATE_PATTERN, Locale.US).format(new Date());
	}

	/** "yyyy-MM-dd HH:mm:ss" as time relative to now, e.g. "5 minutes ago". */
	public static String getGuestbookPostDate(String dateTime) {
		try {
			return android.text.format.DateUtils.getRelativeTimeSpanString(
					parse(dateTime, CURRENT_DATE_PATTERN).getTime()).toString();
		} catch (ParseException e) {
			return dateTime;
		}
	}

	private static Date parse(String date, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern, Locale.US).parse(date);
	}
}
