/*
 * Converts timestamps between text and Date or millisecond values in three formats. These are RSS
 * dates with English names and a zone offset, SQLite-style "yyyy-MM-dd HH:mm:ss", and "HH:mm"
 * hours. The formatters are shared statics. The SQLite and hour formatters use the device's
 * default locale and time zone, so a SQLite string written and read on the same device maps back
 * to the same instant.
 */
package de.tum.mw.fsmb.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Locale.US makes weekday and month names parse as English whatever the device language is.
	 */
	private static final SimpleDateFormat RSS_DATE_FORMAT =
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	private static final SimpleDateFormat SQLITE_DATE_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat HOUR_FORMAT =
			new SimpleDateFormat("HH:mm");

	public static String fromRssToSQLiteDateFormat(String rssTimestamp) {
		// If the RSS string fails to parse, this epoch string is returned instead of an exception,
		// so callers still get a value they can store.
		String date = "1970-01-01 00:00:00";
		try {
			final Date d = RSS_DATE_FORMAT.parse(rssTimestamp);
			date = serializeToSQLTimestamp(d);
		} catch (ParseException e) {
			// Ignore.
		}

		return date;
	}

	/**
	 * Throws ParseException when the text does not match the SQLite pattern; DateView and the film
	 * fragment catch it.
	 */
	public static long convertSQLTimestampToMilliseconds(String timestamp) throws ParseException {
		return parseSQLTimestamp(timestamp).getTime();
	}

	public static Date parseSQLTimestamp(String timestamp) throws ParseException {
		return SQLITE_DATE_FORMAT.parse(timestamp);
	}

	public static String serializeToSQLTimestamp(Date timestamp) {
		return SQLITE_DATE_FORMAT.format(timestamp);
	}

	public static String serializeToSQLTimestamp(long timestampInMilliseconds) {
		return serializeToSQLTimestamp(new Date(timestampInMilliseconds));
	}

	public static long convertRSSTimestampToMilliseconds(String timestamp) throws ParseException {
		return parseRSSTimestamp(timestamp).getTime();
	}

	public static Date parseRSSTimestamp(String timestamp) throws ParseException {
		return RSS_DATE_FORMAT.parse(timestamp);
	}

	public static String serializeToRSSTimestamp(Date timestamp) {
		return RSS_DATE_FORMAT.format(timestamp);
	}

	public static String serializeToRSSTimestamp(long timestampInMilliseconds) {
		return serializeToRSSTimestamp(new Date(timestampInMilliseconds));
	}

	public static String serializeToHour(Date timestamp) {
		return HOUR_FORMAT.format(timestamp);
	}

	public static String serializeToHour(long timestampInMilliseconds) {
		return serializeToHour(new Date(timestampInMilliseconds));
	}

}
