package com.ebay.kernel.util;

/**
 * Base64 encoding (RFC 4648 standard alphabet "A-Z a-z 0-9 + /", "=" padding, no line breaks).
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes all the bytes: 3 bytes give 4 characters, so 12 bytes give 16 characters with no
	 * padding and 4 bytes give "xxxxxx==".
	 *
	 * @throws NullPointerException if bytes is null
	 */
	public static String encode(byte[] bytes) {
		// The basic RFC 4648 encoder never inserts line breaks, and an empty array gives "".
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
