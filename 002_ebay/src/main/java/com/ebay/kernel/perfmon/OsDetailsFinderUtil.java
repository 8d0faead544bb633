package com.ebay.kernel.perfmon;

/**
 * Simple Utility class to find OS and OS Architecture (as 32 or 64)
 */
public class OsDetailsFinderUtil {

	//computed once and used by consumers
	private static String s_osName = null;
	private static String s_osArch = null;

	static {
		// A null property leaves both fields null and the getters return null.
		String osName = System.getProperty("os.name"); // gives "Windows 2000",
		// "Windows 2003"
		// etc
		if (osName != null) {
			if (osName.indexOf("2000") > -1) {
				s_osName = "2000";
			} else if (osName.indexOf("2003") > -1) {
				s_osName = "2003";
			} else {
				s_osName = osName;
			}
		}

		String osArch = System.getProperty("os.arch"); // gives x86 for 32 bit
		// windows
		// AMD64 for 64 bit windows, x86_64 for 64 bit linux etc
		if (osArch != null) {
			// Only exactly "x86" maps to 32; every other architecture, including other 32-bit
			// names, maps to 64.
			if (osArch.equals("x86")) {
				s_osArch = "32";
			} else {
				s_osArch = "64";
			}
		}

	}

	/**
	 * Gets the OS name in a simplified format
	 * 
	 * @return String Name of the operating system
	 */
	public static String getOsName() {
		return s_osName;
	}
	
	/**
	 * Gets the OS Architecture as 32 or 64
	 * 
	 * @return String 32 or 64
	 */
	public static String getOsArch() {
		return s_osArch;
	}
}
