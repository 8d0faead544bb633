package com.ebay.kernel.cal.java;

import com.ebay.kernel.logger.Logger;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Simple class for internal CAL logging of errors
 */
public class InternalCalLogger {

    static class DefaultInternalCalLogger implements IInternalCalLogger {
        final PrintStream m_stream;
        CalClientConfigBean calClientConfigBean;

        /**
         * SimpleDateFormat is not thread-safe, and this single instance is shared by all callers
         * of the default logger.
         */
        final SimpleDateFormat dateFormatter =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        public DefaultInternalCalLogger(PrintStream stream) {
            m_stream = stream;
            calClientConfigBean = CalClientConfigBean.getBean();
            // Without a registered bean, a default-constructed one decides whether logging is
            // enabled.
            if(calClientConfigBean == null) {
                calClientConfigBean = new CalClientConfigBean();
            }
        }

        
        public boolean isDebugEnabled() {
            return Logger.getInstance(InternalCalLogger.class).isDebugEnabled();
        }


        
        public void debug(CharSequence arg1, CharSequence... moreArguments) {

            // Checked first, so debug output needs both the logger's debug level and the bean's
            // internal-logging flag.
            if (!isDebugEnabled())
                return;

            log (arg1, moreArguments);
        }

        
        public void log(CharSequence arg1, CharSequence... moreArguments) {

            if  (calClientConfigBean.isInternalCalLoggerEnabled()) {
                StringBuilder buf =
                    new StringBuilder(2 * arg1.length());
                buf.append("CAL-: ").append(getCurrentDateAndTime()).append(" ");
                putArgsInBuffer(buf, arg1, moreArguments);
                m_stream.println(buf.toString());
            }
        }

        
        public void error(CharSequence arg1, CharSequence... moreArguments) {

            if  (calClientConfigBean.isInternalCalLoggerEnabled()) {
                StringBuilder buf =
                    new StringBuilder(2 * arg1.length());
                // to clearly indicate CAL ERROR, send "CAL-ERROR" instead of "CAL-"
                // this is helpful when scrolling through a big log file at high speed
                buf.append("CAL-ERROR: ").append(getCurrentDateAndTime()).append(" ");
                putArgsInBuffer(buf, arg1, moreArguments);
                m_stream.println(buf.toString());
            }

        }

        private void putArgsInBuffer(StringBuilder buf, CharSequence arg1, CharSequence... moreArguments) {
            buf.append(arg1);
            for (CharSequence argument : moreArguments) {
                buf.append(' ');
                buf.append(argument);
            }
        }

        // formats the date per yyyy/MM/dd HH:mm:ss, see dateFormatter above
        private String getCurrentDateAndTime() {
            return dateFormatter.format(Calendar.getInstance().getTime());
        }

    }

    /**
     * Default message logging implementation
     */
    public static final IInternalCalLogger DEFAULT =
        new DefaultInternalCalLogger(System.out);
    /**
     * Volatile so that setInstance becomes visible to all threads without locking.
     */
    private static volatile IInternalCalLogger s_instance = DEFAULT;


    /**
     * Logs an internal CAL logging error. Note,
     * exceptions are not logged properly; the log message args must be in String form
     *
     * @param arg1 first log argument
     * @param moreArguments further log arguments
     */
    public static void error(CharSequence arg1,
            CharSequence... moreArguments) {
        s_instance.error(arg1, moreArguments);
    }

    /**
     * Logs an internal CAL message. Note,
     * exceptions are not logged properly; the log message args must be in String form
     *
     * @param arg1 first log argument
     * @param moreArguments further log arguments
     */
    public static void log(CharSequence arg1,
            CharSequence... moreArguments) {
        s_instance.log(arg1, moreArguments);
    }
    
    public static void debug(CharSequence arg1,
            CharSequence... moreArguments) {
        s_instance.debug(arg1, moreArguments);
    }


    /**
     * @return The current instance
     */
    public static IInternalCalLogger getInstance() {
        return s_instance;
    }
    
    public static boolean isDebugEnabled() {
        return s_instance.isDebugEnabled();
    }


    /**
     * Sets the current implementation.
     *
     * @param instance
     *            The implementation to set
     */
    public static void setInstance(IInternalCalLogger instance) {
        s_instance = instance;
    }

    /**
     * This method is used internally for serialization of an exception into a
     * string (stack trace, etc).
     *
     * @param buf  output buffer, populated
     * @param throwable exception to log
     * @return the populated buffer
     */
    public static StringBuilder toBuffer(StringBuilder buf, Throwable throwable) {
        // A null throwable leaves the buffer unchanged.
        if (throwable == null) {
            return buf;
        }
        String msg    = throwable.getLocalizedMessage();
        String name   = throwable.getClass().getName();

        if (msg == null) {
            buf.append(name);
            buf.append("\n");
        } else {
            // Reserves room for the name, ": ", the message, and about 200 chars of stack trace to
            // limit regrowth.
            buf.ensureCapacity(name.length() + 2 + msg.length() + 200);
            buf.append(name).append(": ").append(msg);
            buf.append("\n");
        }

        StackTraceElement[] stackTrace = throwable.getStackTrace();
        toBuffer(buf, stackTrace, 0);

        return buf;
    }

    /**
     * @param buf resulting output buffer
     * @param stackTrace input stack trace
     * @param startElement starting offset
     * @return the populated buffer
     */
    public static StringBuilder toBuffer(StringBuilder buf, StackTraceElement[] stackTrace, int startElement) {
        // A startElement at or past the trace length appends nothing.
        for (int i = startElement; i < stackTrace.length; i++) {
            buf.append("\tat ").append(stackTrace[i]);
            buf.append("\n");
        }
        return buf;
    }
}
