package com.ebay.kernel.logger;

import com.ebay.kernel.logging.spi.LoggingProvider;
import com.ebay.kernel.logging.spi.LoggingProviderFactory;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.message.MessageFormatter;
import com.ebay.kernel.message.MessageFormatterFactory;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Handler;

import org.slf4j.LoggerFactory;

/**
 * The <em>Kernel</em> <code>Logger</code> implementation. It delegates all
 * logging to an slf4j logger and keeps the old kernel logger API for
 * existing callers.
 * 
 * @deprecated Use slf4j Logger instead.
 */
@Deprecated
public final class Logger {
	// Hold all loggers with one instance per class or subsystem name.
	private static final ConcurrentMap<String, Logger> loggerCache = new ConcurrentHashMap<String, Logger>();
	// slf4j parameter placeholder
	public static final String LOGBACK_PARAMETERIZED_TOKEN = "{}";
	// Throttles repeated exception traces in the java.util.logging formatter
	private static final String THROTTLING_MANAGER_CLASS_NAME = "com.ebay.kernel.logger.rt.ThrottlingManager";
	// Message formating util
	private static final MessageFormatter s_messageFormatter = MessageFormatterFactory
			.getInstance().getMessageFormatter();
	private final org.slf4j.Logger LOGGER;

	private Logger(Class<?> callingClass) {
		LOGGER = LoggerFactory.getLogger(callingClass);
	}

	private Logger(String subsystem) {
		LOGGER = LoggerFactory.getLogger(subsystem);
	}

	/**
	 * Class and subsystem names share one cache, so getInstance(Bar.class) and
	 * getInstance("com.foo.Bar") return the same cached instance. A null argument throws
	 * NullPointerException.
	 */
	public static Logger getInstance(Class<?> callingClass) {
		String clzzName = callingClass.getName();
		if (loggerCache.containsKey(clzzName)) {
			return loggerCache.get(clzzName);
		}
		Logger newLogger = new Logger(callingClass);
		// If another thread cached a logger for this name first, putIfAbsent keeps that one, and
		// this call still returns its own uncached instance.
		loggerCache.putIfAbsent(clzzName, newLogger);
		return newLogger;
	}

	public static Logger getInstance(String subsystem) {
		// ConcurrentHashMap rejects null keys, so a null subsystem throws here.
		if (loggerCache.containsKey(subsystem)) {
			return loggerCache.get(subsystem);
		}
		Logger newLogger = new Logger(subsystem);
		loggerCache.putIfAbsent(subsystem, newLogger);
		return newLogger;
	}

	@Deprecated
	public synchronized static void initLogProperties(String name) {
		// this method now performs no-op, kept for backward compatiable
	}

	@Deprecated
	protected synchronized static void initConfig() throws IOException {
		// this method now performs no-op, kept for backward compatiable
	}

	@Deprecated
	static synchronized void reinit(Properties props) throws IOException {
		// this method now performs no-op, kept for backward compatiable
	}

	/**
	 * Turns the throttling of repeated exception traces on or off. The
	 * throttling is done by the java.util.logging formatter through
	 * <code>com.ebay.kernel.logger.rt.ThrottlingManager</code>, which is
	 * loaded by name (the rt classes are not linked from here); the slf4j
	 * logger itself does not throttle. If the ThrottlingManager cannot be
	 * loaded, nothing changes.
	 * 
	 * @param enable
	 *            true to throttle repeated traces, false to log every one
	 */
	public static void enableTraceThrottle(boolean enable) {
		// Reflection keeps this class loadable without the rt classes; any failure, including
		// Errors, only produces a debug message.
		try {
			Class<?> clzz = Class.forName(THROTTLING_MANAGER_CLASS_NAME);
			Object throttlingManager = clzz.getMethod("getInstance").invoke(null);
			clzz.getMethod("setLogBufferEnabled", boolean.class).invoke(
					throttlingManager, Boolean.valueOf(enable));
		} catch (Throwable t) {// NOPMD
			LoggerFactory.getLogger(Logger.class).debug(
					"trace throttling not available", t);
		}
	}

	/**
	 * @deprecated no longer supported
	 */
	@Deprecated
	public synchronized void setUseParentHandlers(boolean useParentHandlers) {
		// not supported
		throw new UnsupportedOperationException(
				"have moved to slf4j logger, use logback appender instead");
	}

	/**
	 * @deprecated logger does not support parent handler
	 */
	@Deprecated
	public synchronized boolean getUseParentHandlers() {
		return false;
	}

	public boolean isDebugEnabled() {
		return LOGGER.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return LOGGER.isInfoEnabled();
	}

	/**
	 * This is the preferred method to use to check whether logging will be done
	 * or not. Using this method avoids the cost of log string formating if no
	 * log would be done at all.
	 * 
	 * @param logLevel
	 *            Any one of the kernel logger supported levels.
	 * @return True if this level is on, false otherwise.
	 */
	public boolean isLogEnabled(LogLevel logLevel) {
		// A null level counts as disabled, so every log overload silently drops it instead of
		// failing in the switch below.
		if (logLevel == null) {
			return false;
		}
		return isEnabledFor(logLevel);
	}

	/**
	 * Log at the <code>logLevel</code> Level. This is the preferred logging
	 * method when the log string is known. If the log is not on at the
	 * <code>logLevel</code> then no logging will be done. Users may
	 * nevertheless use the <code>isLogEnabled</code> method to bracket
	 * the log call.
	 * 
	 * @param logLevel
	 *            Any one of the kernel logger supported levels.
	 * @param message
	 *            The message string to be logged.
	 */
	public void log(LogLevel logLevel, String message) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		logInternel(logLevel, message);
	}

	/**
	 * @see #log(LogLevel, String)
	 */
	@Deprecated
	public void log(LogLevel logLevel, String message, String statusString) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		logInternel(logLevel, message);
	}

	/**
	 * Log a parameterized message. Message arguments are represented as
	 * indexed parameters (like <code>{1}</code>) in the message string.
	 * 
	 * @param logLevel
	 * @param message
	 * @param messageArgs
	 */
	public void log(LogLevel logLevel, String message, Object[] messageArgs) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		logInternel(logLevel, message, messageArgs);
	}

	/**
	 * includeContextInfo is accepted but has no effect.
	 */
	@Deprecated
	public void log(LogLevel logLevel, String message, Object[] messageArgs,
			boolean includeContextInfo) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		logInternel(logLevel, message, messageArgs);
	}

	/* Those with "Throwable" */

	/**
	 * @see #log(LogLevel, String, Throwable)
	 */
	public void log(LogLevel logLevel, String message, Object[] messageArgs,
			Throwable throwbaleObj) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		// This overload formats with java.text.MessageFormat, so indexes and quoting follow its
		// rules, not the slf4j placeholder rules used without a Throwable.
		String stringMessage = MessageFormat.format(message, messageArgs);
		logThrowable(logLevel, stringMessage, throwbaleObj);
	}

	/**
	 * Log the Throwable object. Here the Throwable object gets formated and
	 * logged. Usually, it is <code>ERROR</code> level what goes here.
	 * 
	 * @param logLevel
	 *            Any one of the kernel logger supported levels.
	 * @param throwbaleObj
	 *            The Throwable object to be logged.
	 */
	public void log(LogLevel logLevel, String message, Throwable throwbaleObj) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		logThrowable(logLevel, message, throwbaleObj);
	}

	/**
	 * @see #log(LogLevel, String, Throwable)
	 */
	@Deprecated
	public void log(LogLevel logLevel, String message, Throwable throwbaleObj,
			boolean includeContextInfo) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		logThrowable(logLevel, message, throwbaleObj);
	}

	/**
	 * @see #log(LogLevel, String)
	 */
	@Deprecated
	public void log(LogLevel logLevel, String message,
			boolean includeContextInfo) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		logInternel(logLevel, message);
	}

	/**
	 * @see #log(LogLevel, String)
	 */
	@Deprecated
	public void log(LogLevel logLevel, String message,
			boolean includeContextInfo, String statusString) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		logInternel(logLevel, message);
	}

	/**
	 * @see #log(LogLevel, String, Throwable)
	 */
	@Deprecated
	public void log(LogLevel logLevel, String message, Throwable throwbaleObj,
			String calSourceName) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		logThrowable(logLevel, message, throwbaleObj);
	}

	/* Those with Massage objects */

	@Deprecated
	public void log(LogLevel logLevel, Message message) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		// The level is checked before formatting, so a disabled level skips the text lookup; the
		// nested log call checks again.
		String stringMessage = s_messageFormatter.getText(message,
				Locale.getDefault());
		log(logLevel, stringMessage);
	}

	@Deprecated
	public void log(LogLevel logLevel, Message message, Locale locale) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		String stringMessage = s_messageFormatter.getText(message, locale);
		log(logLevel, stringMessage);
	}

	/**
	 * @see #log(LogLevel, Message, Locale, Throwable)
	 */
	@Deprecated
	public void log(LogLevel logLevel, Message message, Throwable t) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		log(logLevel, message, Locale.getDefault(), t);
	}

	@Deprecated
	public void log(LogLevel logLevel, Message message, Locale locale,
			Throwable t) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		String stringMessage = s_messageFormatter.getText(message, locale);
		log(logLevel, stringMessage, t);
	}

	@Deprecated
	public void log(LogLevel logLevel, Message message, String calEventName) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		String stringMessage = s_messageFormatter.getText(message,
				Locale.getDefault());
		// calEventName goes in as calSourceName, which the called overload ignores; the cast picks
		// the Throwable overload.
		log(logLevel, stringMessage, (Throwable) null, calEventName);
	}

	/**
	 * Log the Throwable object. Here we log the Throwable object only.
	 * 
	 * @see #log(LogLevel, String, Throwable)
	 */
	public void log(LogLevel logLevel, Throwable throwbaleObj) {
		if (!isLogEnabled(logLevel)) {
			return;
		}
		// Only the stack trace carries information; the message is empty.
		logThrowable(logLevel, "", throwbaleObj);
	}

	/**
	 * Logs a ERROR level exception.
	 * 
	 * @see #log(LogLevel, Throwable)
	 */
	public void log(Throwable throwbaleObj) {
		log(LogLevel.ERROR, throwbaleObj);
	}

	/**
	 * Log the string at <code>FINE</code> level. This is equivalent to
	 * <code>debug</code> level.
	 * 
	 * @param message
	 *            The message string to be logged.
	 */
	public void debug(String message) {
		log(LogLevel.FINE, message);
	}

	public void fine(String message) {
		// true selects the includeContextInfo overload, so this logs exactly like debug(message).
		log(LogLevel.FINE, message, true);
	}

	public void finer(String message) {
		log(LogLevel.FINER, message, true);
	}

	public void finest(String message) {
		log(LogLevel.FINEST, message, true);
	}

	/**
	 * Set the logger level specifically for this <code>Logger</code>object.
	 * 
	 * @param logLevel
	 */
	public void setLevel(LogLevel logLevel) {
		// change underlying logger config at runtime
		LoggingProvider loggingProvider = LoggingProviderFactory.get();
		// With no provider available the call does nothing and the level stays as configured.
		if (loggingProvider != null) {
			loggingProvider.setLevel(logLevel, LOGGER);
		}
	}

	@Deprecated
	public void addHandler(Handler handler) throws SecurityException {// NOPMD
		// not supported
		throw new UnsupportedOperationException(
				"JDK logger handler not supported any more, use slf4j logback appender instead");
	}

	@Deprecated
	public void removeHandler(Handler handler) {// NOPMD
		// not supported
		throw new UnsupportedOperationException(
				"JDK logger handler not supported any more, use slf4j logback appender instead");
	}

	// Check the level, return true if the log level is on, false otherwise.
	private boolean isEnabledFor(LogLevel logLevel) {
		boolean result = false;
		switch (logLevel) {
		// ALL is always enabled here, and logInternel's default branch then writes it at error
		// level.
		case ALL:
			//rule of kernel logging: shown all log in ALL level
			result = true;
			break;
		// Kernel levels collapse onto slf4j: CONFIG to info, FINE, FINER and FINEST to debug,
		// FATAL to error.
		case CONFIG:
			// no break
		case INFO:
			result = LOGGER.isInfoEnabled();
			break;
		case FINE:
			// no break
		case FINER:
			// no break
		case FINEST:
			// no break
		case DEBUG:
			result = LOGGER.isDebugEnabled();
			break;
		case ERROR:
			// no break
		case FATAL:
			result = LOGGER.isErrorEnabled();
			break;
		case WARN:
			result = LOGGER.isWarnEnabled();
			break;
		// OFF is never enabled, so public log calls never reach the OFF branches below.
		case OFF:
			//rule of kernel logging: logger in OFF level does no log when you call it
		default:
			result = false;
			break;

		}
		return result;
	}

	/**
	 * Converts indexed placeholders such as {0} into slf4j style {}
	 * placeholders so both message styles are supported.
	 * 
	 * @param message
	 * @param messageArgs
	 * @return the message with slf4j placeholders
	 */
	private String normalizeParameterizedMessage(String message,
			Object[] messageArgs) {
		if (message == null || messageArgs == null || messageArgs.length == 0) {
			return message;
		}
		// slf4j fills {} in order of appearance, not by index: "{1} then {0}" with args [a, b]
		// becomes "{} then {}" and prints "a then b". Indexes at or past the argument count are
		// left as they are.
		for (int i = 0; i < messageArgs.length; i++) {
			String token = "{" + i + "}";
			if (message.contains(token)) {
				message = message.replace(token, LOGBACK_PARAMETERIZED_TOKEN);
			}
		}
		return message;
	}

	// helper method to provide support of both indexed and slf4j
	// parameterized message format
	private void logInternel(LogLevel logLevel, String message) {
		logInternel(logLevel, message, null);
	}

	private void logInternel(LogLevel logLevel, String message,
			Object[] messageArgs) {
		String normalizedMessage = normalizeParameterizedMessage(message,
				messageArgs);
		// Unlisted levels, including ALL, ERROR and FATAL, fall to error.
		switch (logLevel) {
		case CONFIG:
			// no break
		case INFO:
			LOGGER.info(normalizedMessage, messageArgs);
			break;
		case FINE:
			// no break
		case FINER:
			// no break
		case FINEST:
			// no break
		case DEBUG:
			LOGGER.debug(normalizedMessage, messageArgs);
			break;
		case WARN:
			LOGGER.warn(normalizedMessage, messageArgs);
			break;
		case OFF:
			//no-op
			break;
		default:
			LOGGER.error(normalizedMessage, messageArgs);
			break;
		}
	}
	
	private void logThrowable(LogLevel logLevel, String message,
			Throwable throwbaleObjt) {
		switch (logLevel) {
		case CONFIG:
			// CONFIG and INFO share the same slf4j info call.
			LOGGER.info(message, throwbaleObjt);
			break;
		case INFO:
			LOGGER.info(message, throwbaleObjt);
			break;
		case FINE:
			// no break
		case FINER:
			// no break
		case FINEST:
			// no break
		case DEBUG:
			LOGGER.debug(message, throwbaleObjt);
			break;
		case WARN:
			LOGGER.warn(message, throwbaleObjt);
			break;
		case OFF:
			//no-op
			break;
		default:
			LOGGER.error(message, throwbaleObjt);
			break;
		}
	}
}
