package com.ebay.kernel.initialization;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the initializables that modules register. A subclass supplies
 * {@link #initialize(InitializationContext)} and
 * {@link #shutdown(InitializationContext)}; this class runs them at most once
 * per start, keeps the state, and records how long each initialization took in
 * {@link InitializationStatus} (a property map with the keys
 * {@link #CLASS_NAME} and {@link #INIT_TIME}).
 */
public abstract class BaseInitializable implements Initializable {

	/** Key of the initializable's class name in the recorded property map. */
	static final String CLASS_NAME = "ClassName";

	/** Key of the initialization time, in ms, in the recorded property map. */
	static final String INIT_TIME = "InitTime";

	/**
	 * Guarded by this through the synchronized methods.
	 */
	private InitializationState m_state = InitializationState.PRISTINE;

	private final Map<CharacteristicEnum, Object> m_characteristicInfo =
		new HashMap<CharacteristicEnum, Object>(2);

	protected BaseInitializable() {
	}

	/**
	 * Does the initialization work.
	 *
	 * @param context the initialization context
	 */
	protected abstract void initialize(InitializationContext context);

	/**
	 * Undoes the initialization work.
	 *
	 * @param context the initialization context
	 */
	protected abstract void shutdown(InitializationContext context);

	/**
	 * Runs {@link #initialize(InitializationContext)} unless it already ran
	 * successfully, since an initializable may be registered by several
	 * modules. A failure leaves the state INITAILIZED_FAILED and is passed on;
	 * a later call tries again.
	 *
	 * @see Initializable#doInitialize(InitializationContext)
	 */
	public final synchronized void doInitialize(InitializationContext context) {
		// Only success short-circuits; after a failure the next call runs initialize again.
		if (m_state == InitializationState.INITAILIZED) {
			return;
		}
		long start = System.currentTimeMillis();
		try {
			initialize(context);
			m_state = InitializationState.INITAILIZED;
		} finally {
			if (m_state != InitializationState.INITAILIZED) {
				m_state = InitializationState.INITAILIZED_FAILED;
			}
		}
		// Reached only when initialize succeeded, because a failure leaves through the finally
		// block. Failed attempts are never recorded.
		long time = System.currentTimeMillis() - start;
		Map<String, Object> prop = new HashMap<String, Object>(2);
		prop.put(CLASS_NAME, getClass().getName());
		prop.put(INIT_TIME, Long.valueOf(time));
		InitializationStatus status = InitializationStatus.getInstance();
		// Initializables of a parallel initialization record from several threads.
		synchronized (status) {
			status.addProperty(prop);
		}
	}

	/**
	 * Runs {@link #shutdown(InitializationContext)} if the initialization ran
	 * successfully; otherwise there is nothing to undo.
	 *
	 * @see Initializable#doShutdown(InitializationContext)
	 */
	public final synchronized void doShutdown(InitializationContext context) {
		// Covers PRISTINE, a failed initialization and an earlier shutdown, so a second doShutdown
		// does nothing.
		if (m_state != InitializationState.INITAILIZED) {
			return;
		}
		try {
			shutdown(context);
			m_state = InitializationState.SHUTDOWN;
		} finally {
			if (m_state != InitializationState.SHUTDOWN) {
				m_state = InitializationState.SHUTDOWN_FAILED;
			}
		}
	}

	/**
	 * @see Initializable#getState()
	 */
	public synchronized InitializationState getState() {
		return m_state;
	}

	/**
	 * Carries no characteristic; a subclass that does overrides this.
	 *
	 * @see Initializable#hasCharacteristic(CharacteristicEnum)
	 */
	public boolean hasCharacteristic(CharacteristicEnum characteristic) {
		return false;
	}

	/**
	 * @see Initializable#getCharacteristicInfo(CharacteristicEnum)
	 */
	public Object getCharacteristicInfo(CharacteristicEnum characteristic) {
		// This uses a separate lock from this, so lookups do not wait for a running doInitialize.
		synchronized (m_characteristicInfo) {
			return m_characteristicInfo.get(characteristic);
		}
	}

	/**
	 * @see Initializable#setCharacteristicInfo(CharacteristicEnum, Object)
	 */
	public void setCharacteristicInfo(CharacteristicEnum characteristic, Object info) {
		synchronized (m_characteristicInfo) {
			// A null info removes the entry, so an unset and a cleared characteristic both read as
			// null.
			if (info == null) {
				m_characteristicInfo.remove(characteristic);
			} else {
				m_characteristicInfo.put(characteristic, info);
			}
		}
	}

	/**
	 * Not notified by default.
	 *
	 * @see Initializable#isNotifyUponInitDone()
	 */
	public boolean isNotifyUponInitDone() {
		return false;
	}

	/**
	 * Does nothing by default.
	 *
	 * @see Initializable#notifyInitDone()
	 */
	public void notifyInitDone() {
	}

	/**
	 * Orders the property maps recorded in {@link InitializationStatus} by
	 * their {@link BaseInitializable#INIT_TIME}, slowest first. Maps with equal
	 * times compare as equal.
	 */
	public static class InitTimeDescComparator implements Comparator<Map> {

		public int compare(Map map1, Map map2) {
			long time1 = getInitTime(map1);
			long time2 = getInitTime(map2);
			// Comparing instead of subtracting avoids overflow when the longs are narrowed to int.
			// For example, 120 against 40 gives -1, so the map with 120 comes first.
			return time1 > time2 ? -1 : (time1 == time2 ? 0 : 1);
		}

		private static long getInitTime(Map map) {
			Object time = map.get(INIT_TIME);
			if (time == null) {
				// A missing or unreadable time counts as -1, which sorts after every real time of
				// 0 or more.
				return -1;
			}
			if (time instanceof Number) {
				return ((Number)time).longValue();
			}
			try {
				// Times stored as text are accepted, with surrounding spaces trimmed, e.g. " 250
				// ".
				return Long.parseLong(time.toString().trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}
}
