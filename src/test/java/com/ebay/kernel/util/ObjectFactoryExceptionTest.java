package com.ebay.kernel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job "ObjectFactoryException": the message names the class, its constructor signature and
 * the cause.
 */
public class ObjectFactoryExceptionTest {

	@Test
	public void messageListsClassArgumentTypesAndCause() {
		ObjectFactoryException e = new ObjectFactoryException("com.x.Foo",
				new Class[] { String.class, int.class }, new IllegalStateException("boom"));
		assertEquals("Unable to create object for com.x.Foo(java.lang.String, int), boom", e.getMessage());
	}

	@Test
	public void nullArgumentTypesGiveEmptySignature() {
		ObjectFactoryException e = new ObjectFactoryException("com.x.Bar", null, new RuntimeException("x"));
		assertEquals("Unable to create object for com.x.Bar(), x", e.getMessage());
	}
}
