package com.ebay.kernel.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of an array, first to last. The array is not copied, so later
 * changes to it are seen. Elements cannot be removed.
 *
 * @param <T> element type
 */
public class ArrayIterator<T> implements Iterator<T> {

	private final T[] m_array;
	/**
	 * Index of the next element; equals the length when done.
	 */
	private int m_next = 0;

	/**
	 * @param array the array to walk; must not be null
	 */
	public ArrayIterator(T[] array) {
		if (array == null) {
			// Fails at construction rather than on the first hasNext.
			throw new NullPointerException("array is null");
		}
		m_array = array;
	}

	public boolean hasNext() {
		return m_next < m_array.length;
	}

	public T next() {
		if (m_next >= m_array.length) {
			throw new NoSuchElementException();
		}
		// Returns the current element, then advances the index.
		return m_array[m_next++];
	}

	/**
	 * Arrays have a fixed size, so this always throws.
	 */
	public void remove() {
		throw new UnsupportedOperationException("cannot remove from an array");
	}
}
