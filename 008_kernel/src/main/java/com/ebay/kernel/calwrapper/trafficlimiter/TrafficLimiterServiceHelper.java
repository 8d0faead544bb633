package com.ebay.kernel.calwrapper.trafficlimiter;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.IpAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This internal class is provided by Traffic Limiter
 * Help Traffic Limiter Service for converting IP address string to integer 
 */
public class TrafficLimiterServiceHelper {
	public static int convertInetAddress(InetAddress inetAddr) {
		int convertedIpAddress = 0;

		if (inetAddr != null) {
			byte[] addrInBytes = inetAddr.getAddress();
			convertedIpAddress |= 0xff & addrInBytes[3];
			convertedIpAddress |= ((0xff << 8) & (addrInBytes[2] << 8));
			convertedIpAddress |= ((0xff << 16) & (addrInBytes[1] << 16));
			convertedIpAddress |= ((0xff << 24) & (addrInBytes[0] << 24));
		}

		return convertedIpAddress;
	}

	/**
	 * Null, empty and unresolvable input all return 0, the same value as a failure.
	 */
	public static int convertIpAddress(String ipAddress) {
		if (ipAddress == null || ipAddress.length() == 0) {
			return 0;
		}

		// wireless gateway addresses are marked by starting with 913
		// (an invalid internet address)
		if (ipAddress.startsWith("913.")) {
			return convertIpForWireless(ipAddress);
		}

		try {
			InetAddress inetAddr = IpAddressUtils.getByName(ipAddress);
			int convertedIpAddress = TrafficLimiterServiceHelper
					.convertInetAddress(inetAddr);
			return convertedIpAddress;
		} catch (UnknownHostException e) {
			if (getLogger().isDebugEnabled()) {
				getLogger().log(
						LogLevel.DEBUG,
						new StringBuilder("UnknowHostException: ").append(
								ipAddress).toString());
			}
			return 0;
		}
	}

	private static int convertIpForWireless(String ipAddress) {
		int convertedIpAddress = 0;
		try {
			// lets skip the first ip section
			// find each of the other sections and store individually
			int first = 3;
			// Index 3 is the dot after "913". Only the three sections after it are parsed.
			int second = ipAddress.indexOf('.', first + 1);
			String secondStr = ipAddress.substring(first + 1, second);
			int third = ipAddress.indexOf('.', second + 1);
			String thirdStr = ipAddress.substring(second + 1, third);
			String fourthStr = ipAddress.substring(third + 1);
			// lets combine them without worrying about the 8 most significant
			// bits
			convertedIpAddress = Integer.parseInt(secondStr) << 20;
			convertedIpAddress += (Integer.parseInt(thirdStr) << 10);
			convertedIpAddress += Integer.parseInt(fourthStr);
			// reverse the byte order
			convertedIpAddress = ((convertedIpAddress & (0xff << 0)) << 24)
					| ((convertedIpAddress & (0xff << 8)) >> 8 << 16)
					| ((convertedIpAddress & (0xff << 16)) >> 16 << 8)
					| ((convertedIpAddress & (0xff << 24)) >>> 24);

			// The result is byte-reversed, so 0x00100803 becomes 0x03081000.
			return convertedIpAddress;
		} catch (Exception e) {
			if (getLogger().isDebugEnabled()) {
				getLogger().log(
						LogLevel.DEBUG,
						new StringBuilder("Failed to convertIpForWireless because ").append(e.getMessage()).append(
								"- ").append(ipAddress).toString());
			}
		}
		return 0;
	}

	private static Logger s_logger = null;

	private static Logger getLogger() {
		if (s_logger == null) {
			s_logger = Logger.getInstance(TrafficLimiterServiceHelper.class);
		}

		return s_logger;
	}
	
	/**
	 * Get flags for this client request.
	 * 
	 * @param isTrustedCookie
	 * @param clientIp
	 * @return flags value
	 */
	public static int getFlags(boolean isTrustedCookie, String clientIp) {
		int nFlags = isTrustedCookie ? 1 : 0;
		
		if (clientIp.startsWith("913.")) {
			// Only wireless addresses are byte-reversed. A trusted one becomes 0x81000000, while
			// other clients get 0 or 1 unchanged.
			nFlags |= 0x80;
			nFlags = ((nFlags & (0xff << 0)) << 24)
					| ((nFlags & (0xff << 8)) >> 8 << 16)
					| ((nFlags & (0xff << 16)) >> 16 << 8)
					| ((nFlags & (0xff << 24)) >> 24);
		}

		return nFlags;
	}
}
