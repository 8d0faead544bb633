/*
 * Exception naming a class judged invalid, wrapping the exception that caused it. The toString
 * output has the form "invalid class <name>:  '<text>'".
 */
package com.ebay.kernel.initialization;

import com.ebay.kernel.util.UnsynchronizedStringBuffer;

public class InvalidClassException extends Exception {

	private static final long serialVersionUID = 3117043500613115020L;
	private final Exception m_cause;
	private final String m_classname;

	public InvalidClassException(Exception cause, String classname) {
		super("invalid class: " + classname);
		this.m_cause = cause;
		this.m_classname = classname;
	}

	/**
	 * Method getCause2.
	 * 
	 * @return Exception
	 */
	public Exception getCause2() {
		// The wrapped exception is kept in its own field rather than passed to super, so the
		// inherited getCause() does not return it.
		return this.m_cause;
	}

	/**
	 * Method toString.
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		UnsynchronizedStringBuffer buf = new UnsynchronizedStringBuffer(100);
		buf.append("invalid class ");
		buf.append(this.m_classname);
		buf.append(":  '");
		// A cause with no message shows its class name instead, e.g. invalid class Foo:
		// 'java.lang.IllegalStateException'.
		if (this.m_cause.getMessage() == null) {
			buf.append(this.m_cause.getClass().getName());
		} else {
			buf.append(this.m_cause.getMessage());
		}
		buf.append("'");
		return buf.toString();
	}
}
