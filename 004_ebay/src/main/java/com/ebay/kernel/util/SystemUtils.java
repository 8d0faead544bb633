package com.ebay.kernel.util;

import java.util.Locale;

/**
 * Facts about the running platform and JVM, read once from the system properties
 * "os.name" and "java.version". PlatformUtils is the usual way to reach them.
 */
public final class SystemUtils {

	/**
	 * This must stay above the flags. Static fields initialize in text order, so an OS_NAME
	 * declared later would still be null when the flags are computed, and all of them would be
	 * false.
	 */
	private static final String OS_NAME = getProperty("os.name");

	/** True on Windows. */
	public static final boolean IS_OS_WINDOWS = osNameStartsWith("windows");

	/** True on Linux. */
	public static final boolean IS_OS_LINUX = osNameStartsWith("linux");

	/** True on Mac OS (including OS X / macOS). */
	public static final boolean IS_OS_MAC = osNameStartsWith("mac");

	/**
	 * True on the UNIX family: Linux, Mac OS X, Solaris/SunOS, AIX, HP-UX, IRIX, FreeBSD and
	 * the like. Windows and an unknown OS name give false.
	 */
	public static final boolean IS_OS_UNIX = IS_OS_LINUX || IS_OS_MAC || osNameStartsWith("sunos")
			|| osNameStartsWith("solaris") || osNameStartsWith("aix") || osNameStartsWith("hp-ux")
			|| osNameStartsWith("irix") || osNameStartsWith("digital unix")
			|| osNameStartsWith("freebsd") || osNameStartsWith("openbsd")
			|| osNameStartsWith("netbsd");

	/**
	 * The Java version as an int made of its first three numbers, a*100 + b*10 + c:
	 * "1.5.0_06" gives 150, "1.8.0_292" gives 180, "11.0.2" gives 1102, "17" gives 1700.
	 * So every release from 1.5 on gives at least 150. 0 if the version cannot be read.
	 */
	public static final int JAVA_VERSION_INT = toVersionInt(getProperty("java.version"));

	private SystemUtils() {
	}

	private static String getProperty(String name) {
		try {
			return System.getProperty(name);
		} catch (SecurityException e) {
			// Without permission to read the properties, all OS flags are false and
			// JAVA_VERSION_INT is 0.
			return null;
		}
	}

	private static boolean osNameStartsWith(String prefix) {
		// Locale.ENGLISH makes "WINDOWS" lower-case to "windows" under any default locale,
		// including Turkish, where "I" would become a dotless i.
		return OS_NAME != null && OS_NAME.toLowerCase(Locale.ENGLISH).startsWith(prefix);
	}

	static int toVersionInt(String version) {
		if (version == null) {
			return 0;
		}
		// Missing numbers stay 0, so "17" gives 17*100 = 1700.
		int[] parts = new int[3];
		int count = 0;
		int i = 0;
		int len = version.length();
		while (count < 3 && i < len) {
			int start = i;
			while (i < len && Character.isDigit(version.charAt(i))) {
				i++;
			}
			if (i == start) {
				break;
			}
			parts[count++] = Integer.parseInt(version.substring(start, i));
			// Only '.' continues the number list; "_06", "-ea" or "+7" end it.
			if (i < len && version.charAt(i) == '.') {
				i++;
			} else {
				break;
			}
		}
		if (count == 0) {
			return 0;
		}
		return parts[0] * 100 + parts[1] * 10 + parts[2];
	}
}
