package com.ebay.kernel.util;

/**
 * A function from a key to a value, worth computing only once per key (see {@link Memoizer}).
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface Computable<K, V> {

	/**
	 * Computes the value for the key.
	 */
	V getValue(K key);
}
