package com.ebay.kernel.logger.rt;

/**
 * One place that logs exceptions, as tracked by the ThrottlingManager: the class and
 * method of the call site, and the type of the throwable logged there. Two entries
 * are equal when all three match, so the same exception type thrown from the same
 * method shares one set of counters.
 * <p>
 * The counters: logCount counts the occurrences let through after the first one;
 * hitCount counts the suppressed ones; lastUpdateTime is when the entry was created
 * or last reset.
 */
public class ThrottlingMgrEntry {

	public final String className;
	public final String methodName;
	/** The logged throwable; null when the entry stands for a plain message. */
	public final Throwable throwable;
	/** The class of the throwable; null when there is none. */
	public final Class<? extends Throwable> throwableClass;

	private int m_logCount;
	private int m_hitCount;
	private long m_lastUpdateTime;

	public ThrottlingMgrEntry(String className, String methodName, Throwable throwable) {
		this.className = className;
		this.methodName = methodName;
		this.throwable = throwable;
		this.throwableClass = (throwable == null) ? null : throwable.getClass();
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
	 * Clears both counters and restarts the timeout, so the place may log again.
	 */
	public synchronized void reset() {
		m_logCount = 0;
		m_hitCount = 0;
		m_lastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ThrottlingMgrEntry)) {
			return false;
		}
		ThrottlingMgrEntry other = (ThrottlingMgrEntry) obj;
		return same(className, other.className) && same(methodName, other.methodName)
				&& throwableClass == other.throwableClass;
	}

	@Override
	public int hashCode() {
		int h = (className == null) ? 0 : className.hashCode();
		h = 31 * h + ((methodName == null) ? 0 : methodName.hashCode());
		h = 31 * h + ((throwableClass == null) ? 0 : throwableClass.getName().hashCode());
		return h;
	}

	@Override
	public String toString() {
		return className + "." + methodName
				+ (throwableClass == null ? "" : " " + throwableClass.getName())
				+ " log=" + getLogCount() + " hit=" + getHitCount();
	}

	private static boolean same(Object a, Object b) {
		return (a == null) ? b == null : a.equals(b);
	}
}
