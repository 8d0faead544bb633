package com.ebay.kernel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job "StringStream adapters": writes chain and end up, in order, in the buffer.
 */
public class StringStreamTest {

	@Test
	public void chainedWritesCollectInOrder() {
		StringStream.RopeBufferStringStream stream = new StringStream.RopeBufferStringStream();
		stream.write("a").write("b").write("c");
		assertEquals("abc", stream.toString());
	}
}
