package com.ebay.kernel.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet request helpers.
 */
public final class RequestUtil {

	private RequestUtil() {
	}

	/**
	 * The IP address of the client as the container sees it (the peer of the connection).
	 * Forwarding headers such as X-Forwarded-For are ignored on purpose: any client can set
	 * them, and this address feeds access checks (HostAuthenticationFilter, DomainIpChecker).
	 *
	 * @return the address, or null for a null request
	 */
	public static String getRemoteAddr(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		// Behind a proxy or load balancer this is that machine's address, shared by every client
		// it forwards.
		return request.getRemoteAddr();
	}
}
