/*
 * Keeps two running counters, total uses and cache hits, both starting at zero; only the
 * increments are synchronized, while the getters read the fields directly.
 */
package com.ebay.kernel.util.xsl;

/**
 * A cache usage stats
 */
public class TransformObjectUsageInfo {
    private long m_totalUsage = 0;

    private long m_totalCacheHit = 0;

    /**
     * Update usage
     */
    synchronized void use() {
        m_totalUsage++;
    }

    /**
     * update cache-hit
     */
    synchronized void cacheHit() {
        m_totalCacheHit++;
    }

    long getTotalUsage() {
        return m_totalUsage;
    }

    long getTotalCacheHit() {
        return m_totalCacheHit;
    }
}
