/*
 * Writes each log record to its stream and can also forward it to a CAL logger adapter, with
 * settings read from LogManager properties. configure runs once from the constructor and sets the
 * level, the filter, the optional CALLoggerAdapter, the formatter and the encoding. publish
 * depends on StreamHandler.publish running the formatter first: an EbayLogFormatter flagged
 * through setUseCalLoggerAdapter places the formatted text and a source name in LoggingContext.
 * publish then reads those LoggingContext values, logs them through the adapter and clears them
 * afterwards.
 */
package com.ebay.kernel.logger.rt;

import com.ebay.kernel.context.LoggingContext;
import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.logger.LogLevelMapper;
import com.ebay.kernel.logger.LoggerAdapter;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Provides configuration, logging level filter, and CAL calling.
 */
public abstract class BaseHandler extends StreamHandler
{
   /**
    * Default logger for CAL logging.
    */
    private LoggerAdapter m_calLoggerAdapter = null;

    /**
     * Process configuration.
     */
    private void configure()
    {
        LogManager manager = LogManager.getLogManager();

        // Properties are keyed by the runtime subclass name, so each concrete handler has its own
        // settings such as "<subclass>.level", with ALL as the default level.
        String cname = getClass().getName();

        setLevel(LogManagerHelper.getLevelProperty(manager, cname + ".level", Level.ALL));

        Filter filter = LogManagerHelper.getFilterProperty(manager, cname + ".filter", null);
        // Min and max overrides apply only to a LevelRangeFilter; any other filter is installed
        // unchanged, and a missing property installs no filter.
        if (filter != null && filter instanceof LevelRangeFilter)
        {
            LevelRangeFilter mmFilter = (LevelRangeFilter)filter;

            Level minLevel = LogManagerHelper.getLevelProperty(manager, cname + ".filter.min.level", null);
            if (minLevel != null)
            {
                mmFilter.setMinLevel(minLevel);
            }

            Level maxLevel = LogManagerHelper.getLevelProperty(manager, cname + ".filter.max.level", null);
            if (maxLevel != null)
            {
                mmFilter.setMaxLevel(maxLevel);
            }
        }
        setFilter(filter);

        // Only the value "false", in any letter case, disables the adapter; a missing or different
        // value leaves it enabled.
        String useCalLoggerAdapterStr = LogManagerHelper.getStringProperty(manager, cname + ".useCalLoggerAdapter", null);

        boolean useCalAdapter = true;
        if ("false".equalsIgnoreCase(useCalLoggerAdapterStr))
        {
            useCalAdapter = false;
        }
        if(useCalAdapter) {
            m_calLoggerAdapter = new CALLoggerAdapter();
        }

        // The formatter receives the adapter flag so that it records messages for publish. With
        // any other formatter type, neither the pattern nor the flag is applied.
        Formatter formatter = LogManagerHelper.getFormatterProperty(manager, cname + ".formatter", new EbayLogFormatter());
        if (formatter != null && formatter instanceof EbayLogFormatter)
        {
            String layoutpattern = 
                LogManagerHelper.getStringProperty(manager, cname + ".formatter.layoutpattern", null);
            if (layoutpattern != null)
            {
                ((EbayLogFormatter)formatter).setPattern(layoutpattern);
            }
            ((EbayLogFormatter)formatter).setUseCalLoggerAdapter(useCalAdapter);
        }
        setFormatter(formatter);

        // If the configured encoding name is rejected, the encoding falls back to null, which
        // means the platform default.
        try
        {
            setEncoding(LogManagerHelper.getStringProperty(manager, cname + ".encoding", null));
        }
        catch (Exception ex)
        {
            try
            {
                setEncoding(null);
            }
            catch (Exception ex2)
            {
                // doing a setEncoding with null should always work.
            }
        }
    }


    /**
     * Constructor.
     */
    public BaseHandler()
    {
        super();
        configure();
    }

    public void publish(LogRecord record)
    {
        // The formatter runs inside this call, so the LoggingContext values read below are already
        // set for this record.
        super.publish(record);

        if (m_calLoggerAdapter != null)
        {
            try
            {
                String message = LoggingContext.getLastLoggedMessage();
                String sourceName = LoggingContext.getSourceName();
                String calStatus = LoggingContext.getCalStatus();

                // If the formatter stored no message, the raw record message is used, without
                // parameter substitution.
                if (message == null)
                {
                    message = record.getMessage();
                }

                if (record.getThrown() != null)
                {
                    // BaseException and BaseRuntimeException are logged without the throwable but
                    // with the CAL status. Other throwables are passed along without a status.
                    if (record.getThrown() instanceof BaseException ||
                        record.getThrown() instanceof BaseRuntimeException)
                    {
                        m_calLoggerAdapter.log(LogLevelMapper.getLogLevel(record.getLevel()),
                                            message, sourceName, calStatus);
                    }
                    else
                    {
                        m_calLoggerAdapter.log(LogLevelMapper.getLogLevel(record.getLevel()),
                                            message, record.getThrown(), sourceName);
                    }
                }
                else
                {
                    m_calLoggerAdapter.log(LogLevelMapper.getLogLevel(record.getLevel()),
                                            message, sourceName, calStatus);
                }
            }
            finally
            {
                // Clearing happens in finally, so this record's values cannot carry over to the
                // next publish, even when the adapter throws.
                LoggingContext.setLastLoggedMessage(null);
                LoggingContext.setSourceName(null);
                LoggingContext.setCalStatus(null);
            }
        }
    }
}
