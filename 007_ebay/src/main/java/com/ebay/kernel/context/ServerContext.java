package com.ebay.kernel.context;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Identity of the machine this server runs on: host name and IP address, looked up once when
 * the class is first used. If the local host cannot be resolved, "localhost" and "127.0.0.1"
 * are used.
 */
public final class ServerContext {

	private static final String s_fullHostName;
	private static final String s_hostName;
	private static final String s_hostAddress;

	static {
		String fullName = "localhost";
		String address = "127.0.0.1";
		try {
			InetAddress local = InetAddress.getLocalHost();
			address = local.getHostAddress();
			String canonical = local.getCanonicalHostName();
			// The canonical name falls back to the IP text when reverse lookup fails; the
			// configured host name is then the better name.
			if (canonical == null || canonical.equals(address)) {
				canonical = local.getHostName();
			}
			fullName = canonical;
		} catch (UnknownHostException e) {
			// keep the loopback defaults
		}
		s_fullHostName = fullName;
		s_hostAddress = address;
		s_hostName = shortName(fullName, address);
	}

	private ServerContext() {
	}

	/**
	 * The first label of the host name, e.g. "web01" for "web01.dc1.example.com". An IP address
	 * used as name is kept whole.
	 */
	private static String shortName(String fullName, String address) {
		if (fullName.equals(address) || fullName.indexOf(':') >= 0 || fullName.matches("[0-9.]+")) {
			return fullName;
		}
		int dot = fullName.indexOf('.');
		// With no dot, or a dot in first place, the whole name is returned.
		return (dot > 0) ? fullName.substring(0, dot) : fullName;
	}

	/**
	 * @return the short host name, e.g. "web01"
	 */
	public static String getHostName() {
		return s_hostName;
	}

	/**
	 * @return the fully qualified host name, e.g. "web01.dc1.example.com"
	 */
	public static String getFullHostName() {
		return s_fullHostName;
	}

	/**
	 * @return the IP address as text, e.g. "10.1.2.3"
	 */
	public static String getHostAddress() {
		return s_hostAddress;
	}

	/**
	 * @return the host for display, "fullHostName (ipAddress)", e.g. "web01.dc1.example.com (10.1.2.3)"
	 */
	public static String serverToString() {
		return s_fullHostName + " (" + s_hostAddress + ")";
	}
}
