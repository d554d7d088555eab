package com.brilalor.ginie.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtils {
	/**
	 * Formats a time in milliseconds, the unit the app stores (System.currentTimeMillis), with the
	 * given SimpleDateFormat pattern in the device's time zone.
	 */
	public static String getDateFromUnixTime(long millis, String format) {
		return new SimpleDateFormat(format).format(new Date(millis));
	}
}
