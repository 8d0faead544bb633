/*
 * Turns a millisecond count into "HH:MM:SS.mmm" text. Each overload takes whole hours, then
 * minutes, then seconds off the count, pads each through appendTwoDigits, and pads the leftover
 * milliseconds to three digits; the String overload parses its input first.
 */
package com.ebay.kernel.util;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

	/**
	 * A null count gives "N/A" instead of throwing.
	 */
	public static final String convertIntoReadableTime(Long timeInMillis) {
		if(timeInMillis == null) {
			return "N/A";
		}
		// Hours are not wrapped at 24. Example: 3723004 ms gives 1 h, then 2 min, then 3 s,
		// leaving 4 ms, which prints "01:02:03.004" with the milliseconds padded to three digits.
		long hours = TimeUnit.MILLISECONDS.toHours(timeInMillis);
		timeInMillis -= hours * 1000L*60L*60L;
		long min = TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
		timeInMillis -= min*1000L*60L;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis);
		timeInMillis -= seconds*1000L;
		StringBuilder sb = new StringBuilder();
		appendTwoDigits(sb,hours).append(':');
		appendTwoDigits(sb,min).append(':');
		appendTwoDigits(sb,seconds).append('.').append(String.format("%03d", timeInMillis));
		return sb.toString();
	}
	
	/**
	 * Pads only values below 10, so 5 becomes "05", while 123 hours is appended as "123" and the
	 * field grows past two digits.
	 */
	private static final StringBuilder appendTwoDigits(StringBuilder sb, long num) {
		if(num < 10L) {
			sb.append('0');
		}
		sb.append(num);
		return sb;
	}

	public static String convertIntoReadableTime(String timeInMillisStr) {
		
		try {
			// "0" and "N/A" both yield "N/A", whereas the Long overload formats 0 as "00:00:00.000".
			if(timeInMillisStr == null || "0".equalsIgnoreCase(timeInMillisStr)
					 || "N/A".equalsIgnoreCase(timeInMillisStr)) {
				return "N/A";
			}
			// Long.valueOf throws NumberFormatException on text such as "abc", which the catch
			// below handles.
			Long timeInMillis = Long.valueOf(timeInMillisStr);
			long hours = TimeUnit.MILLISECONDS.toHours(timeInMillis);
			timeInMillis -= hours * 1000L*60L*60L;
			long min = TimeUnit.MILLISECONDS.toMinutes(timeInMillis);
			timeInMillis -= min*1000L*60L;
			long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMillis);
			timeInMillis -= seconds*1000L;
			StringBuilder sb = new StringBuilder();
			appendTwoDigits(sb,hours).append(':');
			appendTwoDigits(sb,min).append(':');
			appendTwoDigits(sb,seconds).append('.').append(String.format("%03d", timeInMillis));
			return sb.toString();
			
		} catch(Exception e) {
			// Any failure while parsing or formatting returns the input unchanged, so "abc" gives
			// "abc".
			return timeInMillisStr;
		}

	}
}
