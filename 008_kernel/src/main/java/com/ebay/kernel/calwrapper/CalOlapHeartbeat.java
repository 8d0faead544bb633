package com.ebay.kernel.calwrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Provides a collection of dimensions and (name, value) pairs that are sent to CAL as heartbeats.
 */

public final class CalOlapHeartbeat {
	/**
	 * Construct a heartbeat with the given type and name. The status will be 0.
	 */
	public static CalOlapHeartbeat createInstance(String type, String name) {
		// The default status is "0".
		return createInstance(type, name, "0"); //$NON-NLS-1$
	}

	/**
	 * Construct a heartbeat with the given type, name and status.
	 */
	public static CalOlapHeartbeat createInstance(String type, String name, String status) {
		return new CalOlapHeartbeat(type, name, status);
	}
	
	private CalOlapHeartbeat(String type, String name, String status) {
		m_type = type;
		m_name = name;
		m_status = status;
		// Multiline is the default, and it can only be changed before the first dimension or value
		// is added.
		m_multiline = true; // use this as the default
	}
	
	/**
	 * Each value will be sent in a separate message.
	 */
	public void switchToMultiline() {
		setMultiline(true);
	}
	
	/**
	 * Values will be combined into a single message per heartbeat; the message will have multiple
	 * name/value pairs.
	 */
	public void switchToSingleline() {
		setMultiline(false);
	}
	
	/**
	 * @param value specifies whether multiline mode is in effect or not
	 */
	private void setMultiline(boolean value) {
		// The mode is fixed once any data exists, because addValue already formatted the earlier
		// entries for the old mode.
		if (m_dimensions == null && m_values == null) {
			m_multiline = value;
		} else {
			throw new IllegalStateException("Cannot change mode after any parameters have been added to OLAP Heartbeat"); //$NON-NLS-1$
		}
	}
	
	public void addDimension(String name, String value) {
		if (m_dimensions == null) {
			m_dimensions = new StringBuffer();
		} else {
			// Dimensions are joined as "a=1&b=2". Names and values are appended as given, without
			// encoding.
			m_dimensions.append('&');
		}

		m_dimensions.append(name);
		m_dimensions.append('=');
		m_dimensions.append(value);
	}

	public void addValue(String name, String value) {
		if (m_values == null) m_values = new ArrayList<String>();
		StringBuilder buf = new StringBuilder(64);
		// Multiline entries become "statName=x&statValue=5"; single-line entries become "x=5" and
		// are joined with '&' on completion.
		if (m_multiline) {
			buf.append("statName="); //$NON-NLS-1$
			buf.append(name);
			buf.append("&statValue="); //$NON-NLS-1$
			buf.append(value);
		} else {
			buf.append(name);
			buf.append('=');
			buf.append(value);
		}
		m_values.add(buf.toString());
	}

	public void addValue(String name, long value) {
		addValue(name, Long.toString(value));
	}

	public void addValue(String name, double value) {
		addValue(name, Double.toString(value));
	}

	public void addValue(String name, double value, DecimalFormat df) {
		// With no format, the value uses String.valueOf, e.g. 0.1 stays "0.1".
		String valueStr = (df == null) ? String.valueOf(value) : df.format(value);
		addValue(name, valueStr);
	}

	public void completed() {
		// A second call throws, so each heartbeat is sent only once.
		if (m_completed) {
			throw new IllegalStateException("OLAP Heartbeat is already completed"); //$NON-NLS-1$
		} else {
			m_completed = true; // mark as done
		}

		String dimensions = null;
		if (m_dimensions != null) {
			dimensions = m_dimensions.toString();
		}
		
		if ((m_values != null) && (!m_values.isEmpty())) {
			// In multiline mode, one CalHeartbeat is sent per value and each repeats the full
			// dimension string.
			if (m_multiline) {
				// send each value separately, but include all dimensions with each
				for (int i = 0; i < m_values.size(); ++i) {
					String valueStr = m_values.get(i);
					sendOne(dimensions, valueStr);
				}
			} else {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < m_values.size(); ++i) {
					String valueStr = m_values.get(i);
					if (sb.length() != 0) sb.append('&');
					sb.append(valueStr);
				}
				String valueStr = sb.toString();
				sendOne(dimensions, valueStr);
			}
		} else {
			// dimensions were only specified - go with that
			sendOne(dimensions, null);
		}
	}
	
	private void sendOne(String dimensions, String valueStr) {
		CalHeartbeat h = CalHeartbeatFactory.create(m_type);
		h.setName(m_name);
		h.setStatus(m_status);

		// Empty strings are skipped so that no blank data segment is added.
		if (dimensions != null && dimensions.length() != 0) h.addData(dimensions);
		if (valueStr != null && valueStr.length() != 0) h.addData(valueStr);
		h.completed();
	}
	
	private String m_type;
	private String m_name;
	private String m_status;
	private boolean m_multiline;
	private boolean m_completed;
	private StringBuffer m_dimensions;
	private ArrayList<String> m_values;
}
