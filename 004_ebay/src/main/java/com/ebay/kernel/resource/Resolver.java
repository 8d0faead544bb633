package com.ebay.kernel.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Finds resources (configuration files, XSL, XSD, properties) by name. A resource is named
 * either by a directory relative to the resource roots plus a file name
 * (e.g. "config/ukernelcore", "Initialization.xml"), or by a class plus a file name, which
 * means that file in the class's package directory. Methods return null when the resource
 * does not exist.
 */
public interface Resolver {

	/**
	 * @return the URL of relDir/resourceName, or null if there is none
	 */
	URL getResource(String relDir, String resourceName) throws IOException;

	/**
	 * @return the URL of resourceName in the package directory of sourceClass, or null
	 */
	URL getResource(Class sourceClass, String resourceName) throws IOException;

	/**
	 * @return an open stream on relDir/resourceName, or null if there is none; the caller closes it
	 */
	InputStream getResourceAsStream(String relDir, String resourceName) throws IOException;

	/**
	 * @return an open stream on resourceName in the package directory of sourceClass, or null;
	 *         the caller closes it
	 */
	InputStream getResourceAsStream(Class sourceClass, String resourceName) throws IOException;
}
