package com.ebay.kernel.util;

/**
 * Utilities for different platform/operation system
 * 
 */
public class PlatformUtils {
    
    /**
     * Checks if the current platform is UNIX (i.e. not win). Operating systems
     * belonging to a UNIX platform family include Linux, HP-UX, IRIX, Digital
     * UNIX, AIX, AIX64, Solaris, MacOS X... (Note: Some sources include
     * Windows NT, but I am strictly limiting it to UNIX.)
     */
    public static boolean isUnix() {
    	return SystemUtils.IS_OS_UNIX;
    }

    /**
     * Checks if the current platform is Linux.
     */
    public static boolean isLinux() {
    	return SystemUtils.IS_OS_LINUX;
    }

    /**
     * Checks if the current platform is MacOS.
     */
    public static boolean isMac() {
    	return SystemUtils.IS_OS_MAC;
    }
    
    /**
     * Checks if java version is newer than 1.5, if yes, return true, or return
     * false.
     * 
     * @return true if java version is 1.5 or above; false otherwise.
     */
    public static boolean isJava50() {
        return SystemUtils.JAVA_VERSION_INT >= 150;
    }
    
    /**
     * Adjust the path separate "file separator"
     * 
     * @param dirName
     *            path
     * @return adjusted path
     */
    public static String adjustPath(String dirName) {
    	// null passes through unchanged.
    	if (dirName == null) { return null; }

    	int dirLen = dirName.length();

    	// "/" and "\" only has separate differente on Windows.
    	if (isWindows() && dirLen > 0) {
    		// Only on Windows, and only one leading separator is removed: "/tmp/x" becomes
    		// "tmp/x", and "//a" becomes "/a". On other platforms the path is returned as given.
    		if (dirName.startsWith("/") || dirName.startsWith("\\")) {
    			return dirName.substring(1, dirLen);
    		}
    	}
    	return dirName;
    }
    
    /**
     * Checks if the current platform is Windows.
     */
    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }
}
