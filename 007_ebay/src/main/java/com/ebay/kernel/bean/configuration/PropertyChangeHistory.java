package com.ebay.kernel.bean.configuration;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;

import java.io.Serializable;
import java.util.Date;

/**
 * Record of one change of a configuration property: which category and property, the old and new
 * values, who made it, when it started and ended, and whether it was applied. Completed records
 * are kept by {@link ConfigChangeHistory}.
 */
public class PropertyChangeHistory implements Serializable {

	private static final long serialVersionUID = -1787393611225547395L;

	/**
	 * CAL event type of the start of a change.
	 */
	public static final String CAL_EVENT_TYPE = "ConfigChange";

	/**
	 * The states of a change.
	 */
	public static final String STATUS_CREATED = "Created";
	public static final String STATUS_STARTED = "Started";
	public static final String STATUS_SUCCEEDED = "Succeeded";
	public static final String STATUS_FAILED = "Failed";

	private final String m_categoryId;
	private final String m_propertyName;
	private final String m_oldValue;
	private final String m_newValue;
	private final String m_responsibleParty;
	/**
	 * Volatile, so that updates from one thread are seen by readers on others without a lock.
	 */
	private volatile String m_status = STATUS_CREATED;
	private volatile String m_message;
	private volatile long m_startTime;
	private volatile long m_endTime;

	/**
	 * @param categoryId the configuration category id
	 * @param propertyName the property (attribute) name
	 * @param oldValue the value before the change
	 * @param newValue the requested value
	 * @param responsibleParty who asked for the change; null when unknown
	 */
	public PropertyChangeHistory(String categoryId, String propertyName, Object oldValue,
			Object newValue, String responsibleParty) {
		m_categoryId = categoryId;
		m_propertyName = propertyName;
		// Values are kept as strings so that the record holds them as they were when it was made;
		// null stays null rather than becoming "null".
		m_oldValue = oldValue == null ? null : String.valueOf(oldValue);
		m_newValue = newValue == null ? null : String.valueOf(newValue);
		m_responsibleParty = responsibleParty;
	}

	/**
	 * Marks the start of the change and writes a CAL event of type {@value #CAL_EVENT_TYPE} named
	 * after the category, with the property, old and new values.
	 */
	public void updateStart() {
		updateStartNoCAL();
		// The event is completed at once; ending the change writes no CAL event.
		CalEvent event = CalEventFactory.create(CAL_EVENT_TYPE);
		event.setName(m_categoryId);
		event.setStatus("0");
		event.addData(describe());
		event.completed();
	}

	/**
	 * Marks the start of the change without writing to CAL (the caller writes its own event).
	 */
	public void updateStartNoCAL() {
		m_startTime = System.currentTimeMillis();
		m_status = STATUS_STARTED;
	}

	/**
	 * Marks the change as applied.
	 */
	public void updateSuccess() {
		updateSuccess(null);
	}

	/**
	 * Marks the change as applied.
	 *
	 * @param message a note about the change
	 */
	public void updateSuccess(String message) {
		end(STATUS_SUCCEEDED, message);
	}

	/**
	 * Marks the change as not applied.
	 *
	 * @param reason why it failed
	 */
	public void updateFailed(String reason) {
		end(STATUS_FAILED, reason);
	}

	private void end(String status, String message) {
		// A change that ends without a start gets a start time equal to its end, so its duration
		// reads as about zero rather than since the epoch.
		if (m_startTime == 0) {
			m_startTime = System.currentTimeMillis();
		}
		m_endTime = System.currentTimeMillis();
		m_message = message;
		m_status = status;
	}

	public String getCategoryId() {
		return m_categoryId;
	}

	public String getPropertyName() {
		return m_propertyName;
	}

	public String getOldValue() {
		return m_oldValue;
	}

	public String getNewValue() {
		return m_newValue;
	}

	public String getResponsibleParty() {
		return m_responsibleParty;
	}

	/**
	 * @return one of the STATUS_ constants
	 */
	public String getStatus() {
		return m_status;
	}

	/**
	 * @return true once the change is marked as applied
	 */
	public boolean isSucceeded() {
		return STATUS_SUCCEEDED.equals(m_status);
	}

	public String getMessage() {
		return m_message;
	}

	public Date getStartTime() {
		// Zero means not set, so before updateStart the start time is null.
		return m_startTime == 0 ? null : new Date(m_startTime);
	}

	public Date getEndTime() {
		return m_endTime == 0 ? null : new Date(m_endTime);
	}

	private String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("Property=").append(m_propertyName);
		// Null values show as empty, for example "Property=x&OldValue=&NewValue=5".
		sb.append("&OldValue=").append(m_oldValue == null ? "" : m_oldValue);
		sb.append("&NewValue=").append(m_newValue == null ? "" : m_newValue);
		// The party is left out entirely when it is unknown.
		if (m_responsibleParty != null) {
			sb.append("&ResponsibleParty=").append(m_responsibleParty);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "PropertyChangeHistory {category=" + m_categoryId + ", " + describe() + ", status="
			+ m_status + (m_message == null ? "" : ", message=" + m_message) + "}";
	}
}
