package com.ebay.kernel.logger.rt;

/**
 * The counters the ThrottlingManager keeps for one tracked place or message:
 * logCount counts the occurrences let through after the first one; hitCount counts
 * the suppressed ones; lastUpdateTime is when the entry was created or last reset.
 * Shared by {@link ThrottlingMgrEntry} and {@link ThrottlingMgrEntryForMsg}, which
 * differ only in what identifies an entry.
 */
public abstract class ThrottlingMgrCounters {

	private int m_logCount;
	private int m_hitCount;
	private long m_lastUpdateTime;

	protected ThrottlingMgrCounters() {
		// Starts the timeout clock when the entry is created.
		reset();
	}

	public synchronized int getLogCount() {
		return m_logCount;
	}

	/**
	 * Synchronized, so concurrent increments are not lost and a reset is seen as a whole.
	 */
	public synchronized void incrementLogCount() {
		m_logCount++;
	}

	public synchronized int getHitCount() {
		return m_hitCount;
	}

	public synchronized void incrementHitCount() {
		m_hitCount++;
	}

	/**
	 * @return the time in milliseconds at which the entry was created or last reset
	 */
	public synchronized long getlastUpdateTime() {
		return m_lastUpdateTime;
	}

	/**
	 * Clears both counters and restarts the timeout, so the place or message may log again.
	 */
	public synchronized void reset() {
		m_logCount = 0;
		m_hitCount = 0;
		m_lastUpdateTime = System.currentTimeMillis();
	}
}
