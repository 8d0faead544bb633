package com.ebay.kernel.cache;

/**
 * A SequencedHashMap kept in least-recently-used order and bounded to a maximum size.
 * <p>
 * get and put of a present key move the entry to the end of the sequence (most recently used);
 * containsKey does not count as a use. Adding a new key to a full map first evicts the least
 * recently used entry. With a CacheEntryEvictionCallback set, an entry is only evicted when
 * shouldEvict(value) agrees, and entryEvicted(key, value) is called after it left the map;
 * entries that refuse are passed over for the next least recently used one, and when all refuse
 * the map grows beyond its maximum.
 * <p>
 * Not synchronized.
 */
public class LRUMap extends SequencedHashMap
{
    private int m_maximumSize;
    private CacheEntryEvictionCallback m_removedCallback;

    /**
     * @param maximumSize the most entries the map holds, at least 1
     */
    public LRUMap(int maximumSize)
    {
        // Clamped so HashMap never gets a negative capacity and checkSize's message is the one
        // thrown.
        super(maximumSize < 1 ? 1 : maximumSize);
        checkSize(maximumSize);
        m_maximumSize = maximumSize;
    }

    public int getMaximumSize()
    {
        return m_maximumSize;
    }

    /**
     * Changes the bound; a smaller bound evicts least recently used entries down to it.
     */
    public void setMaximumSize(int maximumSize)
    {
        checkSize(maximumSize);
        m_maximumSize = maximumSize;
        while (size() > m_maximumSize)
        {
            // When the callback refuses every entry the loop stops, and the map stays above the
            // new bound.
            if (!evictOne())
            {
                break;
            }
        }
    }

    /**
     * Sets the callback consulted on LRU eviction; null removes it.
     */
    public void setCacheEntryRemovedCallback(CacheEntryEvictionCallback callback)
    {
        m_removedCallback = callback;
    }

    /**
     * Returns the value and marks the key as most recently used.
     */
    public Object get(Object key)
    {
        Entry e = getEntry(key);
        if (e == null)
        {
            return null;
        }
        // Moving counts as a change: an iterator open over this map throws on its next step,
        // unless the key was already last.
        moveToEnd(e);
        return e.getValue();
    }

    /**
     * Replaces the value of a present key and marks it most recently used, or adds the key as most
     * recently used, evicting first when the map is full.
     */
    public Object put(Object key, Object value)
    {
        Entry e = getEntry(key);
        if (e != null)
        {
            Object old = e.setValue(value);
            moveToEnd(e);
            return old;
        }
        // Eviction comes before adding, so the new key is never the one evicted; if nothing can be
        // evicted the size passes the maximum.
        if (size() >= m_maximumSize)
        {
            evictOne();
        }
        addEntry(key, value);
        return null;
    }

    /**
     * Removes the least recently used entry that the callback lets go.
     *
     * @return false when no entry could be evicted
     */
    private boolean evictOne()
    {
        // Walks from the oldest entry, skipping those the callback keeps.
        for (Entry e = getFirstEntry(); e != null; e = getNextEntry(e))
        {
            if (m_removedCallback == null || m_removedCallback.shouldEvict(e.getValue()))
            {
                // Removed before the callback runs, so entryEvicted sees a map without the entry;
                // e still holds its key and value.
                remove(e.getKey());
                if (m_removedCallback != null)
                {
                    m_removedCallback.entryEvicted(e.getKey(), e.getValue());
                }
                // One eviction per call; put and setMaximumSize decide whether more are needed.
                return true;
            }
        }
        return false;
    }

    private static void checkSize(int maximumSize)
    {
        if (maximumSize < 1)
        {
            throw new IllegalArgumentException("maximum size must be at least 1: " + maximumSize);
        }
    }
}
