package com.ebay.kernel.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP address helpers.
 */
public final class IpAddressUtils {

	private IpAddressUtils() {
	}

	/**
	 * Like InetAddress.getByName, but text made only of digits and dots is always read as an
	 * IPv4 literal and never sent to DNS: "10.1.2.3" gives that address, while "913.1.2.3",
	 * "1.2.3" or "1..2.3" throw UnknownHostException at once. IPv6 literals are parsed without
	 * a lookup too; any other text is a host name and is resolved.
	 *
	 * @throws UnknownHostException if the literal is invalid or the name cannot be resolved
	 */
	public static InetAddress getByName(String host) throws UnknownHostException {
		if (host == null || host.length() == 0) {
			throw new UnknownHostException("empty host");
		}
		if (isDigitsAndDots(host)) {
			// getByAddress keeps the text as the host name and does no lookup.
			return InetAddress.getByAddress(host, parseIpv4(host));
		}
		return InetAddress.getByName(host);
	}

	private static boolean isDigitsAndDots(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '.' && (c < '0' || c > '9')) {
				return false;
			}
		}
		return true;
	}

	private static byte[] parseIpv4(String s) throws UnknownHostException {
		byte[] result = new byte[4];
		int part = 0;
		int start = 0;
		while (true) {
			int end = s.indexOf('.', start);
			if (end < 0) {
				end = s.length();
			}
			int len = end - start;
			// The len > 3 check also keeps parseInt from overflowing. A fifth part ("1.2.3.4.5")
			// or an empty part ("1..2", "1.2.3.") fails here.
			if (part >= 4 || len == 0 || len > 3) {
				throw new UnknownHostException("invalid IPv4 address: " + s);
			}
			// Leading zeros are read as decimal, so "010" is 10, not octal 8.
			int value = Integer.parseInt(s.substring(start, end));
			if (value > 255) {
				throw new UnknownHostException("invalid IPv4 address: " + s);
			}
			// (byte) 255 is -1, which keeps the bit pattern 0xFF.
			result[part++] = (byte) value;
			if (end == s.length()) {
				break;
			}
			start = end + 1;
		}
		// For example, "1.2.3" ends here with part equal to 3.
		if (part != 4) {
			throw new UnknownHostException("invalid IPv4 address: " + s);
		}
		return result;
	}
}
