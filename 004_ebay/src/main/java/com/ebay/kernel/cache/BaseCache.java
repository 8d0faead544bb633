package com.ebay.kernel.cache;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base Cache built on an LRUMap where it stores key/value pairs in
 * most-recently-used order. In addition to the behaviour provided by
 * LRUMap, the cache implements a sweeping algorithm that checks whether
 * the TTL and/or access timeout field for a cache entry has expired. It
 * then evicts those expired items from the cache
 */
public abstract class BaseCache
{
    private long   m_timeToLive; // time in ms where data should be kept in cache. Start count after inserted in cache
    private long   m_accessTimeout; // time in ms where data should be kept in cache if the data has not been accessed. Start count after inserted in cache
    private LRUMap m_lruMap;
    private Map    m_cacheMap;
    private Timer  m_cacheSweeper;
    private CacheEntryEvictionCallback m_evictCB;

    private static final int s_minSweepInterval = 100; // 100ms

    protected BaseCache(long timeToLive, long accessTimeout, int maxCacheSize, long sweepInterval)
    {
        this(timeToLive, accessTimeout, maxCacheSize, sweepInterval, null);
    }

    protected BaseCache(long timeToLive, long accessTimeout, int maxCacheSize, long sweepInterval, CacheEntryEvictionCallback cb)
    {
        // 0 or negative means never expire an enrty due to time to live;
        // half of Long.MAX_VALUE so that adding it to a timestamp cannot overflow
        m_timeToLive = (timeToLive <= 0) ? Long.MAX_VALUE / 2 : timeToLive;

        // 0 or negative means never expire an enrty due to access timeout
        m_accessTimeout = (accessTimeout <= 0) ? Long.MAX_VALUE / 2 : accessTimeout;

        // The MAX_VALUE check never fires, since the sentinel is MAX_VALUE / 2; the accessTimeout
        // > 0 check exempts the no-timeout case.
        if((accessTimeout > 0) && (m_accessTimeout != Long.MAX_VALUE) && (m_accessTimeout > m_timeToLive))
        {
            throw new IllegalArgumentException("accessTimeout should not be greater than timeToLive");
        }

        m_evictCB = cb;

        // Rejected after the timeouts are set but before any timer thread starts.
        if(sweepInterval < s_minSweepInterval)
        {
            throw new IllegalArgumentException("sweeperInterval should not be smaller than " + s_minSweepInterval + " ms");
        }

        init(maxCacheSize, sweepInterval);
    }

    public void clear()
    {
        m_cacheMap.clear();
    }

    /** cancels the sweeper task.
     */
    public void stopSweeper()
    {
        m_cacheSweeper.cancel();
    }

    public int size()
    {
        return m_cacheMap.size();
    }

    protected boolean containsKey(Object key)
    {
        return m_cacheMap.containsKey(key);
    }

    protected boolean isFull()
    {
        // The cache counts as full once it holds as many entries as the LRU limit.
        return m_cacheMap.size() >= m_lruMap.getMaximumSize();
    }

    protected void setMaxCacheSize(int size)
    {
        m_lruMap.setMaximumSize(size);
    }

    protected Object get(Object key)
    {
        CacheWrapper wrapper = (CacheWrapper) m_cacheMap.get(key);
        if (wrapper == null)
        {
            return null;
        }
        else
        {
            return wrapper.getCachedData();
        }
    }

    /**
     * Puts a new data into the cache.
     * @param key the key of the data.
     * @param value this can not be null.
     * @return the object that was replaced.  In most use cases, you can just discard this return value.
     * If unable to put the object in the cache, null will be returned.
     */
    protected Object put(Object key, Object value)
    {
        if(key == null || value == null)
        {
            return null;
        }

        // This get also refreshes the old wrapper's last-access time.
        CacheWrapper wrapper = (CacheWrapper) m_cacheMap.get(key);
        if(wrapper == null)
        {
            // cache the new data
            m_cacheMap.put(key, new CacheWrapper(key, value));
            return null;
        }
        else
        {
            Object cachedData = wrapper.getCachedData();

            // if the same object is being cached, update the cached time
            if(value == cachedData)
            {
                // Resets both TTL and access clocks for the same object.
                wrapper.updateCacheTime();
                return null;
            }

            // put new cached entry
            m_cacheMap.put(key, new CacheWrapper(key, value));

            // return the data that was replaced
            return cachedData;
        }
    }

    protected Object remove(Object key)
    {
        CacheWrapper wrapper = (CacheWrapper) m_cacheMap.remove(key);
        if (wrapper == null)
        {
            return null;
        }
        else
        {
            return wrapper.getCachedData();
        }
    }

    private void init(int maxCacheSize, long sweepInterval)
    {
        m_lruMap = new LRUMap(maxCacheSize);

        if(m_evictCB != null) {
            // The LRU map holds CacheWrapper values; this adapter unwraps them so the callback
            // sees the cached objects.
            CacheEntryEvictionCallback internalCb = new CacheEntryEvictionCallback() {
                public void entryEvicted(Object key, Object value) {
                    CacheWrapper wrapper = (CacheWrapper) value;
                    m_evictCB.entryEvicted(key, wrapper.m_cachedObj);
                }

                public boolean shouldEvict(Object value) {
                    CacheWrapper wrapper = (CacheWrapper) value;
                    return m_evictCB.shouldEvict(wrapper.m_cachedObj);
                }
            };

            m_lruMap.setCacheEntryRemovedCallback(internalCb);
        }

        // All access goes through the synchronized wrapper; the sweeper locks the same object to
        // iterate safely.
        m_cacheMap = Collections.synchronizedMap(m_lruMap);
        // A daemon timer, so it does not keep the JVM alive; stopSweeper cancels it.
        m_cacheSweeper = new Timer(true);

        // Periodically removes expired entries from the cache.
        m_cacheSweeper.schedule(new TimerTask()
            {
                // One iterator reused across runs and reset each time; this depends on LRUMap's
                // values iterator being an OrderedIterator.
                private SequencedHashMap.OrderedIterator itr =
                    (SequencedHashMap.OrderedIterator)m_cacheMap.values().iterator();

                public void run()
                {
                    long now = System.currentTimeMillis();
                    synchronized(m_cacheMap)
                    {
                        itr.reset();
                        while(itr.hasNext())
                        {
                            CacheWrapper wrapper = (CacheWrapper)itr.next();
                            if(wrapper.hasExpired(now))
                            {
                                if((m_evictCB == null) || m_evictCB.shouldEvict(wrapper.m_cachedObj))
                                {
                                    itr.remove(); //Remove from cache

                                    if(m_evictCB != null) {
                                        m_evictCB.entryEvicted(wrapper.m_key, wrapper.m_cachedObj);
                                    }
                                }
                            }
                        }
                    }
                }
            },
            sweepInterval,
            sweepInterval);
    }


    private class CacheWrapper
    {
        private Object m_key;
        private Object m_cachedObj;
        private long   m_timeCached; // time in ms since the data is cached
        private long   m_timeLastAccessed;

        private CacheWrapper(Object key, Object cachedObj)
        {
            this.m_key = key;
            this.m_cachedObj = cachedObj;
            updateCacheTime();
        }

        private Object getCachedData()
        {
            // Every read, including internal ones in put and remove, counts as an access for the
            // access timeout.
            m_timeLastAccessed = System.currentTimeMillis();
            return m_cachedObj;
        }

        private boolean hasExpired(long now)
        {
            // Expires when either the idle limit or the absolute lifetime has passed.
            return (now > (m_timeLastAccessed + m_accessTimeout)) ||
                   (now > (m_timeCached + m_timeToLive));
        }

        private void updateCacheTime()
        {
            m_timeCached = System.currentTimeMillis();
            m_timeLastAccessed = m_timeCached;
        }
    }
}
