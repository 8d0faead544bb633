package com.ebay.kernel.logger.rt;

import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.LoggerAdapter;

/**
 * CALLoggerAdapter is a LoggerAdapter that writes log messages to CAL.
 * Only the levels "Fatal", "Error" and "Warning" are written; the
 * threshold is taken from CalLogConfigBean.
 */
public class CALLoggerAdapter
    implements LoggerAdapter {

    private final static String CAL_SOURCE_EVENT_NAME = "logger";
    // CAL Event types
    private final static String CAL_WARN_EVENT_TYPE = "_WARN";

    public CALLoggerAdapter() {
    }

    // DEPRECATED CODE
    /**
     * Dummy constructor
     * @param subsystem
     * @param pThreshold
     */
    @Deprecated
    public CALLoggerAdapter(final String subsystem, final LogLevel pThreshold) {
    }

    // DEPRECATED CODE
    @Deprecated
    public static void setDefaultLogLevel(final LogLevel pLogLevel) {
    }

    // DEPRECATED CODE
    @Deprecated
    public static LogLevel getDefaultLogLevel() {
        // Returns null rather than the bean's level; callers must not rely on it.
        return null;
    }

    // DEPRECATED CODE
    @Override
    @Deprecated
    public void setLogLevel(final String pSubsystem, final LogLevel pLogLevel) {
    }

    // DEPRECATED CODE
    @Override
    @Deprecated
    public void setLogLevel(final LogLevel pThreshold) {
    }

    // implementation of interface LoggerAdapter
    @Override
    public boolean isDebugEnabled() {
        // Note: While all calls to this method should
        // be using isLogEnabled(...), its still possible for
        // someone to have this method in old code somewhere.
        return isLogEnabled(LogLevel.DEBUG);
    }

    /**
     * This reads the threshold from the singleton bean on every call, so a level change takes
     * effect on the next log call.
     */
    @Override
    public boolean isLogEnabled(final LogLevel pLogLevel) {
        // A level is enabled only if a CAL log level is configured
        // and the given level is at or above it.
        LogLevel callogLogLevel = CalLogConfigBean.getInstance().getLogLevel();
        // The comparison uses the logback numeric values, so a higher value means a more severe
        // level. With a WARN threshold, ERROR passes and DEBUG does not.
        return callogLogLevel != null &&
                callogLogLevel.getLogbackLevelValue() <= pLogLevel.getLogbackLevelValue();
    }

    @Override
    public void debug(final String message) {
        // With any allowed threshold, DEBUG is filtered out by isLogEnabled before the switch, so
        // this call writes nothing.
        log(LogLevel.DEBUG, message, null, CAL_SOURCE_EVENT_NAME, null);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void log(final LogLevel pLogLevel, final String message) {
        log(pLogLevel, message, null, CAL_SOURCE_EVENT_NAME, null);
    }

    @Override
    public void log(final LogLevel pLogLevel, final String message, final Throwable throwableObj) {
        log(pLogLevel, message, throwableObj, CAL_SOURCE_EVENT_NAME, null);
    }

    @Override
    public void log(final LogLevel pLogLevel, final String message, final String sourceName) {
        log(pLogLevel, message, null, sourceName, null);
    }

    @Override
    public void log(final LogLevel pLogLevel, final String message, final String sourceName, final String statusString) {
        log(pLogLevel, message, null, sourceName, statusString);
    }

    @Override
    public void log(final LogLevel pLogLevel, final String message, final Throwable throwableObj, final String sourceName) {
        log(pLogLevel, message, throwableObj, sourceName, null);
    }


    /**
     * Common path for every overload. Levels that pass isLogEnabled map to the CAL event names
     * "Fatal", "Error" and "Warning"; anything else lands in the default branch and throws.
     */
    public void log(final LogLevel pLogLevel, final String message, final Throwable throwableObj, final String sourceName, String statusString) {
        // Returns early when no CAL level is configured, since isLogEnabled is false for a null
        // threshold. That is also the case when the config bean failed to initialize.
        if (!isLogEnabled(pLogLevel)) {
            return;
        }
        switch(pLogLevel) {
        case FATAL:
            CalEventHelper.writeLog("Fatal", sourceName, message, throwableObj, statusString);
            break;
        case ERROR:
            CalEventHelper.writeLog("Error", sourceName, message, throwableObj, statusString);
            break;
        case WARN:
            CalEventHelper.writeLog("Warning", sourceName, message, throwableObj, statusString);
            break;
        // Reached only if the configured threshold sits below WARN. The bean's veto listener
        // rejects such values, and DEBUG or INFO through here would throw a RuntimeException back
        // to the caller.
        default:
            // This should never occur.
            // Only log levels at or above WARN are enabled for CAL
            throw new RuntimeException("This should never occur. Log levels below WARN should never be enabled for this adapter.");
        }
    }
}
