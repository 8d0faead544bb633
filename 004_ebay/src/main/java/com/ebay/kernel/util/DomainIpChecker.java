package com.ebay.kernel.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Decides from a client IP address whether the client is inside the network (may read the
 * console and reach pre-production flows) and whether it may change settings.
 * <ul>
 * <li>In the network: loopback (127.0.0.0/8, ::1) and private addresses (10.0.0.0/8,
 * 172.16.0.0/12, 192.168.0.0/16, IPv6 fc00::/7 and fec0::/10).</li>
 * <li>Update access: loopback only, i.e. a client on this machine.</li>
 * </ul>
 * Only IP literals are accepted; a host name, null or malformed text is outside, and no
 * name is ever resolved.
 */
public final class DomainIpChecker {

	private static final DomainIpChecker s_instance = new DomainIpChecker();

	private DomainIpChecker() {
	}

	/**
	 * There is one shared instance, and it holds no state.
	 */
	public static DomainIpChecker getInstance() {
		return s_instance;
	}

	/**
	 * @return true for a loopback or private-network IP literal
	 */
	public boolean isHostInNetwork(String ipAddr) {
		InetAddress addr = toAddress(ipAddr);
		if (addr == null) {
			return false;
		}
		if (addr.isLoopbackAddress() || addr.isSiteLocalAddress()) {
			return true;
		}
		// Only the first byte matters here. fd12::1 starts with 0xfd, and clearing its low bit
		// gives 0xfc, so both the fc and fd prefixes match.
		if (addr instanceof Inet6Address) {
			// Unique local addresses fc00::/7 (InetAddress only knows the old fec0::/10).
			return (addr.getAddress()[0] & 0xfe) == 0xfc;
		}
		return false;
	}

	/**
	 * @return true for a loopback IP literal
	 */
	public boolean hasUpdateAccess(String ipAddr) {
		InetAddress addr = toAddress(ipAddr);
		return addr != null && addr.isLoopbackAddress();
	}

	private static InetAddress toAddress(String ipAddr) {
		if (ipAddr == null) {
			return null;
		}
		String literal = ipAddr.trim();
		// This accepts the bracketed form used in URLs, so "[::1]" is read as ::1.
		if (literal.startsWith("[") && literal.endsWith("]")) {
			literal = literal.substring(1, literal.length() - 1);
		}
		if (literal.length() == 0) {
			return null;
		}
		// Every character is checked before parsing, so nothing that could be a host name ever
		// reaches a lookup.
		if (literal.indexOf(':') >= 0) {
			// An IPv6 literal; InetAddress parses text with ':' without a lookup.
			for (int i = 0; i < literal.length(); i++) {
				char c = literal.charAt(i);
				if (!(Character.digit(c, 16) >= 0 || c == ':' || c == '.' || c == '%')) {
					return null;
				}
			}
		} else {
			for (int i = 0; i < literal.length(); i++) {
				char c = literal.charAt(i);
				if (c != '.' && (c < '0' || c > '9')) {
					return null;
				}
			}
		}
		try {
			// Digits-and-dots text is parsed strictly by IpAddressUtils, never resolved.
			return IpAddressUtils.getByName(literal);
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
