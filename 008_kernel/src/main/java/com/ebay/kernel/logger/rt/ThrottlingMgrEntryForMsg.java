package com.ebay.kernel.logger.rt;

/**
 * One logged message text, as tracked by the ThrottlingManager. The text is kept
 * only as its hash code; two entries are equal when their hash codes are.
 * <p>
 * The counters have the same meaning as in {@link ThrottlingMgrEntry}.
 */
public class ThrottlingMgrEntryForMsg {

	private final int m_hash;

	private int m_logCount;
	private int m_hitCount;
	private long m_lastUpdateTime;

	public ThrottlingMgrEntryForMsg(int hash) {
		m_hash = hash;
		reset();
	}

	public synchronized int getLogCount() {
		return m_logCount;
	}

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
	 * Clears both counters and restarts the timeout, so the message may be logged again.
	 */
	public synchronized void reset() {
		m_logCount = 0;
		m_hitCount = 0;
		m_lastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ThrottlingMgrEntryForMsg) && ((ThrottlingMgrEntryForMsg) obj).m_hash == m_hash;
	}

	@Override
	public int hashCode() {
		return m_hash;
	}
}
