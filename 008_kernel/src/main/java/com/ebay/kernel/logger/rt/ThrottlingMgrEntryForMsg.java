package com.ebay.kernel.logger.rt;

/**
 * One logged message text, as tracked by the ThrottlingManager. The text is kept
 * only as its hash code; two entries are equal when their hash codes are.
 * <p>
 * The counters have the same meaning as in {@link ThrottlingMgrCounters}.
 */
public class ThrottlingMgrEntryForMsg extends ThrottlingMgrCounters {

	private final int m_hash;

	public ThrottlingMgrEntryForMsg(int hash) {
		m_hash = hash;
	}

	@Override
	public boolean equals(Object obj) {
		// Different texts whose hash codes collide share one entry and so one set of counters.
		return (obj instanceof ThrottlingMgrEntryForMsg) && ((ThrottlingMgrEntryForMsg) obj).m_hash == m_hash;
	}

	@Override
	public int hashCode() {
		return m_hash;
	}
}
