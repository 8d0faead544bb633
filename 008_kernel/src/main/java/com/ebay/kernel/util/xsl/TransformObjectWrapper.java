/*
 * Tracks one transform object together with its load time, usage count, cache hits and evictions,
 * and passes each usage and hit on to a shared usage-info object. Eviction destroys the transform
 * and sets it to null. A null transform is what marks the wrapper as evicted and makes later uses
 * count as misses.
 */
package com.ebay.kernel.util.xsl;

/**
 * Statistics for a transform object
 *
 */
public class TransformObjectWrapper {
	private TransformInterface m_transform;
	private long m_loadTime;
	private int m_numUsage = 0;
	private int m_numEviction = 0;
	private int m_cacheHits = 0;
	private long m_mostRecentAccessTime;

	private final TransformObjectUsageInfo m_usageInfo;

	public TransformObjectWrapper(TransformInterface transform, TransformObjectUsageInfo usageInfo) {
		this(transform, usageInfo, true);
	}

	public TransformObjectWrapper(TransformInterface transform, TransformObjectUsageInfo usageInfo, boolean useForNow) {
		m_loadTime = System.currentTimeMillis();
		m_usageInfo = usageInfo;
		// use() runs before the transform is assigned, so the usage counted by the constructor is
		// never a cache hit.
		if (useForNow) {
			use();
		}

		this.m_transform = transform;
	}

	TransformInterface getTransformObject() {
		return this.m_transform;
	}

	public synchronized void setTransformObject(TransformInterface transform) {
		// Replacing the transform resets the load time but leaves the usage, hit and eviction
		// counters unchanged.
		this.m_transform = transform;
		m_loadTime = System.currentTimeMillis();
	}

	// counts a usage; it is a cache hit when the transform is currently loaded
	synchronized void use() {
		m_numUsage++;
		m_mostRecentAccessTime = System.currentTimeMillis();
		m_usageInfo.use();
		if (m_transform != null) {
			m_cacheHits++;
			m_usageInfo.cacheHit();
		}
	}

	public int numUsage() {
		return m_numUsage;
	}

	public int cacheHits() {
		return m_cacheHits;
	}

	public int numEviction() {
		return m_numEviction;
	}

	public boolean isEvicted() {
		if (m_transform == null) {
			return true;
		}

		return false;
	}

	long getLoadTime() {
		return m_loadTime;
	}

	long getMostRecentAccessTime() {
		return m_mostRecentAccessTime;
	}

	boolean isCacheCandidate() {
		boolean result = false;
		// For example, 11 hits or 101 usages qualify, while exactly 10 hits with 100 usages do
		// not.
		if (m_cacheHits > 10 || m_numUsage > 100) {
			result = true;
		}

		return result;
	}

	synchronized void evict() {
		if (m_transform != null) {
			m_transform.destroy();
			m_transform = null;
			m_numEviction++;
		}
	}

	/**
	 * Unlike evict, this leaves the eviction count unchanged.
	 */
	synchronized void keepEvicted() {
		if (m_transform != null) {
			m_transform.destroy();
			m_transform = null;
		}
	}

}
