/*
 * Turns a LogRecord into text by running a linked chain of PatternConverters parsed from a layout
 * pattern, then appending optional context information and exception details. The pattern comes
 * from the constructor argument or from the "<class>.formatter.layoutpattern" property, and
 * setPattern rebuilds the chain. ThrottlingManager decides when a repeated exception is cut to a
 * one-line summary and when context information is left out. When the CAL flag is set, format also
 * stores text and a source name in LoggingContext for BaseHandler.publish to read.
 */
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
 * Enhanced logging formatter that accepts a conversion pattern similar
 * to the one used in Log4j.
 */
public class EbayLogFormatter 
    extends Formatter 
{
    /**
     * Default format pattern.
     * <li>%d - Date and time.</li>
     * <li>%p - Logging level</li>
     * <li>%m - Formatted message.</li>
     * <li>%n - Newline character(s).</li>
     */
    public static final String DEFAULT_CONVERSION_PATTERN = "%d %p - %m%n";

    /**
     * Represents the host system platform's line-separator string.
     */
    private static String LINE_SEPARATOR = 
        System.getProperty("line.separator");

    /**
     * Decides which repeated exceptions and messages get suppressed.
     */
    private ThrottlingManager m_throttlingMgr = ThrottlingManager.getInstance();

    /**
     * Pattern for creating formatted log messages.
     */    
    private String m_pattern;
    
    /**
     * PatternConverter list for formatting beginning logging information.
     */
    private PatternConverter m_head;

    /**
     * Whether to log context information to the log message.
     */
    private boolean m_logContextInfo = false;

    /**
     * Whether to use CalLoggerAdapter class.
     */
    private boolean m_useCalLoggerAdapter = false;

    /**
     * Default constructor.  Pattern is DEFAULT_CONVERSION_PATTERN.
     *
     */
    public EbayLogFormatter()
    {
        // The no-argument constructor passes the default pattern "%d %p - %m%n", which configure
        // may still replace.
        this(DEFAULT_CONVERSION_PATTERN);
    }
    
    /**
     * Constructor.
     *
     * @param pattern Pattern to apply.
     */
    public EbayLogFormatter(String pattern)
    {
        this.m_pattern = pattern;

        // Reads layoutpattern and logContextInfo. The converter chain below is parsed from the
        // resulting pattern, so a configured layoutpattern takes precedence.
        configure();
        
        PatternParser patternParser = createPatternParser(m_pattern);
        m_head = patternParser.parse();
    }
    
    /**
     * Format the log record.
     */    
    public synchronized String format(LogRecord record)
    {
        RopeBuffer sb = new RopeBuffer();

        ThrottlingMgrEntry entry = null;

        Throwable th = record.getThrown();
        if (th != null)
        {
            // A throttling entry is built only when the record carries a throwable. It is reused
            // below for the suppression check, the context check and the source name.
            entry = m_throttlingMgr.createThrottlingMgrEntry(th);
        }

        String message = record.getMessage();
        // A null message becomes "" so that the later length checks and formatting never see null.
        message = (message == null ? "" : message.trim());
        
        Object[] params = record.getParameters();        
        // Parameters are substituted only when present; for example, "id {0}" with parameters [42]
        // becomes "id 42".
        if (params != null && params.length > 0)
        {
            message = MessageFormat.format(message, params);
        }
        
        // The record is changed only while the converters run, so the %m converter sees the
        // formatted text and anything reading the record later sees the original.
        String rawMessage = record.getMessage();
        record.setMessage(message);
        
        for (PatternConverter c = this.m_head; c != null; c = c.next)
        {
            c.format(sb, record);
        }
        record.setMessage(rawMessage);

        // Context information goes after the converter output and before any exception text.
        addContextInfo(sb, message, entry);

        String exceptionStackTrace = null;

        if (th != null)
        {
            // A suppressed exception is reduced to one line, for example "[Foo.bar threw
            // java.io.IOException: msg]", instead of a full trace.
            if (m_throttlingMgr.needSuppressed(entry))
            {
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
            }
            else if (th instanceof BaseException ||
                     th instanceof BaseRuntimeException)
            {
                // For the kernel's own exceptions, the non-null error data messages are written
                // one per line, followed by getStackTraceX.
                GenericException ex = (GenericException)th;

                List errStack = ex.getErrorDataStack();

                Iterator iter = errStack.iterator();
                ErrorData errData = null;
                while (iter.hasNext())
                {
                    errData = (ErrorData)iter.next();

                    if (errData != null)
                    {
                        sb.append(errData.getMessage());
                        sb.append(LINE_SEPARATOR);
                    }
                }

                sb.append(ex.getStackTraceX());
            }
            else
            {
                // A plain throwable's stack trace is held apart from the buffer so that it can be
                // left out of the CAL message.
                StringWriter sw = new StringWriter ();
                PrintWriter pw = new PrintWriter (sw);
                th.printStackTrace (pw);
                pw.close();
                exceptionStackTrace = sw.toString();
            }
        }

        // calMessage is captured before the plain stack trace is appended, so LoggingContext
        // receives the text without it, while the returned string includes it.
        String calMessage = sb.toString();
        if (exceptionStackTrace  != null)
        {
            sb.append(exceptionStackTrace);
        }
        String formattedMessage = sb.toString();

        if (m_useCalLoggerAdapter)
        {
            LoggingContext.setLastLoggedMessage(calMessage);
            // Only levels at or above ERROR's value get a source name. OFF is excluded even though
            // its int value is the highest, and an existing source name is never overwritten.
            if (record.getLevel().intValue() >= LogLevel.ERROR.getLevelValue() &&
                record.getLevel() != Level.OFF &&
                LoggingContext.getSourceName() == null)
            {
                // The entry is null when the record has no throwable, so here it is built from th,
                // which may itself be null.
                if(entry == null) {
                    entry = m_throttlingMgr.createThrottlingMgrEntry(th);
                }

                String sourceName = m_throttlingMgr.createSourceName(entry);
                LoggingContext.setSourceName(sourceName);
            }
        }
        return formattedMessage;
    }

    protected PatternParser createPatternParser(String pattern)
    {
        PatternParser patternParser = new PatternParser(pattern);
        return patternParser;
    }

    /**
     * Process configuration.
     */
    private void configure()
    {
        LogManager manager = LogManager.getLogManager();

        String cname = getClass().getName();

        String pattern =
            LogManagerHelper.getStringProperty(manager, cname + ".formatter.layoutpattern", null);

        if (pattern != null)
        {
            m_pattern = pattern;
        }

        // The global ".logContextInfo" value serves as the default and is overridden by the
        // class-specific one; only "true", in any letter case, enables context logging.
        String contextInfo = LogManagerHelper.getStringProperty(manager, ".logContextInfo", null);
        contextInfo = LogManagerHelper.getStringProperty(manager, cname + ".logContextInfo", contextInfo);
        m_logContextInfo = "true".equalsIgnoreCase(contextInfo);
    }

    public String getPattern()
    {
        return this.m_pattern;
    }

    public void setPattern(String pattern)
    {
        this.m_pattern = pattern;
        // Reparsing keeps m_head consistent with the new pattern; BaseHandler calls this after
        // construction for a configured layout pattern.
        PatternParser patternParser = createPatternParser(pattern);
        m_head = patternParser.parse();
    }

    public boolean isUseCalLoggerAdapter()
    {
        return m_useCalLoggerAdapter;
    }

    public void setUseCalLoggerAdapter(boolean calLoggerAdapter)
    {
        this.m_useCalLoggerAdapter = calLoggerAdapter;
    }

    private void addContextInfo(RopeBuffer sb, String message, ThrottlingMgrEntry entry)
    {
        if (!m_logContextInfo)
        {
            return;
        }

        LoggingContext.ContextLoggingOption state = LoggingContext.getContextLoggingOption();
        if (state == LoggingContext.ContextLoggingOption.OFF)
        {
            return;
        }

        // Throttling checks apply only under DEFAULT; any option other than OFF or DEFAULT always
        // writes the context, unless it is the default context.
        if (state == LoggingContext.ContextLoggingOption.DEFAULT)
        {
            if (entry != null && m_throttlingMgr.needSuppressed(entry))
            {
                return;
            }
            // An empty message skips the message throttling check.
            if (message.length() > 0 && m_throttlingMgr.needSuppressed(message))
            {
                return;
            }
        }

        String context = LoggingContext.getContextInfo();
        if (LoggingContext.isDefaultContext(context))
        {
            return;
        }

        sb.append(LINE_SEPARATOR);
        sb.append("Context={");
        sb.append(LINE_SEPARATOR);

        sb.append(context);

        sb.append("}");
        sb.append(LINE_SEPARATOR);
    }
}
