package com.ebay.kernel.initialization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Initialization context for modules initialized on several threads. Work that
 * a module hands to other threads reports its failures here with
 * {@link #addWorkException(String, Throwable)}; the processor checks them once
 * all modules are initialized and fails the initialization if there are any.
 */
public class ParallelInitializationContext extends BaseInitializationContext {

	/**
	 * Guarded by its own monitor, since module threads record failures concurrently.
	 */
	private final List<WorkExceptionInfo> m_workExceptions = new ArrayList<WorkExceptionInfo>();

	public ParallelInitializationContext() {
	}

	/**
	 * Records the failure of a piece of initialization work.
	 *
	 * @param workTag names the work that failed
	 * @param exception the failure
	 */
	public void addWorkException(String workTag, Throwable exception) {
		// Several work threads may fail at the same time.
		synchronized (m_workExceptions) {
			m_workExceptions.add(new WorkExceptionInfo(workTag, exception));
		}
	}

	/**
	 * @return the failures recorded so far, in the order they were recorded
	 */
	public WorkExceptionIterator getWorkExceptions() {
		synchronized (m_workExceptions) {
			// Copied under the lock: the iterator sees the failures recorded up to now, and later
			// additions cannot disturb the iteration.
			return new WorkExceptionIterator(new ArrayList<WorkExceptionInfo>(m_workExceptions));
		}
	}

	/**
	 * One recorded failure.
	 */
	public static class WorkExceptionInfo {

		private final String m_workTag;
		private final Throwable m_exception;

		WorkExceptionInfo(String workTag, Throwable exception) {
			m_workTag = workTag;
			m_exception = exception;
		}

		public String getWorkTag() {
			return m_workTag;
		}

		public Throwable getException() {
			return m_exception;
		}
	}

	/**
	 * Iterates over a snapshot of the recorded failures.
	 */
	public static class WorkExceptionIterator {

		/**
		 * Only hasNext and next are exposed, so callers cannot remove entries from the snapshot.
		 */
		private final Iterator<WorkExceptionInfo> m_iterator;

		WorkExceptionIterator(List<WorkExceptionInfo> list) {
			m_iterator = list.iterator();
		}

		public boolean hasNext() {
			return m_iterator.hasNext();
		}

		public WorkExceptionInfo next() {
			return m_iterator.next();
		}
	}
}
