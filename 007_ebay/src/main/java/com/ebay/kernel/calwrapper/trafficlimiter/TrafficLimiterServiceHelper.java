/*
 * Converts client IP addresses between text, 16-byte arrays and packed ints, and builds a flags
 * word. Text addresses go through InetAddress, except strings starting with "913.", which a
 * private parser packs into a byte-reversed int that feeds both the int and the array form.
 * convertIPv6Address pads IPv4 addresses with trailing zeros, and getHostAddressFromAddressBytes
 * undoes that padding when it prints them. Failures are logged at debug level and yield zeros or
 * null instead of throwing.
 */
package com.ebay.kernel.calwrapper.trafficlimiter;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.IpAddressUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class TrafficLimiterServiceHelper {
	
	public static String getHostAddressFromAddressBytes(byte[] ipAddress){
		String result = null;

		try {
			//if it is an ipv4 request, calling getHostAddress will return a ipv6 address, and we don't want that
			if (ipAddress.length == 16){
				boolean isIPv4Request = false;
				// Scans from byte 15 down and stops at the first non-zero byte, so the flag is set
				// only when bytes 4 to 15 are all zero, which is the padded IPv4 layout.
				for (int i= ipAddress.length-1; i>=4; i--){
					if(ipAddress[i] != 0L)
						break;
					else if (i == 4){
						isIPv4Request = true;
					}
				}
				if (isIPv4Request) {
					byte[] reducedIpAddress = Arrays.copyOfRange(ipAddress, 0, 4);
					result = InetAddress.getByAddress(reducedIpAddress)
							.getHostAddress();
					return result;
				}
			}
			// Arrays of any length other than 4 or 16 raise UnknownHostException, and the method
			// then returns null.
			result = InetAddress.getByAddress(ipAddress).getHostAddress();			
		} catch (UnknownHostException e) {			
			if (getLogger().isDebugEnabled())
				getLogger().log(LogLevel.DEBUG, "UnknowHostException: " + new String(ipAddress));
		}
		
		return result;
	}

	public static byte[] convertIPv6Address(String ipAddress) {
		if (ipAddress == null || ipAddress.length() == 0) {
			return new byte[16]; // IPv6 addr in byte[] is 16 bytes long.
		}
		
		try {		
			
			if (ipAddress.startsWith("913.")){
				return convertIPv6ForWireless (ipAddress);
			}
			
			byte[] convertedIpAddress = InetAddress.getByName(ipAddress).getAddress();
			if(convertedIpAddress == null || convertedIpAddress.length == 16)
				return convertedIpAddress;
			return Arrays.copyOf(convertedIpAddress, 16);
			
		} catch (UnknownHostException e) {
			if (getLogger().isDebugEnabled())
				getLogger().log(LogLevel.DEBUG, "UnknowHostException: " + ipAddress);
			return new byte[16];
		}
	}
	
	public static int convertIPv4Address(String ipAddress){
		if (ipAddress == null || ipAddress.length() == 0)
			return 0;
		
		if (ipAddress.startsWith("913.")){
			return convertIpForWireless (ipAddress);
		}
		
		//otherwise, convert it
		try {
			InetAddress inetAddr = IpAddressUtils.getByName(ipAddress);
			int convertedIpAddress = convertIPv4InetAddress(inetAddr);
			return convertedIpAddress;			
		} catch (UnknownHostException e) {
			if (getLogger().isDebugEnabled())
				getLogger().log(LogLevel.DEBUG, "UnknowHostException: " +ipAddress);
			return 0;
		}
	}
	
	//This should only be used when you 100% know it is an IPv4 InetAddress
	public static int convertIPv4InetAddress(InetAddress inetAddr){
		int convertedIpAddress = 0;

		if (inetAddr != null){
			byte[] addrInBytes = inetAddr.getAddress();
			convertedIpAddress = (addrInBytes[3]&0x000000FF);			
			convertedIpAddress |= ((addrInBytes[2]<<8)&0x0000FF00); //Increase the 2nd position octet			
			convertedIpAddress |= ((addrInBytes[1]<<16)&0x00FF0000); //Increase the 3rd position octet
			convertedIpAddress |=  ((addrInBytes[0]<<24)&0xFF000000);//The 4th position octet	
		}

		return convertedIpAddress;
	}
	
	//input: 913.a.b.c  output: an int that: a<<20, b<<10, c, and reverse byte order
	private static int convertIpForWireless(String ipAddress) {
		try{
			int first = 3;
			int second = ipAddress.indexOf('.', first+1);
			String secondStr = ipAddress.substring(first+1, second);
			int third = ipAddress.indexOf('.', second+1);
			String thirdStr = ipAddress.substring(second+1, third);
			String fourthStr = ipAddress.substring(third+1);
			int ip = Integer.parseInt(secondStr)<<20;
			ip += (Integer.parseInt(thirdStr)<<10);
			ip += Integer.parseInt(fourthStr);
			//swap byte order
			ip =  ((ip&0xFF)<<24)
					| (((ip&0xFF00)>>8)<<16) 
					| (((ip&0xFF0000)>>16)<<8) 
					| ((ip&0xFF000000)>>>24);
			return ip;
		} catch (Exception e){
			if (getLogger().isDebugEnabled())
				getLogger().log(LogLevel.DEBUG, "Failed to convertIpForWireless because " + e.getMessage() + "- " + ipAddress);
			return 0;
		}
	}
	
	//input: 913.a.b.c  output: 16 bytes holding the bytes of convertIpForWireless in the first four positions
	private static byte[] convertIPv6ForWireless(String ipAddress) {
		int ipInInt =  convertIpForWireless (ipAddress);
		byte[] result = new byte[16];
		// A zero value means the parse failed, so the array is left all zeros.
		if (ipInInt == 0)
			return result;
		// Stores the int high byte first, so 0x03081000 becomes 3, 8, 16, 0.
		result[0] = (byte) (ipInInt >> 24);
		result[1] = (byte) (ipInInt >> 16);
		result[2] = (byte) (ipInInt >> 8);
		result[3] = (byte) (ipInInt);
		return result;
	}
	
	private static Logger s_logger = null;
	private static Logger getLogger(){
		if( s_logger == null ){
			s_logger = Logger.getInstance( TrafficLimiterServiceHelper.class );
		}
		return s_logger;
	}

	/**
	 * The low bit marks a trusted cookie. With the prefix, 0x80 is added and the byte swap moves
	 * the low byte to the top, giving 0x81000000 or 0x80000000. A null clientIp throws
	 * NullPointerException.
	 */
	public static int getFlags(boolean isTrustedCookie, String clientIp) {
		int nFlags = isTrustedCookie ? 1 : 0;
		if (clientIp.startsWith("913.")){
			nFlags = nFlags | 0x80;
			//swap byte order
			nFlags =  ((nFlags&0xFF)<<24)
					| (((nFlags&0xFF00)>>8)<<16) 
					| (((nFlags&0xFF0000)>>16)<<8) 
					| ((nFlags&0xFF000000)>>24);
		}
		return nFlags;
	}
}
