/*
 * Checks that IdGenerator's correlation, request and node ids are Base64 text of 12 and 9 bytes,
 * and that ids are not repeated.
 */
package com.ebay.kernel.util.instrumentation;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job "identifiers" (IdGenerator): random ids as Base64 text of 12 and 9 bytes.
 */
public class IdGeneratorTest {

	@Test
	public void idsAreBase64OfTheirByteCounts() {
		String corr = IdGenerator.get().getCorrelationId();
		String req = IdGenerator.get().getRequestId();
		String node = IdGenerator.get().getNodeId();
		// Base64 takes 4 characters per 3 bytes, so 12 bytes make 16 characters and 9 bytes make
		// 12, with no '=' padding.
		assertTrue(corr, corr.matches("[A-Za-z0-9+/]{16}"));
		assertTrue(req, req.matches("[A-Za-z0-9+/]{12}"));
		assertTrue(node, node.matches("[A-Za-z0-9+/]{12}"));
		assertNotEquals(corr, IdGenerator.get().getCorrelationId());
	}
}
