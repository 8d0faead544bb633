package com.ebay.kernel.logger;

/**
 * <code>LoggerAdapter</code> is a stand-in replacement for {@link Logger}
 * objects that can be passed to components.
 * 
 * @see Logger
 *
 */
public interface LoggerAdapter {
    /**
     * The String overload names the logger to change; the other changes this adapter's own level.
     */
    public void setLogLevel(String loggerName, LogLevel lvl);
    public void setLogLevel(LogLevel lvl);
	public boolean isDebugEnabled();
    public boolean isLogEnabled(LogLevel lvl);
    public void log(LogLevel lvl, String msg);
    public void log(LogLevel lvl, String msg, Throwable t);
    /**
     * A bare null third argument is ambiguous between this overload and the Throwable one, so
     * callers must cast.
     */
    public void log(LogLevel lvl, String msg, String calEventName);
    @Deprecated
    public void log(LogLevel lvl, String msg, String statusString, String calEventName);
    public void log(LogLevel lvl, String msg, Throwable t, String calEventName);
    public void debug(String msg);
    public void destroy();
}
