package com.ebay.kernel.collection;

import java.io.Serializable;
import java.util.Map;

/** Contract of a Map keyed by primitive longs.
 *
 * <p>Besides the Map methods (which take Long keys), implementations offer typed
 * get/put/remove/containsKey taking long keys, so lookups need no boxing. Implementations are
 * cloneable and serializable.
 *
 * @see LongKeyHashMap
 */

public interface LongKeyHashMapCommon
	extends Map, Cloneable, Serializable
{
	/** @return the value mapped to key, or null when absent or mapped to null */
	public Object get(long key);

	/** @return the previous value for key, or null */
	public Object put(long key, Object value);

	/** @return the removed value, or null when the key was absent */
	public Object remove(long key);

	/**
	 * True when key has a mapping, even one to null; unlike get, this tells an absent key from a
	 * key mapped to null.
	 */
	public boolean containsKey(long key);
}
