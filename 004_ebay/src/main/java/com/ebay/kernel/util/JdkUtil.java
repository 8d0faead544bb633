package com.ebay.kernel.util;

/**
 * JDK helpers.
 */
public final class JdkUtil {

	private JdkUtil() {
	}

	/**
	 * Makes sure the class is initialized (its static initializers have run) and returns it.
	 * Needed where a class literal alone does not initialize the class, e.g.
	 * <code>JdkUtil.forceInit(MessageId.class).getPackage()</code>. Within the class's own
	 * initializer it returns at once.
	 */
	public static <T> Class<T> forceInit(Class<T> klass) {
		try {
			// The class's own loader finds this very Class object. Passing true makes its static
			// initializers run if they have not run yet.
			Class.forName(klass.getName(), true, klass.getClassLoader());
		} catch (ClassNotFoundException e) {
			// The class object exists, so its loader can find it.
			throw new AssertionError(e);
		}
		return klass;
	}
}
