package com.ebay.kernel.logger.rt;

import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.calwrapper.ClsLogOutputHelper;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.LoggerAdapter;

/**
 * CAL-friendly log handler.
 */
public class CALLoggerAdapter implements LoggerAdapter 
{
   /**
    * Logging level for debug, info, and warnings.
    */
   private LogLevel m_logLevel;

   /**
    * Adapter created for a subsystem by setLogLevel(String, LogLevel).
    */
   private LoggerAdapter m_logger;

    /**
     * Information about the CAL_SOURCE.
     */
    private static final String CAL_SOURCE = "logger";

    /**
     * Copied into each adapter by the no-arg constructor, so a change affects only adapters
     * created afterwards.
     */
    private static LogLevel s_defaultLogLevel = LogLevel.ERROR;

    /**
     * CAL event name
     */
    private static final String CAL_WARN_EVENT_TYPE = "_WARN";

   /**
    * Constructor.  Loging level uses static CALLoggerAdapter.s_defaultLogLevel
    * static value.
    */
   public CALLoggerAdapter()
   {
       this("Logger", s_defaultLogLevel);
   }

   public static void setDefaultLogLevel(LogLevel logLevel)
   {
       s_defaultLogLevel = logLevel;
   }

   public static LogLevel getDefaultLogLevel()
   {
       return s_defaultLogLevel;
   }

   /**
    * Constructor.
    */
   public CALLoggerAdapter(String subsystem, LogLevel logLevel)
   {
       // The subsystem name is not kept.
       m_logLevel = logLevel;
   }

   /**
    * Set the logging level.
    */
   public void setLogLevel(String pSubsystem, LogLevel pLogLevel)
   {
       // The new adapter goes to m_logger. This adapter's own level stays unchanged.
       m_logger = new CALLoggerAdapter(pSubsystem, pLogLevel);
   }
    
   /**
    * Check if debug logging is enabled.
    */
   public boolean isDebugEnabled()
   {
       // Debug enablement follows CLS output, not m_logLevel.
       return ClsLogOutputHelper.isEnabled();
   }

    /**
     * Check if the log level is enabled.
     *
     * @return true if log level is enabled; false otherwise.
     */
    public boolean isLogEnabled(LogLevel logLevel)
    {
        // A level is enabled when its value is at least this adapter's level value. The default
        // level is ERROR.
        if (m_logLevel.getLevelValue() <= logLevel.getLevelValue())
        {
            return true;
        }
        return false;
    }

   /**
    * Set the logging level.
    */
   public void setLogLevel(LogLevel logLevel)
   {
      m_logLevel = logLevel;
   }

   /**
    * Log a message.
    */
   public void log(LogLevel pLogLevel, String message)
   {
       // These shorter overloads use the source name "logger" and no status.
       log(pLogLevel, message, (Throwable)null, "logger", (String)null);
   }

   /**
    * Log a message with an exception.
    */
   public void log(LogLevel pLogLevel, String message, Throwable t)
   {
       log(pLogLevel, message, t, "logger", null);
   }

   /**
    * Log a debug message.
    */
   public void debug(String message)
   {
      log(LogLevel.DEBUG, message, (Throwable)null, "logger", (String)null);
   }

    /**
     * Nothing to release.
     */
    public void destroy()
    {
    }

    /**
     * Log the message with the specified log level.
     *
     * @param pLogLevel Log level.
     * @param message   Message to display.
     * @param sourceName CAL logging source name.
     */
    public void log(LogLevel pLogLevel, String message, String sourceName)
    {
        log(pLogLevel, message, (Throwable)null, sourceName, null);
    }

    public void log(LogLevel pLogLevel, String message, String sourceName, String statusString)
    {
        log(pLogLevel, message, (Throwable)null, sourceName, statusString);
    }

    public void log(LogLevel pLogLevel, String message, Throwable t, String sourceName)
    {
        log(pLogLevel, message, t, sourceName, null);
    }

    public void log(LogLevel pLogLevel, String message, Throwable t, String sourceName, String statusString)
    {
        if (!isLogEnabled(pLogLevel))
        {
            return;
        }

        // Only FATAL, ERROR and WARN produce events. Other enabled levels are dropped without
        // output.
        if (pLogLevel == LogLevel.FATAL)
        {
            CalEventHelper.writeLog("Fatal", sourceName, message, t, statusString);
        }
        else if (pLogLevel == LogLevel.ERROR)
        {
           CalEventHelper.writeLog("Error", sourceName, message, t, statusString);
        }
        else if (pLogLevel == LogLevel.WARN && RuntimeContext.getConfigRoot() != null)
        {
            try
            {
                CalLogConfigBean cfg = CalLogConfigBean.getInstance();
                if (cfg.getLogLevel() == LogLevel.WARN) {
                    String msgToLog = cfg.logWarnData() ? message : null;
                    CalEventHelper.writeLog(CAL_WARN_EVENT_TYPE, sourceName, msgToLog, t, statusString);
                }
            }
            catch (Exception e)
            {
                // A failure on the WARN path is reported as an Error event instead of being thrown
                // to the logging caller.
                CalEventHelper.writeLog("Error", "CALLoggerAdapter_Warn","Unable to write warning: "+e.toString(),"0");
            }
        }
    }
}
