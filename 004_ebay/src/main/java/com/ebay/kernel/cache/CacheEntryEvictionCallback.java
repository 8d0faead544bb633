package com.ebay.kernel.cache;

/**
 * Implementations called from the sweeper run inside the cache lock, so they should not block.
 */
public interface CacheEntryEvictionCallback
{
    /**
     * This callback will be called when a cache entry is evicted from cache,
     * either due to expiration or being least recently used in the cache.
     * @param key of the entry
     * @param value of the entry
     */
    void entryEvicted(Object key, Object value);

    /**
     * This callback will be called before calling entryEvicted. If shouldEvict
     * returns false, the evictor will not call entryEvicted and the entry is
     * not evicted from the cache.
     * @param value of the entry
     * @return returns true if entry should be evicted; otherwise it returns false.
     */
    boolean shouldEvict(Object value);
}
