package com.ebay.kernel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Job "platform checks" (PlatformUtils): OS family and Java level of the running JVM, and
 * path adjustment.
 */
public class PlatformUtilsTest {

	@Test
	public void detectsRunningPlatform() {
		// The file separator tells Windows apart without using the code under test. adjustPath is
		// checked only off Windows, where a Unix path comes back unchanged.
		boolean windows = File.separatorChar == '\\';
		assertEquals(windows, PlatformUtils.isWindows());
		assertEquals(!windows, PlatformUtils.isUnix());
		assertTrue(PlatformUtils.isJava50());
		if (!windows) {
			assertEquals("/tmp/x", PlatformUtils.adjustPath("/tmp/x"));
		}
	}
}
