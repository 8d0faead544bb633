package com.ebay.kernel.util;

/**
 * An unsynchronized, growable character buffer for building strings piece by piece
 * (a cheaper stand-in for StringBuffer). Appends return the buffer itself so they chain,
 * e.g. <code>new RopeBuffer().append("a").append(1).toString()</code> gives "a1".
 * Not thread safe. Not final: StringStream.RopeBufferStringStream extends it.
 */
public class RopeBuffer {

	private final StringBuilder m_buffer;

	/**
	 * Creates an empty buffer.
	 */
	public RopeBuffer() {
		m_buffer = new StringBuilder();
	}

	/**
	 * Creates a buffer that starts with the given text; null starts it with "null",
	 * as StringBuilder would.
	 */
	public RopeBuffer(String initial) {
		// StringBuilder(String) throws on null, hence the String.valueOf.
		m_buffer = new StringBuilder(String.valueOf(initial));
	}

	/**
	 * Appends the text; null appends "null".
	 */
	public RopeBuffer append(String str) {
		m_buffer.append(str);
		return this;
	}

	/**
	 * Appends String.valueOf(obj).
	 */
	public RopeBuffer append(Object obj) {
		m_buffer.append(obj);
		return this;
	}

	/**
	 * Appends the decimal form of the value.
	 */
	public RopeBuffer append(int value) {
		// A char argument widens to this overload, so append('a') adds "97".
		m_buffer.append(value);
		return this;
	}

	/**
	 * Appends the decimal form of the value.
	 */
	public RopeBuffer append(long value) {
		m_buffer.append(value);
		return this;
	}

	/**
	 * @return the number of characters held
	 */
	public int length() {
		return m_buffer.length();
	}

	/**
	 * Removes the character at the given index, shifting the rest left.
	 *
	 * @throws StringIndexOutOfBoundsException if the index is negative or not less than length()
	 */
	public RopeBuffer deleteCharAt(int index) {
		// For example, deleting index 0 of "ab" leaves "b".
		m_buffer.deleteCharAt(index);
		return this;
	}

	/**
	 * Empties the buffer so it can be reused.
	 */
	public void clear() {
		// The allocated capacity is kept, so reuse does not need to grow the buffer again.
		m_buffer.setLength(0);
	}

	/**
	 * @return the characters appended so far
	 */
	@Override
	public String toString() {
		return m_buffer.toString();
	}
}
