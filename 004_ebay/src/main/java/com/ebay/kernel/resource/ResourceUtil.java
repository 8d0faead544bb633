package com.ebay.kernel.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Static access to resources by name through the current {@link Resolver}
 * (see {@link ResolverFactory} for where it looks). Every lookup returns null when the
 * resource does not exist.
 * <p>
 * Examples: <code>getResourceAsProperties("config/ukernelcore", "ConfigCommandFactory.properties")</code>
 * reads config/ukernelcore/ConfigCommandFactory.properties; <code>getResource(Foo.class, "Foo.xsl")</code>
 * finds Foo.xsl in Foo's package directory; <code>getResource(Foo.class, ".")</code> gives that
 * directory itself.
 */
public final class ResourceUtil {

	private ResourceUtil() {
	}

	/**
	 * @return the URL of relDir/resourceName, or null
	 */
	public static URL getResource(String relDir, String resourceName) throws IOException {
		// The resolver is fetched on every call, so a new resource root takes effect at the next
		// lookup.
		return ResolverFactory.getInstance().getResource(relDir, resourceName);
	}

	/**
	 * @return the URL of resourceName in sourceClass's package directory, or null
	 */
	public static URL getResource(Class sourceClass, String resourceName) throws IOException {
		return ResolverFactory.getInstance().getResource(sourceClass, resourceName);
	}

	/**
	 * @return an open stream on relDir/resourceName, or null; the caller closes it
	 */
	public static InputStream getResourceAsStream(String relDir, String resourceName) throws IOException {
		return ResolverFactory.getInstance().getResourceAsStream(relDir, resourceName);
	}

	/**
	 * @return an open stream on resourceName in sourceClass's package directory, or null;
	 *         the caller closes it
	 */
	public static InputStream getResourceAsStream(Class sourceClass, String resourceName) throws IOException {
		return ResolverFactory.getInstance().getResourceAsStream(sourceClass, resourceName);
	}

	/**
	 * Loads relDir/resourceName as a properties file (ISO-8859-1 with \\u escapes, as
	 * Properties.load reads it).
	 *
	 * @return the properties, or null if the file does not exist
	 */
	public static Properties getResourceAsProperties(String relDir, String resourceName) throws IOException {
		// Null means no such file; an empty file gives empty Properties.
		return load(getResourceAsStream(relDir, resourceName));
	}

	/**
	 * Loads resourceName in sourceClass's package directory as a properties file.
	 *
	 * @return the properties, or null if the file does not exist
	 */
	public static Properties getResourceAsProperties(Class sourceClass, String resourceName) throws IOException {
		return load(getResourceAsStream(sourceClass, resourceName));
	}

	/**
	 * Loads the properties file named after the class, next to it: for
	 * com.x.InitializerServlet that is com/x/InitializerServlet.properties.
	 *
	 * @return the properties, or null if the file does not exist
	 */
	public static Properties getResourceAsProperties(Class sourceClass) throws IOException {
		String name = sourceClass.getName();
		// For the default package lastIndexOf gives -1, leaving the whole name; a nested class
		// keeps its $ part, as in Outer$Inner.properties.
		String simpleName = name.substring(name.lastIndexOf('.') + 1);
		return getResourceAsProperties(sourceClass, simpleName + ".properties");
	}

	private static Properties load(InputStream in) throws IOException {
		// A missing resource reaches here as a null stream.
		if (in == null) {
			return null;
		}
		try {
			Properties props = new Properties();
			props.load(in);
			return props;
		} finally {
			in.close();
		}
	}
}
