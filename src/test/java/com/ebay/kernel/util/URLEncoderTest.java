/*
 * Checks that URLEncoder escapes reserved characters form-style and that URLDecoder reverses it,
 * with the default charset and with named ones.
 */
package com.ebay.kernel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job "URL encode/decode" (URLEncoder, URLDecoder): form encoding of reserved characters and
 * the way back.
 */
public class URLEncoderTest {

	@Test
	public void encodesReservedCharactersAndDecodesBack() {
		String text = "a b&c=d/e?f%g~";
		String encoded = URLEncoder.encode(text);
		// The space becomes '+', and each reserved character, '~' included, becomes '%' plus its
		// byte in hex.
		assertEquals("a+b%26c%3Dd%2Fe%3Ff%25g%7E", encoded);
		assertEquals(text, URLDecoder.decode(encoded));
	}

	@Test
	public void namedCharsetGivesOneEscapePerByte() {
		// é is two bytes in UTF-8 and one byte in ISO-8859-1.
		assertEquals("%C3%A9t%C3%A9", URLEncoder.encode("\u00e9t\u00e9", "UTF-8"));
		assertEquals("%E9t%E9", URLEncoder.encode("\u00e9t\u00e9", "ISO-8859-1"));
		assertEquals("\u00e9t\u00e9", URLDecoder.decode("%C3%A9t%C3%A9", "UTF-8"));
		assertEquals("\u00e9t\u00e9", URLDecoder.decode("%E9t%E9", "ISO-8859-1"));
	}
}
