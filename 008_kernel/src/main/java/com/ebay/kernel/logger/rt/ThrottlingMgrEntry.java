package com.ebay.kernel.logger.rt;

/**
 * One place that logs exceptions, as tracked by the ThrottlingManager: the class and
 * method of the call site, and the type of the throwable logged there. Two entries
 * are equal when all three match, so the same exception type thrown from the same
 * method shares one set of counters.
 * <p>
 * The counters are those of {@link ThrottlingMgrCounters}.
 */
public class ThrottlingMgrEntry extends ThrottlingMgrCounters {

	public final String className;
	public final String methodName;
	/** The logged throwable; null when the entry stands for a plain message. */
	public final Throwable throwable;
	/** The class of the throwable; null when there is none. */
	public final Class<? extends Throwable> throwableClass;

	public ThrottlingMgrEntry(String className, String methodName, Throwable throwable) {
		this.className = className;
		this.methodName = methodName;
		this.throwable = throwable;
		// Only the class takes part in equality, so any instance of the type matches.
		this.throwableClass = (throwable == null) ? null : throwable.getClass();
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
		// The counters and the throwable instance are left out, so different exceptions of one
		// type from one method share an entry.
		return same(className, other.className) && same(methodName, other.methodName)
				&& throwableClass == other.throwableClass;
	}

	@Override
	public int hashCode() {
		int h = (className == null) ? 0 : className.hashCode();
		h = 31 * h + ((methodName == null) ? 0 : methodName.hashCode());
		// Hashes the class name, not the Class. Equal entries have the same class and so the same
		// name, which keeps hashCode consistent with equals.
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
