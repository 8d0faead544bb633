package com.ebay.kernel.logger.rt;

import com.ebay.kernel.context.LoggingContext;
import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.exception.ErrorData;
import com.ebay.kernel.exception.GenericException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.util.RopeBuffer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * The EbayLogFormatter defines the print layout of the log information being
 * published.
 * <p>
 * This Formatter is configured by a java.util.logging.LogManager, using the
 * following properties:
 * <ul>
 * <li>"&lt;class name&gt;.formatter.layoutpattern" - the layout pattern. Default
 * is "%d %p - %m%n".
 * <li>".logContextInfo" or "&lt;class name&gt;.logContextInfo" - set to "true"
 * if context data should be included with logged messages. Default is
 * disabled (false).
 * </ul>
 * <p>
 * The layout pattern is parsed by a PatternParser into a chain of
 * PatternConverters, each of which appends its part of the LogRecord to a
 * RopeBuffer.
 * 
 * @see java.util.logging.LogRecord
 * @see java.util.logging.LogManager
 * 
 */

public class EbayLogFormatter extends Formatter {
	/**
	 * Read once when the class loads; every line break this formatter appends uses it, never a
	 * hard-coded "\n".
	 */
	private static String LINE_SEPARATOR = System.getProperty("line.separator");
	public static final String DEFAULT_CONVERSION_PATTERN = "%d %p - %m%n";

	private ThrottlingManager m_throttlingMgr = ThrottlingManager.getInstance();
	private String m_pattern;
	private PatternConverter m_head;
	private boolean m_logContextInfo = false;

	/**
	 * Construct this EbayLogFormatter and configure with default format.
	 * 
	 */
	public EbayLogFormatter() {
		this(DEFAULT_CONVERSION_PATTERN);
	}

	/**
	 * Construct this EbayLogFormatter with the specified format
	 */
	public EbayLogFormatter(String pattern) {
		m_pattern = pattern;
		// configure() may replace m_pattern from the layoutpattern property, so it has to run
		// before getPattern() can report anything.
		configure();
		m_head = createPatternParser(m_pattern).parse();
	}

	/**
	 * Format the given logging record.  If the record has a throwable, the
	 * exception will be appended:
	 * 
	 *		1. If it is being throttled, only a one-line summary is appended.
	 *		2. If it's a BaseException or BaseRuntimeException, the messages of its
	 *		error data stack and its getStackTraceX() are appended.
	 * 		3. Otherwise, the string will be a stack trace.
	 * 
	 * @return the formatted log record
	 */
	@Override
	public synchronized String format(LogRecord record) {
		RopeBuffer sb = new RopeBuffer();
		
		ThrottlingMgrEntry entry = null;
		Throwable th = record.getThrown();
		if (th != null) {
			// Built from the thrown exception's own stack trace, so its class and method are where
			// the exception was raised, not where it was logged.
			entry = m_throttlingMgr.createThrottlingMgrEntry(th);
		}

		// Trim the message.
		String message = record.getMessage();
		// A null message becomes "", and leading and trailing whitespace is always dropped.
		message = (message == null) ? "" : message.trim();
		Object[] params = record.getParameters();
		// Without parameters the text is kept as is, so braces and apostrophes in it are never
		// read as MessageFormat syntax.
		if (params != null && params.length > 0) {
			// Use MessageFormatter to format the message when there is parameters.
			message = MessageFormat.format(message, params);
		}
		// The record is changed only while the converters run. Every converter sees the trimmed
		// and formatted text, and any later handler given the same record sees the original.
		String rawMessage = record.getMessage();
		record.setMessage(message);  // it's important to set the formatted message BEFORE we start formatting...
		
		for ( PatternConverter c = m_head; c != null;  c = c.next) {
			c.format(sb, record);
		}
		record.setMessage(rawMessage);
		
		// needSuppressed(entry) adds, counts or resets the entry on each call. In DEFAULT context
		// mode that happens here and again on line 110, so one record is counted twice.
		addContextInfo(sb, message, entry);
		
		String exceptionStackTrace = null;
		if (th != null) {
			// A suppressed throwable adds only a one-line "[Class.method threw Type: message]"
			// summary instead of its stack.
			if (m_throttlingMgr.needSuppressed(entry)) {
				sb.append(LINE_SEPARATOR);
				sb.append("[");
				sb.append(entry.className);
				sb.append(".");
				sb.append(entry.methodName);
				sb.append(" threw ");
				sb.append(th.getClass().getName());
				sb.append(": ");
				sb.append(th.getMessage());
				sb.append("]");
				sb.append(LINE_SEPARATOR);
			} else {
				if (th instanceof BaseException || th instanceof BaseRuntimeException) {
					// Append the messages of the error data stack, followed by the
					// exception's own stack trace.
					GenericException ex = (GenericException) th;
					List errStack = ex.getErrorDataStack();
					Iterator iter = errStack.iterator();
					ErrorData errData = null;
					while (iter.hasNext()) {
						errData = (ErrorData) iter.next();
						if (errData != null) {
							sb.append(errData.getMessage());
							sb.append(LINE_SEPARATOR);
						}
					}
					sb.append(ex.getStackTraceX());
				} else {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					th.printStackTrace(pw);
					pw.close();
					exceptionStackTrace = sw.toString();
				}
			}
		}
		// Taken before a plain stack trace is added, so the CAL message keeps the error data and
		// getStackTraceX() text but not printStackTrace output.
		String calMessage = sb.toString();
		
		if (exceptionStackTrace != null) {
			sb.append(exceptionStackTrace);
		}
		
		String formattedMessage = sb.toString();

		if (m_useCalLoggerAdapter) {
			// Hand the last logged message (without a plain stack trace) to the
			// CalAdapter via a LoggingContext variable.
			LoggingContext.setLastLoggedMessage(calMessage);
			
			// If not already set, generate a sourceName for a message logged
			// with priority of ERROR or higher.
			if (record.getLevel().intValue() >= LogLevel.ERROR.getLevelValue() && record.getLevel() != Level.OFF) {
				if (LoggingContext.getSourceName() == null) {
					// entry is null only when nothing was thrown. The null argument makes the
					// entry come from the current call stack, past the kernel Logger.
					if (entry == null)
						entry = m_throttlingMgr.createThrottlingMgrEntry(th);
					String sourceName = m_throttlingMgr.createSourceName(entry);
					LoggingContext.setSourceName(sourceName);
				}
			}
		}
		return formattedMessage;
	}

	protected PatternParser createPatternParser(String pattern) {
		return new PatternParser(pattern);
	}

	private void configure() {
		LogManager manager = LogManager.getLogManager();
		String cname = getClass().getName();

		// configure pattern
		String formatPattern = LogManagerHelper.getStringProperty(manager, cname + ".formatter.layoutpattern", null);
		if (formatPattern != null)
			m_pattern = formatPattern;
		
		// should we log context info
		String contextInfo = LogManagerHelper.getStringProperty(manager, ".logContextInfo", null);
		contextInfo = LogManagerHelper.getStringProperty(manager, cname + ".logContextInfo", contextInfo);
		// A class-specific property overrides the global ".logContextInfo". Only "true", in any
		// case, turns it on, and any other value turns it off.
		m_logContextInfo = "true".equalsIgnoreCase(contextInfo);
	}

	public String getPattern() {
		return m_pattern;
	}

	public void setPattern(String pattern) {
		m_pattern = pattern;
		// The chain is rebuilt right away. Records formatted after this use the new layout.
		m_head = createPatternParser(pattern).parse();
	}

	private boolean m_useCalLoggerAdapter = false;

	/**
	 * This setting is used to communicate the following events to the CalAdapter
	 * - log message just logged
	 * - name of automatically generated Cal Event name
	 * 
	 * @return true if CalLoggerAdapter is to be notified about last logged message.
	 */
	public boolean isUseCalLoggerAdapter() {
		return m_useCalLoggerAdapter;
	}

	public void setUseCalLoggerAdapter(boolean calLoggerAdapter) {
		m_useCalLoggerAdapter = calLoggerAdapter;
	}

	private void addContextInfo(RopeBuffer sb, String message, ThrottlingMgrEntry entry) {

		// If contextInfo was not configured, don't take measurements for logging it.
		if (!m_logContextInfo)
			return;

		LoggingContext.ContextLoggingOption state = LoggingContext.getContextLoggingOption();
		// OFF always suppresses the context. Any state other than OFF or DEFAULT always adds it,
		// whatever the throttling says.
		if ( state == LoggingContext.ContextLoggingOption.OFF )
			return;

		// In DEFAULT state, skip the context if the throwable or the message
		// is being throttled.
		if (state == LoggingContext.ContextLoggingOption.DEFAULT) {
			if (entry != null && m_throttlingMgr.needSuppressed(entry)) 
				return;
			
			// Empty messages are not counted by text, so they cannot share one counter.
			if (message.length() > 0 && m_throttlingMgr.needSuppressed(message)) 
				return;
		}
		
		String context = LoggingContext.getContextInfo();
		// The default context carries nothing to show, so no "Context={...}" block is added.
		if (LoggingContext.isDefaultContext(context))
			return;

		sb.append(LINE_SEPARATOR);
		sb.append("Context={");
		sb.append(LINE_SEPARATOR);
		sb.append(context);
		sb.append("}");
		sb.append(LINE_SEPARATOR);
	}

}
