package com.ebay.kernel.initialization;

/**
 * Encapsulates problems loading class.
 */
public class InvalidClassException extends Exception {

	private static final long serialVersionUID = 3117043500613115020L;

	/**
	 * Wrapped exception.
	 */
	private final Exception m_cause;

	/**
	 * Fully qualified classname.
	 */
	private final String m_classname;  

	/**
	 * Creates an instance.
	 *
	 * @param cause the original problem.
	 * @param classname the class being loaded.
	 */
	public InvalidClassException(Exception cause, String classname) {

		super("invalid class: " + classname);
		m_cause = cause;
		m_classname = classname;
	}
    
	/**
	 * @return the original exception.
	 */
	public Exception getCause2() { return m_cause; }

	/**
	 * @return message.
	 */
	public String toString() { 

		StringBuilder buf = new StringBuilder(100);

		buf.append("invalid class ");
		buf.append(m_classname);
		buf.append(":  '");
		// Exceptions without a message fall back to the cause's class name so the output is never
		// "null".
		if (m_cause.getMessage() == null) {
			buf.append(m_cause.getClass().getName());
		}
		else {
			buf.append(m_cause.getMessage());
		}
		buf.append("'");

		return buf.toString();
	}


}
