/*
 * Checks that an rlog id is the encoded pool name, the current time in hex millis and the calling
 * thread's id in hex, joined by dashes.
 */
package com.ebay.kernel.util.rlogid;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Job "Rlog id" (RLogIdUtil): URL-safe encoded machine name, hex time, hex thread id.
 */
public class RLogIdUtilTest {

	@Test
	public void idHasEncodedNameHexTimeAndThreadId() {
		long before = System.currentTimeMillis();
		String id = RLogIdUtil.generateRlogId("MyPool");
		long after = System.currentTimeMillis();

		Matcher m = Pattern.compile("([A-Za-z0-9.*_%+-]+)-([0-9a-f]+)-0x([0-9a-f]+)").matcher(id);
		assertTrue(id, m.matches());
		long time = Long.parseLong(m.group(2), 16);
		// Reading the clock before and after the call shows that the hex value is the time of the
		// call.
		assertTrue(id, time >= before && time <= after);
		assertTrue(id, Long.parseLong(m.group(3), 16) == Thread.currentThread().getId());
	}
}
