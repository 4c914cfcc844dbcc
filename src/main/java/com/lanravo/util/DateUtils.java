package com.lanravo.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Server timestamps have second precision and a literal Z, meaning UTC.
	 */
	private static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String DATEFORMAT_PRECISE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * Shared SimpleDateFormat instances are not thread safe.
	 */
	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat(DATEFORMAT, Locale.US);

	// UTC is GMT.
	static {
		ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Returns the system's localized short date pattern
	 */
	public static String getDateFormatPattern(Context context) {
		final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat
				.getDateFormat(context.getApplicationContext());
		return dateFormat.toLocalizedPattern();
	}

	/**
	 * Returns the system's localized time pattern
	 */
	private static String getTimeFormatPattern(Context context) {
		final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getTimeFormat(context);
		return dateFormat.toLocalizedPattern();
	}

	/**
	 * Returns the current UTC datetime as a java.util.Date
	 */
	public static Date getUtcDatetimeAsDate() {
		// note: doesn't check for null
		return stringDateToDate(getUtcDatetimeAsString());
	}

	/**
	 * Returns the current UTC datetime as a String
	 */
	public static String getUtcDatetimeAsString() {
		return getUtcDateString(DATEFORMAT);
	}

	public static String getPreciseUtcDatetimeAsString() {
		return getUtcDateString(DATEFORMAT_PRECISE);
	}

	private static String getUtcDateString(String format) {
		// A new formatter is built on every call, so concurrent callers do not share state.
		final SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/**
	 * Parses a date in the server's format
	 */
	private static Date stringDateToDate(String StrDate) {
		Date dateToReturn = null;
		// The Z suffix is matched as a literal, so the parser's time zone is set to UTC
		// and the time is read as UTC.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			dateToReturn = dateFormat.parse(StrDate);
		} catch (ParseException e) {
			// On failure the method returns null, and callers that format the result pass that
			// null on.
			Timber.e(e, "Wrong DateFormat or Date is null");
		}
		return dateToReturn;
	}

	public static Date getServerDate(String date) {
		return stringDateToDate(date);
	}

	/**
	 * Convert Date to the Calendar
	 */
	public static Calendar dateToCalendar(Date date) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	public static String toCurrentSystemDateFormat(Context context, Date date) {
		return DateFormat.format(getDateFormatPattern(context), date).toString();
	}

	public static String toCurrentSystemTimeFormat(Context context, Date date) {
		return DateFormat.format(getTimeFormatPattern(context), date).toString();
	}

	public static String toCurrentSystemDateAndTimeFormat(Context context, Date date, String delimiter) {
		// Both null and empty delimiters fall back to a single space.
		if (delimiter == null || delimiter.length() == 0) {
			delimiter = " ";
		}
		return toCurrentSystemDateFormat(context, date) + delimiter + toCurrentSystemTimeFormat(context, date);
	}

	public static String toCurrentSystemDateFormat(Context context, String date) {
		return toCurrentSystemDateFormat(context, stringDateToDate(date));
	}

	public static String toCurrentSystemDateAndTimeFormat(Context context, String date, String delimiter) {
		return toCurrentSystemDateAndTimeFormat(context, stringDateToDate(date), delimiter);
	}

}
