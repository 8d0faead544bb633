package com.ebay.kernel.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ebay.kernel.executor.ExecutorType;

import org.junit.Test;

/**
 * Job C8: the text of configuration attributes converted to values by type name, including a
 * type that offers its own converter (getTypeConverter), as ConfigurationHelper converts them.
 */
public class ObjectTypeConverterTest {

	@Test
	public void convertsBuiltInTypesAndTypesWithTheirOwnConverter() {
		assertEquals(Integer.valueOf(12), ObjectTypeConverter.convertToObject("12", "java.lang.Integer"));
		// The text "null" converts to null rather than failing to parse.
		assertNull(ObjectTypeConverter.convertToObject("null", "java.lang.Long"));
		assertArrayEquals(new String[] {"a", "b", "c"},
			(String[]) ObjectTypeConverter.convertToObject("a, b,,c", String[].class.getName()));
		// Converting back joins the items with a bare comma.
		assertEquals("a,b", ObjectTypeConverter.convertToString(new String[] {"a", "b"},
			String[].class.getName()));
		// ExecutorType converts through the converter it offers itself.
		assertEquals(ExecutorType.FIXED,
			ObjectTypeConverter.convertToObject("FIXED", ExecutorType.class.getName()));
	}

	@Test
	public void badTextAndUnknownTypesAreRefused() {
		try {
			// Bad text surfaces as NumberFormatException.
			ObjectTypeConverter.convertToObject("twelve", "java.lang.Integer");
			fail("'twelve' is no Integer");
		} catch (NumberFormatException expected) {
			// reported to the caller, which refuses the attribute
		}
		try {
			ObjectTypeConverter.convertToObject("x", "no.such.Type");
			fail("a type with no converter is refused");
		} catch (RuntimeException expected) {
			// no class, so no getTypeConverter
		}
	}
}
