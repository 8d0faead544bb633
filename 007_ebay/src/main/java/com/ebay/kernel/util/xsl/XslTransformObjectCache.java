/*
 * Keeps transform wrappers in two tiers: an active ObjectCache built on BaseCache with size,
 * time-to-live and sweeper limits, and a plain map of entries pushed out of it. get checks the
 * active tier, then the evicted tier, and records a use on a hit; on a miss it returns an empty
 * wrapper rather than null. put and cache use usage counts to decide which tier receives a
 * wrapper, and put may raise the active size limit. When BaseCache evicts an entry, the callback
 * moves the wrapper into the evicted map, and shouldEvict answers no for entries used at least the
 * average. m_usageInfo is shared with every wrapper created here for total usage and hits.
 */
package com.ebay.kernel.util.xsl;

import com.ebay.kernel.cache.BaseCache;
import com.ebay.kernel.cache.CacheEntryEvictionCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An object cache for <code>TransformInterface</code> objects. The
 * cache uses the <code>BaseCache</code> to cache those objects that
 * will be used a lot. In addition to <code>BaseCache</code>, the cache
 * also makes sure if an item <code>get()</code> used a lot in
 * <code>maxCacheSize</code> <code>get()</code>, it has a good chance
 * of being in the cache.
 *
 */
public class XslTransformObjectCache
{
  private ObjectCache m_activeCache  = null;
  private EvictedCache m_evictedCache  = null;
  private Map<String, TransformObjectWrapper> m_allEntries = null;

  /**
   * Passed to each wrapper this class creates. clearCache replaces it, so totals start again from
   * zero.
   */
  TransformObjectUsageInfo m_usageInfo = null;
  /**
   * Stays true when the four-argument constructor is used, which also leaves m_config null.
   */
  private boolean m_expandable = true;

  private XslTransformObjectCacheConfig m_config = null;

  public XslTransformObjectCache(XslTransformObjectCacheConfig config)
  {
    m_config = config;

    m_activeCache = new ObjectCache(config.getTimeToLive(),
                              config.getAccessTimeout(),
                              config.getMaxCacheSize(),
                              config.getSweeperInterval(),
                              new CacheEntryEvictionCallbackImpl());

    m_evictedCache = new EvictedCache();

    m_allEntries = new HashMap<>();
    m_usageInfo = new TransformObjectUsageInfo();

    m_expandable = config.isExpandable();

  }

  public XslTransformObjectCache(long timeToLive, long accessTimeout,
                      int maxCacheSize, long sweeperInterval,
                      boolean expandable)
  {
    m_activeCache = new ObjectCache(timeToLive, accessTimeout,
                              maxCacheSize, sweeperInterval,
                              new CacheEntryEvictionCallbackImpl());
    m_evictedCache = new EvictedCache();
    m_allEntries = new HashMap<>();
    m_usageInfo = new TransformObjectUsageInfo();

    m_expandable = expandable;
  }

  /**
   * Without a config, m_config stays null, so put skips the adaptive placement rule entirely.
   */
  public XslTransformObjectCache(long timeToLive, long accessTimeout,
                      int maxCacheSize, long sweeperInterval)
  {
    m_activeCache = new ObjectCache(timeToLive, accessTimeout,
                              maxCacheSize, sweeperInterval,
                              new CacheEntryEvictionCallbackImpl());
    m_evictedCache = new EvictedCache();

    m_allEntries = new HashMap<>();
    m_usageInfo = new TransformObjectUsageInfo();
  }

  public synchronized TransformObjectWrapper get(String key)
  {
    TransformObjectWrapper value = m_activeCache.get(key);
    if ( value == null )
    {
      value = m_evictedCache.get(key);
    }

    if ( value != null )
    {
      value.use();
    }
    else
    {
      // The miss wrapper holds no transform but shares the usage info, so callers always receive a
      // non-null wrapper.
      value = new TransformObjectWrapper(null, m_usageInfo);
    }

    return value;
  }

  public synchronized void put(String key, TransformObjectWrapper value)
  {
    if ( m_evictedCache.containsKey(key) )
    {
      // The threshold is a tenth of the average use, in integer division. With total usage 1000
      // and size 5, the threshold is 20, so 21 uses bring the wrapper back. size() is at least 1
      // here because the key is in the evicted map.
      if( value.isCacheCandidate() ||
          value.numUsage() > (m_usageInfo.getTotalUsage()/size()/10) )
      {
        m_evictedCache.remove(key);

        // active cache may be full. If it is,
        // the switched item has used a lot, so we
        // can expand the cache
        if ( m_expandable &&
             value.numEviction() > 10 &&
             m_activeCache.isFull() )
        {
          m_activeCache.setMaxCacheSize(m_activeCache.size() + 1);
        }

        m_activeCache.put(key, value);
      }
      else
      {
        value.keepEvicted();
      }
    }
    else
    {
      // Records the key whichever tier ends up holding it. Only clearCache empties this map.
      m_allEntries.put(key, value); // track every entry

      // When the active cache is full and the transform object is rarely
      // used, keep it in the evicted cache instead.
      if( m_config != null) // null when constructed without a config
      {
        if( m_config.isAdaptiveCachePolicyEnabled())
        {
          // Checks the active size against the configured maximum, not the current limit, which
          // put may have raised.
          if( m_activeCache.size() >= m_config.getMaxCacheSize() &&
              value.numUsage() < m_config.getCacheCandidateMinUsage())
          {
            if ( ! value.isEvicted())
            {
              value.evict();
            }
          }
        }
      }

      if ( value.isEvicted() )
      {
        m_evictedCache.put(key, value);
      }
      else
      {
        m_activeCache.put(key, value);
      }
    }
  }

  synchronized void cache(String key, TransformInterface transform)
  {
    // If the key is already active, the existing wrapper and its transform are kept, and the new
    // transform is ignored.
    if ( m_activeCache.containsKey(key) )
    {
      return;
    }

    // Reusing an evicted wrapper keeps its usage and eviction history when it is promoted.
    TransformObjectWrapper wrapper = m_evictedCache.remove(key);
    if ( wrapper == null )
    {
      wrapper = new TransformObjectWrapper(transform, m_usageInfo, false);
      m_allEntries.put(key, wrapper); // track every entry
    }
    else
    {
      // switch it back to cache
      wrapper.setTransformObject(transform);
    }

    m_activeCache.put(key, wrapper);
  }

  public int size()
  {
    return m_activeCache.size() + m_evictedCache.size();
  }

  public int getActiveCacheSize()
  {
    return m_activeCache.size();
  }

  public boolean isCached(String key)
  {
    return m_activeCache.containsKey(key);
  }

  synchronized void remove(String key)
  {
    // Removal demotes the entry to the evicted tier instead of dropping it, and m_allEntries still
    // holds it.
    TransformObjectWrapper value = m_activeCache.remove(key);
    if ( value != null )
    {
      evicted(key, value);
    }
  }

  synchronized void clearCache()
  {
    m_activeCache.clear();
    m_evictedCache.clear();
    m_allEntries.clear();

    m_usageInfo = new TransformObjectUsageInfo();
  }

  /**
   * Iterates the live HashMap. A put or cache call during iteration makes the iterator throw
   * ConcurrentModificationException.
   */
  Iterator<Map.Entry<String, TransformObjectWrapper>> getAllEntries()
  {
    return m_allEntries.entrySet().iterator();
  }

  long getTotalUsage()
  {
    return m_usageInfo.getTotalUsage();
  }

  long getTotalCacheHit()
  {
    return m_usageInfo.getTotalCacheHit();
  }

  private void evicted(String key, TransformObjectWrapper value)
  {
    value.evict();

    m_evictedCache.put(key, value);
  }

  private boolean isRemovable(TransformObjectWrapper value)
  {
    // Compares usage with the average per cached entry. With total 600 over 3 entries, the average
    // is 200, so a wrapper used 200 times is not removable.
    if (value.numUsage() >= (m_usageInfo.getTotalUsage()/size()))
    {
      return false;
    }

    return true;
  }

  private class ObjectCache extends BaseCache
  {
    private ObjectCache(long timeToLive, long accessTimeout,
                int maxCacheSize, long sweeperInterval,
                CacheEntryEvictionCallback cb)
    {
      super(timeToLive, accessTimeout, maxCacheSize,
            sweeperInterval, cb);
    }

    protected TransformObjectWrapper get(String key)
    {
      return (TransformObjectWrapper)super.get(key);
    }

    protected TransformObjectWrapper put(String key, TransformObjectWrapper value)
    {
      return (TransformObjectWrapper)super.put(key, value);
    }

    @Override
    protected boolean isFull()
    {
      return super.isFull();
    }

    @Override
    protected void setMaxCacheSize(int size)
    {
      super.setMaxCacheSize(size);
    }
    protected TransformObjectWrapper remove(String key)
    {
      return (TransformObjectWrapper)super.remove(key);
    }

    @Override
    protected boolean containsKey(Object key)
    {
      return super.containsKey(key);
    }

    /**
     * Stops the BaseCache sweeper and clears the entries when this cache is garbage-collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
      stopSweeper();
      clear();
    }
  }

  /**
   * Its methods lock on this object rather than on the outer cache; size() takes no lock.
   */
  private class EvictedCache
  {
    Map<String, TransformObjectWrapper> m_evicted = new HashMap<>();

    synchronized void put(String key, TransformObjectWrapper value)
    {
      m_evicted.put(key, value);
    }

    synchronized TransformObjectWrapper get(String key)
    {
      return m_evicted.get(key);
    }

    synchronized boolean containsKey(String key)
    {
      return m_evicted.containsKey(key);
    }

    synchronized TransformObjectWrapper remove(String key)
    {
      return m_evicted.remove(key);
    }

    synchronized void clear()
    {
      m_evicted.clear();
    }

    int size()
    {
      return m_evicted.size();
    }
  }

  private class CacheEntryEvictionCallbackImpl implements CacheEntryEvictionCallback
  {
    public void entryEvicted(Object key, Object value)
    {
      // Marks the wrapper evicted and keeps it in the evicted map, so its history survives.
      evicted((String)key, (TransformObjectWrapper)value);
    }

    public boolean shouldEvict(Object value)
    {
      return isRemovable((TransformObjectWrapper)value);
    }
  }
}
