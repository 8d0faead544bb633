package com.ebay.kernel.logger.rt;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * Reads typed values from the java.util.logging LogManager configuration, the way
 * LogManager does for its own handlers (whose helpers are not public).
 * <p>
 * Every getter returns the given default when the property is absent or its value
 * cannot be used (an unknown level name, a class that cannot be loaded or
 * instantiated, a class of the wrong type).
 */
public final class LogManagerHelper {

	private LogManagerHelper() {
	}

	/**
	 * @return the trimmed property value, or defaultValue when the property is not set
	 */
	public static String getStringProperty(LogManager manager, String name, String defaultValue) {
		String val = manager.getProperty(name);
		if (val == null) {
			return defaultValue;
		}
		// Trimmed so trailing blanks in the configuration do not spoil level names or class names.
		return val.trim();
	}

	/**
	 * @return the level named by the property (a level name such as "WARNING", or a number
	 *         such as "900"), or defaultValue
	 */
	public static Level getLevelProperty(LogManager manager, String name, Level defaultValue) {
		String val = getStringProperty(manager, name, null);
		// An empty value counts as unset, the same as a missing property.
		if (val == null || val.length() == 0) {
			return defaultValue;
		}
		try {
			return Level.parse(val);
		} catch (IllegalArgumentException ex) {
			return defaultValue;
		}
	}

	/**
	 * @return a new instance of the Filter class named by the property, or defaultValue
	 */
	public static Filter getFilterProperty(LogManager manager, String name, Filter defaultValue) {
		Object filter = newInstance(getStringProperty(manager, name, null));
		// instanceof is false for null, so an unset property, a failed load and a class of another
		// type all give the default.
		if (filter instanceof Filter) {
			return (Filter) filter;
		}
		return defaultValue;
	}

	/**
	 * @return a new instance of the Formatter class named by the property, or defaultValue
	 */
	public static Formatter getFormatterProperty(LogManager manager, String name, Formatter defaultValue) {
		Object formatter = newInstance(getStringProperty(manager, name, null));
		if (formatter instanceof Formatter) {
			return (Formatter) formatter;
		}
		return defaultValue;
	}

	/**
	 * Instantiates the named class through its public no-argument constructor, looking it up
	 * in the thread's context class loader first and then in the system class loader (where
	 * LogManager itself looks).
	 *
	 * @return the new object, or null when className is empty or the class cannot be
	 *         loaded or instantiated
	 */
	private static Object newInstance(String className) {
		// Also covers an absent property, for which getStringProperty returns null.
		if (className == null || className.length() == 0) {
			return null;
		}
		Class<?> clz = null;
		ClassLoader ctx = Thread.currentThread().getContextClassLoader();
		if (ctx != null) {
			try {
				// Any Throwable, even an Error from a static initializer, just falls through to
				// the system class loader.
				clz = Class.forName(className, true, ctx);
			} catch (Throwable ex) {
				clz = null;
			}
		}
		try {
			if (clz == null) {
				clz = Class.forName(className, true, ClassLoader.getSystemClassLoader());
			}
			// Needs an accessible no-argument constructor. Anything the constructor throws also
			// gives null rather than escaping.
			return clz.newInstance();
		} catch (Throwable ex) {
			return null;
		}
	}
}
