package com.ebay.kernel.logger.rt;

import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.calwrapper.ClsLogOutputHelper;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.LoggerAdapter;

/**
 * A CAL-based logger that implements the LoggerAdapter interface. It normally logs messages to the
 * CAL "Error" transaction. <p>Note: The creator/initializer of the CALLoggerAdapter sets the
 * default logging level. Subsequent calls to log() with a LOG level less than the default level
 * will be blocked. i.e., calls to the log() methods without an explicit level will be logged only
 * if their level is greater than or equal to the default log level.
 */

public class CALLoggerAdapter implements LoggerAdapter {

    /**
     * Threshold checked in log(); messages below it are dropped.
     */
    private LogLevel m_logLevel;
    private LoggerAdapter m_logger;
    private final static String CAL_SOURCE = "logger";

    /**
     * Read only by the no-arg constructor, so a change affects adapters created afterwards, not
     * existing ones.
     */
    private static LogLevel s_defaultLogLevel = LogLevel.ERROR;

    private static final String CAL_WARN_EVENT_TYPE = "_WARN";

    /**
     * Creates a CAL-based logger with the default log level
     */
    public CALLoggerAdapter() {
        // BaseHandler uses this constructor, so setDefaultLogLevel must run before handlers are
        // built to affect them.
        this("Logger", s_defaultLogLevel);
    }

    /**
     * Sets the default log level for creating all logger instances
     */
    public static void setDefaultLogLevel(LogLevel logLevel) {
        s_defaultLogLevel = logLevel;
    }

    /**
     * Gets the default log level for all logger instances
     */
    public static LogLevel getDefaultLogLevel() {
        return s_defaultLogLevel;
    }

    /**
     * Creates a CAL-based logger with the specified log level
     *
     * @param subsystem the name of the subsystem being logged
     * @param logLevel the desired log level
     */
    public CALLoggerAdapter(String subsystem, LogLevel logLevel) {
        // The subsystem name is not stored; only the level affects behaviour.
        super();
        m_logLevel = logLevel;
    }


    public void setLogLevel(String pSubsystem, LogLevel pLogLevel) {
        m_logger = new CALLoggerAdapter(pSubsystem, pLogLevel);
    }

    /**
     * Returns true if CID logging is enabled
     *
     * @return boolean Returns true if CID logging is enabled, false otherwise
     */
    public boolean isDebugEnabled() {
        return ClsLogOutputHelper.isEnabled();
    }

    /**
     * Returns true if logging is enabled
     */
    public boolean isLogEnabled(LogLevel logLevel) {
        // Enabled when the message's level value is at least the threshold's. With the default
        // ERROR threshold, only levels valued at or above ERROR pass.
        if (this.m_logLevel.getLevelValue() <= logLevel.getLevelValue()) {
            return true;
        }
        else {
            return false;
        }
    }

    public void setLogLevel(LogLevel logLevel) {
        this.m_logLevel = logLevel;
    }

    /**
     * Logs the specified formatted log data at the log level specified.
     *
     * @param pLogLevel the level at which to log this message
     * @param message the message data to log
     */
    public void log(LogLevel pLogLevel, String message) {
        // The short forms use "logger" as the source name and pass no status string.
        log(pLogLevel, message, null, CAL_SOURCE, null);
    }

    /**
     * Logs the specified formatted log data at the log level specified.
     *
     * @param pLogLevel the level at which to log this message
     * @param message the message data to log
     * @param t - A throwable object (logged if non-null)
     */
    public void log(LogLevel pLogLevel, String message, Throwable t) {
        log(pLogLevel, message, t, CAL_SOURCE, null);
    }

    /**
     * Logs the message at DEBUG level.
     *
     * @param message the message for the debug data
     */
    public void debug(String message) {
        log(LogLevel.DEBUG, message, null, CAL_SOURCE, null);
    }

    /**
     * Destroys this logging instance; there is nothing to clean up
     */
    public void destroy() {
    }

    public void log(LogLevel pLogLevel, String message, String sourceName) {
        log(pLogLevel, message, null, sourceName, null);
    }

    /**
     * Logs the specified formatted log data at the log level specified.
     *
     * @param pLogLevel the level at which to log this message
     * @param message the message data to log
     * @param sourceName - the source name for the log record if an exception is being logged
     * @param statusString - the status string to pass to CAL
     */
    public void log(LogLevel pLogLevel, String message, String sourceName, String statusString) {
        log(pLogLevel, message, null, sourceName, statusString);
    }

    /**
     * Logs the specified formatted log data at the log level specified.
     *
     * @param pLogLevel the level at which to log this message
     * @param message the message data to log
     * @param t - A throwable object (logged if non-null)
     * @param sourceName - the source name for the log record if an exception is being logged
     */
    public void log(LogLevel pLogLevel, String message, Throwable t, String sourceName) {
        log(pLogLevel, message, t, sourceName, null);
    }


    /**
     * Logs the specified formatted log data at the log level specified.
     *
     * @param pLogLevel the level at which to log this message
     * @param message the message data to log
     * @param t - A throwable object (logged if non-null)
     * @param sourceName - the source name for the log record if an exception is being logged
     * @param statusString - the status string to pass to CAL
     */
    public void log(LogLevel pLogLevel, String message, Throwable t, String sourceName,
                    String statusString) {
        if (!this.isLogEnabled(pLogLevel))
            return;

        // FATAL and ERROR become CAL "Fatal" and "Error" events. Any other level that passes the
        // threshold, apart from WARN, writes nothing.
        if (pLogLevel == LogLevel.FATAL) {
            CalEventHelper.writeLog("Fatal", sourceName, message, t,
                    statusString);
        }
        else if (pLogLevel == LogLevel.ERROR) {
            CalEventHelper.writeLog("Error", sourceName, message, t,
                    statusString);
        }
        else if (pLogLevel == LogLevel.WARN) {
            // If not in the service, skip this warning
            if (RuntimeContext.getConfigRoot() != null) {
                try {
                    CalLogConfigBean cfg = CalLogConfigBean.getInstance();
                    // Warnings must be enabled to log these at all
                    if (cfg.getLogLevel() == LogLevel.WARN) {
                        String msgToLog;
                        // Must explicitly enable warnings to log the data
                        msgToLog = cfg.logWarnData() ? message : null;
                        CalEventHelper.writeLog(CAL_WARN_EVENT_TYPE, sourceName, msgToLog, t,
                                statusString);
                    }
                }
                catch (Exception ex) {
                    // A failure while reading the config is reported as an "Error" event with
                    // status "0" instead of reaching the caller.
                    CalEventHelper.writeLog("Error",
                            "CALLoggerAdapter_Warn",
                            "Unable to write warning: " + ex.toString(), "0");
                }
            }
        }
    }

}
