/*
 * A LoggerAdapter that discards everything: each log and debug call does nothing, and setters are
 * ignored. isLogEnabled and isDebugEnabled always return false, so callers that check first skip
 * building messages.
 */
package com.ebay.kernel.logger.rt;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.LoggerAdapter;

public class NullLoggerAdapter implements LoggerAdapter
{
    public NullLoggerAdapter(){};

    public void setLogLevel(String subsystem, LogLevel logLevel){}
    public boolean isLogEnabled(LogLevel logLevel) {return false;}
    public boolean isDebugEnabled(){return false;}
    public void setLogLevel(LogLevel logLevel){}
    public void log(LogLevel logLevel, String message){}
    public void log(LogLevel logLevel, String message, Throwable t){}
    public void debug(String message){}
    public void destroy(){}
    public void log(LogLevel logLevel, String message, String sourceName) {}
    public void log(LogLevel logLevel, String message, Throwable t, String sourceName) {}
    public void log(LogLevel logLevel, String message, String sourceName, String calStatus) {}
}
