package com.ebay.kernel.bean.configuration;

import java.io.Serializable;

/**
 * Outcome of a property change on a config bean: whether the new value was taken, and if not,
 * why (for example the message of the veto that refused it).
 */
public class PropertyUpdateStatus implements Serializable {

	private static final long serialVersionUID = -2113508807930398412L;

	/**
	 * Shared outcome of every change that was taken.
	 */
	public static final PropertyUpdateStatus SUCCESS = new PropertyUpdateStatus(true, null);

	/**
	 * All fields are final, so one instance such as SUCCESS can be shared among callers and
	 * threads.
	 */
	private final boolean m_succeeded;
	private final String m_message;
	private final Throwable m_cause;

	/**
	 * @param succeeded whether the change was taken
	 * @param message why the change was refused, or null
	 */
	public PropertyUpdateStatus(boolean succeeded, String message) {
		this(succeeded, message, null);
	}

	/**
	 * @param succeeded whether the change was taken
	 * @param message why the change was refused, or null
	 * @param cause the exception that refused it (for example a PropertyVetoException), or null
	 */
	public PropertyUpdateStatus(boolean succeeded, String message, Throwable cause) {
		m_succeeded = succeeded;
		m_message = message;
		m_cause = cause;
	}

	/**
	 * @return true when the new value was taken
	 */
	public boolean isSucceeded() {
		return m_succeeded;
	}

	/**
	 * @return why the change was refused; null for a successful change
	 */
	public String getMessage() {
		return m_message;
	}

	/**
	 * @return the exception that refused the change, or null
	 */
	public Throwable getCause() {
		return m_cause;
	}

	@Override
	public String toString() {
		// The message is shown only for failures; a success that has a message prints without it.
		return m_succeeded ? "PropertyUpdateStatus {succeeded}"
			: "PropertyUpdateStatus {failed: " + m_message + "}";
	}
}
