/*
 * Checks how TimeUtils shows a millisecond count as hours, minutes, seconds and millis, given
 * either a Long or text.
 */
package com.ebay.kernel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job "TimeUtils": durations in milliseconds shown as hh:mm:ss.millis.
 */
public class TimeUtilsTest {

	@Test
	public void formatsDurations() {
		// 3723004 is 3600000 + 120000 + 3000 + 4.
		assertEquals("01:02:03.004", TimeUtils.convertIntoReadableTime(Long.valueOf(3723004L)));
		// Hours do not wrap at 24.
		assertEquals("26:00:00.000", TimeUtils.convertIntoReadableTime(Long.valueOf(26L * 3600000L)));
		assertEquals("N/A", TimeUtils.convertIntoReadableTime((Long) null));
	}

	@Test
	public void textInputTreatsZeroAsMissingAndKeepsGarbage() {
		assertEquals("00:01:00.050", TimeUtils.convertIntoReadableTime("60050"));
		assertEquals("N/A", TimeUtils.convertIntoReadableTime("0"));
		assertEquals("abc", TimeUtils.convertIntoReadableTime("abc"));
	}
}
