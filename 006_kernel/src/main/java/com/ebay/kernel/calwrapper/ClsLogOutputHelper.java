package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.CalTimeOfDay;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Helper class to write log entries to CAL. A string tag is supplied as the first column. The second column is the
 * time of day. The third column is the logged data.
 * <p>
 * SQL statements can also be hashed through CAL, optionally with the current stack trace appended as a comment.
 * </p>
 */
public class ClsLogOutputHelper
{
    private static final String QUERY_ENGINE_STACK = "at com.ebay.integ.dal.map.QueryEngine";

    private static boolean s_appendStackToSQL = false;
    private static boolean s_appendStackToAllSQL = false;
    private static String[] s_queriesToAppendStackTo;

    public static void initStackLogging(String value)
    {
        // A null or empty value leaves every flag unchanged, so a later call can turn stack
        // logging on but never off.
        if ((value != null) && !value.equals( "" )) s_appendStackToSQL = true;
        if (s_appendStackToSQL)
        {
            if ("all".equalsIgnoreCase( value ))
            {
                s_appendStackToAllSQL = true;
            }
            else
            {
                // Each comma-separated token is a fragment matched anywhere in the upper-cased
                // SQL; empty tokens are dropped by the tokenizer.
                final StringTokenizer st = new StringTokenizer( value, "," );
                s_queriesToAppendStackTo = new String[st.countTokens()];
                for (int i = 0; i < s_queriesToAppendStackTo.length; i++)
                {
                    // Upper-casing with Locale.US keeps the match independent of the default
                    // locale, e.g. the Turkish dotless i.
                    s_queriesToAppendStackTo[i] = st.nextToken().toUpperCase( Locale.US );
                }
            }
        }
    }

    /**
     * Log an arbitrary string into the logs, and prefix it with an arbitrary tag.
     * 
     * @param prefix
     * @param data
     */
    public static void writeLogEntry(String prefix, String data)
    {
        if (CalServiceFactory.isLoaded())
        {
            final LogEntryMessage message = new LogEntryMessage( prefix, data );
            CalServiceFactory.getCalService().write( message );
        }
    }

    /**
     * A small class to carry all the relevant pieces of a message.
     */
    static class LogEntryMessage implements ICalMessage
    {
        final CharSequence m_prefix;
        final CalTimeOfDay m_time;
        final CharSequence m_data;
        final int m_length;

        public LogEntryMessage(CharSequence prefix, CharSequence data)
        {
            m_prefix = prefix;
            m_time = new CalTimeOfDay();
            m_data = data;
            // Estimated character count used to presize the builder in toString: 4 for a null
            // part, 11 for the time of day, 1 for the tab. A prefix "SQL" with data "abc" gives 3
            // + 11 + 1 + 3 = 18.
            m_length = (prefix == null ? 4 : prefix.length()) + 11 + 1 + (data == null ? 4 : data.length());
        }

        @Override
        public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder)
        {
            if (m_prefix != null)
            {
                // Each part is encoded as a complete input, then flushed and reset, so the encoder
                // is left ready for the next part.
                encoder.encode( CharBuffer.wrap(m_prefix), buf, true);
                encoder.flush( buf );
                encoder.reset();
            }
            m_time.putInBuffer( buf );
            // The tab is written as a raw byte, so it relies on the charset encoding a tab as one
            // ASCII byte.
            buf.put( (byte) '\t' );
            if (m_data != null)
            {
                encoder.encode( CharBuffer.wrap(m_data), buf, true);
                encoder.flush( buf );
                encoder.reset();
            }
        }

        @Override
        public void putInBuffer(StringBuilder buf)
        {
            if (m_prefix != null) buf.append( m_prefix );
            m_time.putInBuffer( buf );
            buf.append( '\t' );
            if (m_data != null) buf.append( m_data );
        }

        @Override
        public String toString()
        {
            final StringBuilder buf = new StringBuilder( size() );
            putInBuffer( buf );
            final String str = buf.toString();
            return str;
        }

        @Override
        public String messageClass()
        {
            // Prefix is used as the message class; a null prefix becomes the literal "null".
            return m_prefix == null ? "null" : m_prefix.toString();
        }

        @Override
        public String messageType()
        {
            return null;
        }

        @Override
        public int size()
        {
            return m_length;
        }
    }

    /**
     * Hash a SQL statement through CAL, appending the stack trace if configured.
     * 
     * @param sSQL
     * @return the hash from CAL, or -1 if CAL is not loaded
     */
    public static long writeSQLStmt(String sSQL)
    {
        if (!CalServiceFactory.isLoaded()) {
            return -1L;
        }

        // Starts as the unmodified statement, so when stack logging is off CAL hashes exactly what
        // was passed.
        String sql = sSQL;
        if (s_appendStackToSQL)
        {
            try
            {
                sql = addStackTrace(sSQL);
            }
            catch (Exception ex)
            {
                // A failure while building the stack still hashes the statement, with the error
                // message inside a SQL comment.
                sql = sSQL + " /*+ -- Cannot append Stack Trace!  Exception: " + ex.getMessage() + "*/";
            }
        }
        return CalServiceFactory.getCalService().hashSqlStatement( sql );
    }

    private static String addStackTrace(String sSQL)
    {
        boolean addStack = false;
        if (!s_appendStackToAllSQL)
        {
            final String upperCaseSQL = sSQL.toUpperCase( Locale.US );
            // Only reached after initStackLogging set a non-"all" value, which is when this array
            // has been built.
            for (int i = 0; i < s_queriesToAppendStackTo.length; i++)
            {
                if (upperCaseSQL.indexOf( s_queriesToAppendStackTo[i] ) != -1)
                {
                    addStack = true;
                    break;
                }
            }
        }
        else
        {
            addStack = true;
        }

        if (addStack)
        {
            // Create the stack trace string
            final StringWriter content = new StringWriter();
            final PrintWriter pw = new PrintWriter( content );
            // A throwaway exception is used only to capture the current call stack as text.
            final Exception ex = new Exception();
            ex.fillInStackTrace();
            ex.printStackTrace( pw );
            pw.flush();
            String stack = content.toString();
            pw.close();

            // Keep the stack from the last QueryEngine frame on
            final int index = stack.lastIndexOf( QUERY_ENGINE_STACK );
            if (index != -1)
            {
                // index - 1 keeps the character before "at", so the frame's leading tab is
                // retained and stripped by the replacement below.
                stack = stack.substring( index - 1 );
            }

            // Frames are joined with ";" and their "\tat " prefixes removed, so the stack fits on
            // one line inside the comment.
            stack = StringUtils.replace( stack, "\r\n", ";" );
            stack = StringUtils.replace( stack, "\tat ", "" );

            // Add the stack to the end of sql statement
            String ret = sSQL + " /*#" + stack + "*/";
            if (ret.length() >= 3990)
                ret = ret.substring( 0, 3987 ) + "*/";

            return ret;
        }
        else
        {
            return sSQL;
        }
    }
        
    /**
     * Returns true if the subsystem is enabled; false otherwise.
     */
    public static boolean isEnabled()
    {
        return CalServiceFactory.isLoaded();
    }
}
