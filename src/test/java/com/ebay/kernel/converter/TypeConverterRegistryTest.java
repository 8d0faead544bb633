/*
 * Drives TypeConverterRegistry's two static conversions, where a type name picks how a string
 * becomes an object. Scalars and int arrays convert from strings, and an array round-trips through
 * convertToString and back. A type name with no converter leaves the string unchanged, and an
 * array element that does not fit the element type is refused with IllegalArgumentException.
 */
package com.ebay.kernel.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Job C8: string to value conversion through the registry, as config attributes are converted.
 */
public class TypeConverterRegistryTest {

	@Test
	public void convertsScalarsAndArraysBothWays() {
		assertEquals(Integer.valueOf(42), TypeConverterRegistry.convertToObject("42", "int"));
		assertEquals(Boolean.TRUE, TypeConverterRegistry.convertToObject("true", "java.lang.Boolean"));
		// Arrays are written in bracketed, comma-separated form, and the type name here is the
		// JVM's class name for int[], which is "[I".
		int[] values = (int[])TypeConverterRegistry.convertToObject("[1, 2, 3]", int[].class.getName());
		assertArrayEquals(new int[] {1, 2, 3}, values);
		assertArrayEquals(values, (int[])TypeConverterRegistry.convertToObject(
				TypeConverterRegistry.convertToString(values), int[].class.getName()));
	}

	@Test
	public void unknownTypeKeepsTheStringAndBadElementIsRefused() {
		assertEquals("abc", TypeConverterRegistry.convertToObject("abc", "no.such.Type"));
		try {
			TypeConverterRegistry.convertToObject("[1, true]", int[].class.getName());
			fail("a boolean in an int array must be refused");
		} catch (IllegalArgumentException expected) {
			// the element is named in the message
		}
	}
}
