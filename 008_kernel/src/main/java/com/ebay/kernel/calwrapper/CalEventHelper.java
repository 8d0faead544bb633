package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.CalTimeOfDay;
import com.ebay.kernel.util.StackTrace;

import java.sql.SQLException;

/**
 * The <code>CalEventHelper</code> is a helper class to make it simple to use the CalEvent
 * methods.
 */
public class CalEventHelper {

	/**
	 * prevent construction
	 */
	private CalEventHelper() {
		// prevents construction
		super();
	}

	/**
	 * Immediately send a CalEvent of the indicated type. The event will only be sent if the
	 * CalService is loaded.
	 * 
	 * @param type
	 *            message type
	 * @param name
	 *            message name
	 * @param status
	 *            message status
	 * @param data
	 *            message data
	 */
	public static void sendImmediate(String type, String name, String status, String data) {
		// Nothing is built or sent when the CAL service is not loaded, so this call costs only the
		// isLoaded check in that state.
		if (CalServiceFactory.isLoaded()) sendImmediateImpl(type, name, status, data);
	}

	/**
	 * Write a CalEvent of type Warning to the currently active CalTransaction with a full dump of
	 * the stack trace of the SQLException or other Throwable.
	 * 
	 * @param name
	 *            CalEvent message name
	 * @param t
	 *            Warning <code>Throwable</code>
	 * @param msg
	 *            optional additional message
	 */
	public static void writeWarning(String name, Throwable t, String msg) {
		// Delegates with fullStackTrace set to true, so the "st" data entry is always attached
		// when t is not null.
		writeLog("Warning", name, msg, t, true);
	}

	/**
	 * Write a CalEvent of type Warning to the currently active CalTransaction using a full dump of
	 * the stack trace of the SQLException or other Throwable.
	 * 
	 * @param name
	 *            CalEvent message name
	 * @param t
	 *            Warning <code>Throwable</code>
	 */
	public static void writeWarning(String name, Throwable t) {
		writeLog("Warning", name, null, t, true);
	}

	/**
	 * Write a CalEvent of type Warning to the currently active CalTransaction, optionally with a
	 * dump of the stack trace of the SQLException or other Throwable.
	 * 
	 * @param name
	 *            CalEvent message name
	 * @param t
	 *            Warning <code>Throwable</code>
	 * @param fullStackTrace
	 *            If true, dump the full stack trace of the exception
	 * @param msg
	 *            optional additional message
	 */
	public static void writeWarning(String name, Throwable t, boolean fullStackTrace, String msg) {
		writeLog("Warning", name, msg, t, fullStackTrace);
	}

	/**
	 * Write a CalEvent of type Exception to the currently active CalTransaction using a full dump
	 * of the stack trace of the SQLException or other Throwable.
	 * 
	 * @param name
	 *            CalEvent message name
	 * @param t
	 *            Throwable exception
	 * @param msg
	 *            message
	 */
	public static void writeException(String name, Throwable t, String msg) {
		writeLog("Exception", name, msg, t, true);
	}

	/**
	 * Write a CalEvent of type Exception to the currently active CalTransaction with a dump of the
	 * stack trace of the SQLException or other Throwable.
	 * 
	 * @param name
	 *            CalEvent message name
	 * @param t
	 *            Throwable exception
	 * @param partialDumpStack
	 *            If true, dump partial stack trace of the exception
	 */
	public static void writeException(String name, Throwable t, boolean partialDumpStack) {
		// The only caller that reaches the partial-stack path; the public writeLog overloads
		// always pass false for truncation.
		writeLogImpl("Exception", name, null, t, true, null, partialDumpStack);
	}
	
    /**
     * Write a CalEvent of type Exception to the currently active CalTransaction, optionally with a
     * dump of the stack trace of the SQLException or other Throwable.
     * 
     * @param name
     *            CalEvent message name
     * @param t
     *            Throwable exception
     * @param fullStackTrace
     *            If true, dump the full stack trace of the exception
     * @param msg
     *            optional additional message
     */
	public static void writeException(String name, Throwable t, boolean fullStackTrace, String msg) {
		writeLog("Exception", name, msg, t, fullStackTrace);
	}

	/**
	 * Write a CalEvent of type Exception to the currently active CalTransaction using a full dump
	 * of the stack trace of the SQLException or other Throwable.
	 * 
	 * @param name
	 *            CalEvent message name
	 * @param t
	 *            Throwable exception
	 */
	public static void writeException(String name, Throwable t) {
		writeLog("Exception", name, null, t, true);
	}

	/**
	 * Write a CalEvent of the indicated type to the currently active CalTransaction using the
	 * message name, message and message status
	 * 
	 * @param type
	 *            event type
	 * @param name
	 *            CalEvent message name
	 * @param msg
	 *            optional additional message
	 * @param status
	 *            event status
	 */
	public static void writeLog(String type, String name, String msg, String status) {
		// Passing a null Throwable makes the status string take effect, because writeLogImpl uses
		// statusString only when t is null.
		writeLog(type, name, msg, null, true, status);
	}

	/**
	 * Write a CalEvent of the indicated type to the currently active CalTransaction using the
	 * message name, message and message status
	 * 
	 * @param type
	 *            event type
	 * @param name
	 *            event message name
	 * @param msg
	 *            event message
	 * @param t
	 *            throwable exception
	 * @param statusString
	 *            status string
	 */
	public static void writeLog(String type, String name, String msg, Throwable t, String statusString) {
		// When t is not null, statusString is ignored and the status comes from the Throwable.
		writeLog(type, name, msg, t, true, statusString);
	}

	/**
	 * Write a CalEvent of the indicated type to the currently active CalTransaction using the
	 * message name, message, Throwable details (if available)
	 * 
	 * @param type
	 *            event type
	 * @param name
	 *            event message name
	 * @param msg
	 *            event message
	 * @param t
	 *            throwable exception
	 * @param fullStackTrace
	 *            If true, dump full stack trace of Throwable
	 */
	public static void writeLog(String type, String name, String msg, Throwable t, boolean fullStackTrace) {
		writeLog(type, name, msg, t, fullStackTrace, null);
	}

	/**
	 * Write a CalEvent of the indicated type to the currently active CalTransaction using the
	 * message name, message and message status
	 * 
	 * @param type
	 *            event type
	 * @param name
	 *            CalEvent message name
	 * @param msg
	 *            optional additional message
	 * @param t
	 *            Throwable exception
	 * @param fullStackTrace
	 *            If true, dump full stack trace of Throwable
	 * @param statusString
	 *            Status string to use if no Throwable is supplied, otherwise ignored
	 */
	public static void writeLog(String type, String name, String msg, Throwable t, boolean fullStackTrace,
			String statusString) {
		// Every public writeLog and writeWarning path funnels through this guard, so no
		// CalEventImpl is created while the CAL service is unloaded.
		if (CalServiceFactory.isLoaded()) writeLogImpl(type, name, msg, t, fullStackTrace, statusString);
	}

	/**
	 * Implementation of writeLog
	 * 
	 * @param type
	 *            event type
	 * @param name
	 *            CalEvent message name
	 * @param msg
	 *            optional additional message
	 * @param t
	 *            Throwable exception
	 * @param fullStackTrace
	 *            If true, dump full stack trace of Throwable
	 * @param statusString
	 *            Status string to use if no Throwable is supplied, otherwise ignored
	 */
	private static void writeLogImpl(String type, String name, String msg, Throwable t, boolean fullStackTrace,
			String statusString) {
		writeLogImpl(type, name, msg, t, fullStackTrace, statusString, false);
	}

	/**
	 * Implementation of writeLog
	 * 
	 * @param type
	 *            event type
	 * @param name
	 *            CalEvent message name
	 * @param msg
	 *            optional additional message
	 * @param t
	 *            Throwable exception
	 * @param dumpStack
	 *            If true, dump stack trace of Throwable
	 * @param statusString
	 *            Status string to use if no Throwable is supplied, otherwise ignored
	 * @param partialStack
	 *            If true, truncate the stack trace if length exceeds 1000 characters.
	 */
	private static void writeLogImpl(String type, String name, String msg, Throwable t, boolean dumpStack, String statusString, boolean partialStack) {
		// SQLExceptions go to a separate path that records the vendor error code and message and
		// never truncates the stack.
		if (t != null && t instanceof SQLException) {
			writeLogImpl(type, name, msg, (SQLException) t, dumpStack);
		} else {
			// The event must be completed even if a setter throws, hence the try/finally that
			// always calls completed().
			CalEventImpl event = new CalEventImpl(type);
			try {
				if (name != null) event.setName(name);
				// A supplied status string wins only when there is no Throwable; with a Throwable,
				// the status is derived from it.
				if (t == null && statusString != null) {
					event.setStatus(statusString);
				} else {
					// Reached also when both t and statusString are null, so setStatus receives a
					// null Throwable.
					event.setStatus(t);
					if (t != null && dumpStack) {
						String stackTrace = StackTrace.getStackTrace(t);
						if (partialStack && stackTrace != null) {
							int traceLen = stackTrace.length();
							// Traces of 1000 characters or fewer are kept whole; longer ones keep
							// only the first quarter, e.g. 4000 characters become 1000.
							if (traceLen > 1000) {
								stackTrace = stackTrace.substring(0, traceLen/4);
							}
						}
						event.addData("st", (CharSequence) stackTrace);
					}
				}
				if (msg != null) event.addData("msg", (CharSequence) msg);
			} finally {
				event.completed();
			}
		}
	}

	/**
	 * Implementation of writeLog - writes an event from an SQLException
	 * 
	 * @param type
	 *            message type
	 * @param name
	 *            message name
	 * @param msg
	 *            optional additional message
	 * @param e
	 *            The <code>SQLException</code>
	 * @param dumpStack
	 *            whether or not to include a full stack trace in data.
	 */
	private static void writeLogImpl(String type, String name, String msg, SQLException e, boolean dumpStack) {
		// As above, completed() in the finally block always writes the event, even on a partial
		// failure.
		CalEventImpl event = new CalEventImpl(type);
		try {
			if (name != null) event.setName(name);

			// Both strings start empty, so a null exception leaves the status without a code
			// suffix and skips the message entry.
			String sqlErrorCode = "";
			String sqlExMsg = "";
			if (e != null) {
				// String concatenation turns the int code into text, e.g. error code 1017 becomes
				// "1017".
				sqlErrorCode += e.getErrorCode();
				sqlExMsg += e.getMessage();
			}

			String throwName = CalActivityImpl.getThrowableName(e);
			// The status is the throwable name with the numeric error code appended directly, with
			// no separator.
			throwName += sqlErrorCode;
			event.setStatus(throwName);
			if (msg != null) event.addData("msg", (CharSequence) msg);
			// Checking for emptiness is needed because a null message concatenates to "null", so
			// an exception with no message still adds data.
			if (sqlExMsg.length() > 0) {

				// Only a single trailing newline is removed; any other whitespace is left in
				// place.
				if (sqlExMsg.endsWith("\n")) {
					sqlExMsg = sqlExMsg.substring(0, sqlExMsg.length() - 1);
				}
				event.addData("SQLExceptionMsg", (CharSequence) sqlExMsg);

			}
			if (e != null && dumpStack) {
				String buf = StackTrace.getStackTrace(e);
				event.addData("st", (CharSequence) buf);
			}
		} finally {
			event.completed();
		}
	}
	
	/**
	 * Immediately send a CalEvent of the indicated type.
	 * 
	 * @param type
	 *            message type
	 * @param name
	 *            message name
	 * @param status
	 *            message status
	 * @param data
	 *            message data
	 */
	private static void sendImmediateImpl(String type, String name, String status, String data) {
		// "E" marks the activity class as an event, matching the class string used by
		// CalEventImpl.
		CalActivityImpl.privSendImmediate("E", new CalTimeOfDay(), type, name, status,
				data);
	}

}
