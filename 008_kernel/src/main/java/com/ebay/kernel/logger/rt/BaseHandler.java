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
 * Basic StreamHandler that initializes according to some basic config parameters, read from
 * the LogManager under the handler's class name.
 * <p>Example:
 * <pre>
  com.example.MyHandler.level=ALL
  com.example.MyHandler.encoding=UTF-8
  com.example.MyHandler.formatter=com.example.MyFormatter
 * </pre>
 * The specified log handler will be created with the supplied configuration.
 */
public abstract class BaseHandler extends StreamHandler {

    private LoggerAdapter m_calLoggerAdapter = null;

    /**
     * All keys are read under the concrete subclass name, so each handler subclass has its own
     * configuration.
     */
    private void configure() {
        LogManager manager = LogManager.getLogManager();
        String cname = getClass().getName();

        setLevel(LogManagerHelper.getLevelProperty(manager, cname + ".level",
                Level.ALL));

        // The min and max level keys apply only to a LevelRangeFilter. An unset bound leaves the
        // filter's own value.
        Filter filter = LogManagerHelper.getFilterProperty(manager, cname + ".filter", null);
        // Special handing to configure these if we're using a LevelRangeFilter
        if ((filter != null) && (filter instanceof LevelRangeFilter)) {
            LevelRangeFilter mmFilter = (LevelRangeFilter) filter;
            Level minLevel = LogManagerHelper.getLevelProperty(manager, cname + ".filter.min.level", null);
            if (minLevel != null) {
                mmFilter.setMinLevel(minLevel);
            }
            Level maxLevel = LogManagerHelper.getLevelProperty(manager, cname + ".filter.max.level", null);
            if (maxLevel != null) {
                mmFilter.setMaxLevel(maxLevel);
            }
        }

        setFilter(filter);

        // If the property useCalLoggerAdapter exists and has value "false" we will not log to CAL
        // Any other value defaults to CAL enabled
        String useCalLoggerAdapterStr = LogManagerHelper.getStringProperty(manager, cname + ".useCalLoggerAdapter", null);
        boolean useCalAdapter = true;
        // Only "false" in any case disables CAL. An absent key or any other value keeps the CAL
        // adapter.
        if ("false".equalsIgnoreCase(useCalLoggerAdapterStr)) {
            useCalAdapter = false;
        }
        if (useCalAdapter) {
            m_calLoggerAdapter = new CALLoggerAdapter();
        }

        // The default is an EbayLogFormatter. It is given the same CAL flag so its output matches
        // whether CAL forwarding is on.
        Formatter formatter = LogManagerHelper.getFormatterProperty(manager, cname + ".formatter", new EbayLogFormatter());

        // If the formatter is an EbayLogFormatter, we will apply both the layout pattern and the
        // configuration to use the CALLoggerAdapter
        if ((formatter != null) && (formatter instanceof EbayLogFormatter)) {
            String layoutpattern = LogManagerHelper.getStringProperty(manager, cname + ".formatter.layoutpattern", null);
            if (layoutpattern != null) {
                ((EbayLogFormatter) formatter).setPattern(layoutpattern);
            }

            ((EbayLogFormatter) formatter).setUseCalLoggerAdapter(useCalAdapter);
        }

        setFormatter(formatter);

        try {
            // A null encoding means the platform default. If the configured encoding is rejected,
            // the handler falls back to null and ignores any failure there too.
            setEncoding(LogManagerHelper.getStringProperty(manager, cname + ".encoding", null));
        }
        catch (Exception ex) {
            try {
                setEncoding(null);
            }
            catch (Exception ex2) {
            }
        }
    }


    public BaseHandler() {
        configure();
    }


    /**
     * Write a single record out to the configured output
     */
    public void publish(LogRecord record) {
        // The stream write happens first, so a record reaches the stream even when CAL forwarding
        // is off or fails.
        super.publish(record);

        // If no CAL logger, skip this processing
        if (m_calLoggerAdapter == null) {
            return;
        }

        try {
            // Values the caller put in LoggingContext for this record take precedence. Without a
            // message, the record's raw, unformatted message is used.
            String message = LoggingContext.getLastLoggedMessage();
            String sourceName = LoggingContext.getSourceName();
            String calStatus = LoggingContext.getCalStatus();

            if (message == null) {
                message = record.getMessage();
            }

            if (record.getThrown() != null) {
                // Send exceptions as CAL exceptions, unless it's a BaseException or BaseRuntimeException
                if (!(record.getThrown() instanceof BaseException || record.getThrown() instanceof BaseRuntimeException)) {
                    m_calLoggerAdapter.log(LogLevelMapper.getLogLevel(record.getLevel()), message, record.getThrown(), sourceName);
                }
                else {
                    // Write as custom CAL transaction
                    m_calLoggerAdapter.log(LogLevelMapper.getLogLevel(record.getLevel()), message, sourceName, calStatus);
                }
            }
            else {
                // Write as a CAL custom transaction
                m_calLoggerAdapter.log(LogLevelMapper.getLogLevel(record.getLevel()), message, sourceName, calStatus);
            }
        }
        finally {
            // Always reset these
            LoggingContext.setLastLoggedMessage(null);
            LoggingContext.setSourceName(null);
            LoggingContext.setCalStatus(null);
        }
    }



}
