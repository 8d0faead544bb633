package com.ebay.kernel.util;

import java.lang.reflect.Constructor;

/**
 * Base for factories that create objects of a class named at run time. Subclasses call the
 * protected create methods; every failure comes back as an {@link ObjectFactoryException}
 * whose cause is the reflection exception (an InvocationTargetException when the constructor
 * itself threw).
 */
public class ObjectFactory {

	public ObjectFactory() {
	}

	/**
	 * Creates an object of the named class with its public no-argument constructor.
	 */
	protected Object create(String className) {
		return create(className, new Class[0], new Object[0]);
	}

	/**
	 * Creates an object of the named class with the constructor taking argTypes, public or not
	 * (providers such as SslWrapperImpl keep theirs package-private).
	 * The class is loaded with this factory's class loader.
	 *
	 * @param className full name of the class
	 * @param argTypes constructor parameter types; null means none
	 * @param args constructor arguments; null means none
	 * @throws ObjectFactoryException if the class is missing, has no such constructor,
	 *         is abstract, or the constructor throws
	 */
	protected Object create(String className, Class[] argTypes, Object[] args) {
		Class[] types = (argTypes == null) ? new Class[0] : argTypes;
		Object[] values = (args == null) ? new Object[0] : args;
		try {
			// getClass() is the runtime subclass, so that subclass's loader is used. Passing true
			// runs static initializers now.
			Class<?> klass = Class.forName(className, true, getClass().getClassLoader());
			// Parameter types must match exactly; a subtype, or Integer.class for an int
			// parameter, does not find the constructor.
			Constructor<?> ctor = klass.getDeclaredConstructor(types);
			// This is needed to call a package-private or private constructor.
			ctor.setAccessible(true);
			return ctor.newInstance(values);
		} catch (Exception e) {
			throw new ObjectFactoryException(className, types, e);
		} catch (LinkageError e) {
			throw new ObjectFactoryException(className, types, e);
		}
	}
}
