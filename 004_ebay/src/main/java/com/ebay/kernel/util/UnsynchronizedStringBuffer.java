package com.ebay.kernel.util;

/**
 * A string buffer without the synchronization of java.lang.StringBuffer, for text built and
 * read by one thread (e.g. paths in RaptorResolver, input to URLDecoder.decode).
 */
public final class UnsynchronizedStringBuffer {

	/**
	 * Every call goes to this one builder without a lock, so the buffer must stay with one thread.
	 */
	private final StringBuilder m_buffer;

	/**
	 * Creates an empty buffer with room for the given number of characters before it grows.
	 *
	 * @throws NegativeArraySizeException if capacity is negative
	 */
	public UnsynchronizedStringBuffer(int capacity) {
		// The capacity is only a starting size; the buffer grows past it.
		m_buffer = new StringBuilder(capacity);
	}

	/**
	 * Appends the text; null appends "null".
	 */
	public UnsynchronizedStringBuffer append(String str) {
		m_buffer.append(str);
		return this;
	}

	/**
	 * Appends one character.
	 */
	public UnsynchronizedStringBuffer append(char c) {
		m_buffer.append(c);
		return this;
	}

	/**
	 * @throws IndexOutOfBoundsException if index is negative or not less than the length
	 */
	public char charAt(int index) {
		return m_buffer.charAt(index);
	}

	@Override
	public String toString() {
		return m_buffer.toString();
	}
}
