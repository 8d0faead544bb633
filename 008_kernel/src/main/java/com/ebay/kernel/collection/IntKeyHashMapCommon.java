package com.ebay.kernel.collection;

import java.io.Serializable;
import java.util.Map;

/** Contract of a Map keyed by primitive ints.
 *
 * <p>Besides the Map methods (which take Integer keys), implementations offer typed
 * get/put/remove/containsKey taking int keys, so lookups need no boxing. Implementations are
 * cloneable and serializable.
 *
 * @see IntKeyHashMap
 */

public interface IntKeyHashMapCommon
	extends Map, Cloneable, Serializable
{
	/** @return the value mapped to key, or null when absent or mapped to null */
	public Object get(int key);

	/** @return the previous value for key, or null */
	public Object put(int key, Object value);

	/** @return the removed value, or null when the key was absent */
	public Object remove(int key);

	/**
	 * Needed because get(int) returns null both for a missing key and for a key mapped to null.
	 */
	public boolean containsKey(int key);
}
