package com.ebay.kernel.bean.configuration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the most recent configuration changes (the last {@value #MAX_ENTRIES}), oldest first.
 */
public final class ConfigChangeHistory {

	/**
	 * How many changes are kept; older ones are dropped.
	 */
	public static final int MAX_ENTRIES = 500;

	/**
	 * One history for the whole class loader, created eagerly when the class loads.
	 */
	private static final ConfigChangeHistory s_instance = new ConfigChangeHistory();

	private final LinkedList<PropertyChangeHistory> m_entries = new LinkedList<PropertyChangeHistory>();

	private ConfigChangeHistory() {
	}

	public static ConfigChangeHistory getInstance() {
		return s_instance;
	}

	/**
	 * Records a change. Null is ignored.
	 *
	 * @param history the change
	 */
	public void addChangeHistory(PropertyChangeHistory history) {
		if (history == null) {
			return;
		}
		// Adding and trimming happen under one lock, so a reader never sees more than MAX_ENTRIES
		// entries or a half-trimmed list.
		synchronized (m_entries) {
			m_entries.addLast(history);
			while (m_entries.size() > MAX_ENTRIES) {
				m_entries.removeFirst();
			}
		}
	}

	/**
	 * @return a copy of the recorded changes, oldest first
	 */
	public List<PropertyChangeHistory> getChangeHistory() {
		synchronized (m_entries) {
			// The copy lets callers iterate without holding the lock while writers keep adding.
			return new ArrayList<PropertyChangeHistory>(m_entries);
		}
	}
}
