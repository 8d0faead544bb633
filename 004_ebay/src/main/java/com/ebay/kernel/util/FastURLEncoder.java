package com.ebay.kernel.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Encodes text as <code>application/x-www-form-urlencoded</code>, like java.net.URLEncoder but
 * without a checked exception and returning the input itself when nothing needs encoding.
 * Letters, digits and ". - * _" stay as they are, a space becomes "+", and every other
 * character becomes "%XX" (upper-case hex) for each byte of its form in the charset.
 */
public final class FastURLEncoder {

	/** Charset used when none is named: UTF-8, as the W3C recommends. */
	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	/**
	 * The digits are upper case, so a byte 0xC3 is written as "%C3".
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private FastURLEncoder() {
	}

	/**
	 * Encodes with UTF-8.
	 *
	 * @return the encoded text, or null for null
	 */
	public static String encode(String s) {
		return encode(s, DEFAULT_CHARSET);
	}

	/**
	 * Encodes with the named charset; a null name means UTF-8.
	 *
	 * @return the encoded text, or null for null
	 * @throws IllegalArgumentException if the charset is not supported
	 */
	public static String encode(String s, String charsetName) {
		Charset charset;
		if (charsetName == null) {
			charset = DEFAULT_CHARSET;
		} else {
			try {
				charset = Charset.forName(charsetName);
			} catch (UnsupportedCharsetException e) {
				throw new IllegalArgumentException("Unsupported charset " + charsetName, e);
			} catch (IllegalCharsetNameException e) {
				throw new IllegalArgumentException("Unsupported charset " + charsetName, e);
			}
		}
		return encode(s, charset);
	}

	private static String encode(String s, Charset charset) {
		if (s == null) {
			return null;
		}
		int len = s.length();
		int i = 0;
		// Fast path: nothing to change.
		while (i < len && isSafe(s.charAt(i))) {
			i++;
		}
		if (i == len) {
			// When every character is safe, the same String object comes back. A space is not
			// safe, because it turns into "+".
			return s;
		}
		StringBuilder out = new StringBuilder(len + 16);
		out.append(s, 0, i);
		while (i < len) {
			char c = s.charAt(i);
			if (isSafe(c)) {
				out.append(c);
				i++;
			} else if (c == ' ') {
				out.append('+');
				i++;
			} else {
				// Encode the whole run of characters that need it at once, so a surrogate pair
				// is turned into the bytes of one code point.
				int start = i;
				// A run ends at a safe character or a space, since the main loop handles both
				// itself.
				while (i < len && !isSafe(s.charAt(i)) && s.charAt(i) != ' ') {
					i++;
				}
				// In UTF-8 "é" gives the two bytes C3 A9, which become "%C3%A9". Characters the
				// charset cannot map come out as its replacement bytes, since getBytes(Charset)
				// does not throw.
				byte[] bytes = s.substring(start, i).getBytes(charset);
				for (int b = 0; b < bytes.length; b++) {
					// Bytes are signed, so the mask turns 0xC3 (-61) back into 195 before it
					// indexes HEX.
					int v = bytes[b] & 0xff;
					out.append('%').append(HEX[v >> 4]).append(HEX[v & 0x0f]);
				}
			}
		}
		return out.toString();
	}

	private static boolean isSafe(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '.' || c == '-' || c == '*' || c == '_';
	}
}
