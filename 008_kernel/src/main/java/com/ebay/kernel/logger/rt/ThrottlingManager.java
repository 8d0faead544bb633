package com.ebay.kernel.logger.rt;

import com.ebay.kernel.exception.CalEventNameInterface;
import com.ebay.kernel.util.StringUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.LogManager;

/**
 * ThrottlingManager is a tracking mechanism that may be used to enforce several
 * kinds of restrictions on which stack locations are allowed to log and how
 * much debug chatter each location is allowed to contribute. The limitations
 * managed by this class include structural details such as buffer size and
 * timeout so also messages may refresh their status over time.
 * 
 *
 */

public class ThrottlingManager {

	private static final String KERNEL_LOGGER_CLASS_NAME = "com.ebay.kernel.logger.Logger";

	/**
	 * maxLogBufferSize: number of tracked entries kept before the oldest ones
	 * are dropped.
	 * maxLogCount: after an entry is first seen, at most maxLogCount further
	 * occurrences are let through.
	 * maxHitPerEntry: once maxLogCount is exceeded, occurrences are suppressed
	 * and counted; when maxHitPerEntry suppressed occurrences are reached, the
	 * entry is reset and logging may commence again.
	 * logEntryTimeout: if an entry has not been reset within this interval
	 * (milliseconds), it is reset on its next occurrence.
	 */
	private static int maxLogBufferSize = 100;
	/**
	 * Static, and overwritten by the constructor from LogManager properties. A value that fails to
	 * parse puts the default back.
	 */
	private static int maxHitPerEntry = 50;
	private static long logEntryTimeout = 120000;
	private static int maxLogCount = 5;

	/**
	 * The initial capacity only. The size limit is enforced in addEntry.
	 */
	private final ArrayList<ThrottlingMgrEntry> buffer = new ArrayList<ThrottlingMgrEntry>(maxLogBufferSize);
	// use String.hashCode() to distinguish message logged with multiple
	// statements within the same stacktrace
	private final ArrayList<ThrottlingMgrEntryForMsg> hashBuffer = new ArrayList<ThrottlingMgrEntryForMsg>(
			maxLogBufferSize);

	// what to remove when buffer if full, currently 20%
	private final int staleEntryCount;

	private boolean m_logBufferEnabled = true;
	private static ThrottlingManager s_instance = null;

	/**
	 * Singleton
	 * 
	 * @return instance of ThrottlingManager
	 */
	public static synchronized ThrottlingManager getInstance() {
		// A lazy singleton, so one set of counters is shared by every formatter.
		if (s_instance == null) {
			s_instance = new ThrottlingManager();
		}
		return s_instance;
	}

	private ThrottlingManager() {
		LogManager manager = LogManager.getLogManager();

		// configs
		String timeout = manager.getProperty(".logBufferEntryTimeout");
		if (timeout != null) {
			try {
				logEntryTimeout = Long.parseLong(timeout);
			} catch (Exception ex) {
				logEntryTimeout = 2 * 60 * 1000;
			}
		}

		String hits = manager.getProperty(".logBufferEntryMaxHits");
		if (hits != null) {
			try {
				maxHitPerEntry = Integer.parseInt(hits);
			} catch (Exception ex) {
				maxHitPerEntry = 50;
			}
		}

		String initialBufferSize = manager.getProperty(".logBufferSize");
		if (initialBufferSize != null) {
			try {
				maxLogBufferSize = Integer.parseInt(initialBufferSize);
			} catch (Exception ex) {
				maxLogBufferSize = 100;
			}
		}

		String initialLogCount = manager.getProperty(".maxLogCount");
		if (initialLogCount != null) {
			try {
				maxLogCount = Integer.parseInt(initialLogCount);
			} catch (Exception ex) {
				maxLogCount = 5;
			}
		}

		staleEntryCount = (int) (maxLogBufferSize * 0.2);
	}

	/**
	 * This is a shared class, and as such it needs to inspect the stacktrace in
	 * order to determine the callsite of the logged message or exception.
	 * This is required to correlate log messages with their sourcecode
	 * locations.
	 * 
	 * Create a throttling entry based on the caller
	 * 
	 * @param throwable
	 *            logged throwable, or null to use the current call stack
	 * @return throttling manager entry context
	 */
	public ThrottlingMgrEntry createThrottlingMgrEntry(Throwable throwable) {
		Throwable th = throwable;
		boolean localException = false;

		if (th == null) {
			localException = true;
			// A fresh Throwable records the current call stack. It is used when there is no logged
			// exception.
			th = new Throwable();
		}

		StackTraceElement[] elements = th.getStackTrace();

		// For the current call stack, skip everything up to and including the
		// kernel Logger to get the caller's context.
		int offset = 0;
		if (localException) {
			for (int i = 0; i < elements.length; i++) {
				if (elements[i].getClassName().equals(KERNEL_LOGGER_CLASS_NAME)) {
					// If the kernel Logger is not on the stack, the scan starts at the top frame.
					offset = i + 1;
					break;
				}
			}
		}

		for (int i = offset; i < elements.length; i++) {
			StackTraceElement e = elements[i];
			String clsName = e.getClassName();
			// This class's own frames and the Logger's frames are never reported as the caller.
			if (clsName.equals(getClass().getName()) || clsName.equals(KERNEL_LOGGER_CLASS_NAME)) {
				continue;
			}

			return new ThrottlingMgrEntry(clsName, e.getMethodName(), throwable);
		}

		// With no usable frame, the class and method are empty strings, never null.
		return new ThrottlingMgrEntry("", "", throwable);
	}

	/**
	 * @param entry
	 *            throttling entry
	 * @return true if the entry is currently being suppressed
	 */
	public boolean needSuppressed(ThrottlingMgrEntry entry) {
		
		if (!m_logBufferEnabled)
			return false;
		
		return hasEntry(entry);
	}

	/**
	 * @param t
	 *            throwable
	 * @return true if the entry for this throwable is currently being
	 *         suppressed
	 */
	public boolean needSuppressed(Throwable t) {
		
		if (!m_logBufferEnabled)
			return false;
		
		ThrottlingMgrEntry entry = createThrottlingMgrEntry(t);
		return hasEntry(entry);
	}

	private synchronized boolean hasEntry(ThrottlingMgrEntry entry) {

		// check if there is a tracker for this entry
		int index = buffer.indexOf(entry);
		ThrottlingMgrEntry value = null;
		if (index >= 0) {
			value = buffer.get(index);
		}

		// no entry
		if (value == null) {
			// The first sighting is recorded and allowed. With the defaults (5 and 50), calls 1 to
			// 6 log, calls 7 to 56 are suppressed, and call 57 resets the entry and logs again.
			addEntry(entry);
			return false;
		}

		// found entry
		if (value.getHitCount() >= maxHitPerEntry
				|| System.currentTimeMillis() - value.getlastUpdateTime() >= logEntryTimeout) {
			// reset entry
			value.reset();
			return false;
		}

		// allow logging
		if (value.getLogCount() < maxLogCount) {
			value.incrementLogCount();
			return false;
		}

		// at this point we've logged enough
		value.incrementHitCount();

		return true;
	}

	private void addEntry(ThrottlingMgrEntry entry) {
		synchronized (buffer) {
			// Trimming runs only once the size exceeds maxLogBufferSize. It drops staleEntryCount
			// entries from the front of the list, where add puts the oldest.
			if (buffer.size() > maxLogBufferSize) {
				for (int i = 0; i < staleEntryCount; i++) {
					buffer.remove(i);
				}
			}
			buffer.add(entry);
		}
	}

	/**
	 * @param obj
	 *            message
	 * @return true if the message is currently being suppressed
	 */
	public synchronized boolean needSuppressed(String obj) {
		
		if (!m_logBufferEnabled)
			return false;
		
		// A null message is never suppressed and is never tracked.
		if (obj == null) {
			return false;
		}

		// Keyed by hashCode alone, so different messages with equal hashes share one counter.
		ThrottlingMgrEntryForMsg entry = new ThrottlingMgrEntryForMsg(obj.hashCode());
		int index = hashBuffer.indexOf(entry);
		ThrottlingMgrEntryForMsg value = null;
		if (index >= 0) {
			value = hashBuffer.get(index);
		}

		// no entry
		if (value == null) {
			addHashEntry(entry);
			return false;
		}

		// found entry
		if (value.getHitCount() >= maxHitPerEntry
				|| System.currentTimeMillis() - value.getlastUpdateTime() >= logEntryTimeout) {
			// reset entry
			value.reset();
			return false;
		}

		// allow logging 
		if (value.getLogCount() < maxLogCount) {
			value.incrementLogCount();
			return false;
		}

		// at this point we've logged enough
		value.incrementHitCount();

		return true;
	}

	private void addHashEntry(ThrottlingMgrEntryForMsg entry) {
		synchronized (hashBuffer) {
			if (hashBuffer.size() > maxLogBufferSize) {
				for (int i = 0; i < staleEntryCount; i++) {
					hashBuffer.remove(i);
				}
			}
			hashBuffer.add(entry);
		}
	}

	/**
	 * Create SourceName from the ThrottlingManagerEntry. If an exception is passed,
	 * the function will go through the following logic for generation name of source:
	 * <ul>
	 * <li>If the exception implements CalEventNameInterface and supplies an event name,
	 * use that name.</li>
	 * <li>Otherwise pick the first eBay method on the stack trace (excluding constructors)
	 * and append the simple class name of the exception.</li>
	 * <li>If no such method is found, use the entry's class and method name with the
	 * simple class name of the exception.</li>
	 * </ul>
	 * 
	 * @param entry throttling entry of the logged message or exception
	 * @return an automatic Cal eventName that can be used
	 */
	public String createSourceName(ThrottlingMgrEntry entry) {

		if (entry.className == null || entry.methodName == null) {
			// Names taken from createThrottlingMgrEntry are never null. This fallback covers
			// entries built elsewhere.
			return "Logger.log";
		}

		Throwable ex = entry.throwable;
		if (ex == null)
			return entry.className + "." + entry.methodName;

		// use eventName if supplied.
		if (ex instanceof CalEventNameInterface) {
			CalEventNameInterface CalAwareEvent = (CalEventNameInterface) ex;
			if (CalAwareEvent.getCalEventName() != null)
				return CalAwareEvent.getCalEventName();
		}

		// Default to use the throwable class name...
		String xClass = entry.throwableClass.getName().substring(entry.throwableClass.getName().lastIndexOf('.') + 1);
		try {
			String stackTrace = StringUtils.getStackTrace(entry.throwable);
			StringTokenizer lines = new StringTokenizer(stackTrace, "\n\r");
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				if (line.indexOf("at com.ebay.") == -1)
					continue;
				String checkString = line.substring(0, line.indexOf("at com.ebay."));
				String regEx = "\\p{javaWhitespace}*";
				// Only frame lines, with nothing but whitespace before "at com.ebay.", qualify.
				// Constructors are skipped as well.
				if (!checkString.matches(regEx))
					continue;
				if (line.indexOf(".<init>") != -1)
					continue;
				String classDotMethod = line.substring(line.indexOf("at ") + 3, line.indexOf('('));
				// For example, "at com.ebay.a.B.run(B.java:10)" gives
				// "com.ebay.a.B.run_IOException".
				return classDotMethod + "_" + xClass;
			}
		} catch (Exception e) {
			// ignore error
		}

		return entry.className + "." + entry.methodName + "_" + xClass;
	}

	public boolean isLogBufferEnabled() {
		return m_logBufferEnabled;
	}

	public void setLogBufferEnabled(boolean logBufferEnabled) {
		// When disabled, every needSuppressed returns false and nothing new is tracked.
		m_logBufferEnabled = logBufferEnabled;
	}

}
