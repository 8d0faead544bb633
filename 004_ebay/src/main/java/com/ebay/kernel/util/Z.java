package com.ebay.kernel.util;

/**
 * Short formatting helpers for toString() output: one "name: value" line per call.
 */
public final class Z {

	private Z() {
	}

	/**
	 * @return "name: value" followed by a line separator; a null value prints as "null"
	 */
	public static String fmt(String name, Object value) {
		// The separator is read on each call: "\n" on Linux and "\r\n" on Windows.
		return name + ": " + value + System.getProperty("line.separator");
	}

	/**
	 * @return "name: true" or "name: false" followed by a line separator
	 */
	public static String fmt(String name, boolean value) {
		return fmt(name, Boolean.valueOf(value));
	}
}
