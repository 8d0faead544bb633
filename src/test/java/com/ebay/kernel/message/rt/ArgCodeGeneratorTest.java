/*
 * Runs ArgCodeGenerator.main with System.out captured and checks how many with(...) methods it
 * prints, along with the exact text of one of them.
 */
package com.ebay.kernel.message.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * L4: ArgCodeGenerator.main prints the source of the Args methods.
 */
public class ArgCodeGeneratorTest {

	@Test
	public void printsTheWithMethodsOfArgs() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is restored in the finally block, so output prints normally afterwards even
		// if main throws.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			ArgCodeGenerator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String source = buffer.toString("UTF-8");
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of headers, 584 in all.
		assertEquals(8 + 64 + 512, source.split("public static Object\\[\\] with\\(", -1).length - 1);
		assertTrue(source, source.contains("    public static Object[] with(int p1, Object p2) {\n"
			+ "        Object[] answer = {new Integer(p1), p2} ; "));
	}
}
