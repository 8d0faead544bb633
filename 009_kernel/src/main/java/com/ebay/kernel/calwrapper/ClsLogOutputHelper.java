/*
 * Sends log entries and SQL statements to the CAL service that CalServiceFactory provides, but
 * only while CAL is loaded and not suppressed. A log entry is wrapped in LogEntryMessage, which
 * renders the prefix, the time, a tab and the data either as text or as encoded bytes. SQL goes to
 * the service's hashSqlStatement. If initStackLogging has run first with a non-empty value,
 * writeSQLStmt first appends a condensed stack trace to matching statements, using the static
 * flags it set.
 */
package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.CalTimeOfDay;
import com.ebay.kernel.cal.ICalMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.util.Locale;
import java.util.StringTokenizer;

/**
* Helper class for writing CLS log output.
*/
public class ClsLogOutputHelper {
    private static final String QUERY_ENGINE_STACK = "at com.ebay.integ.dal.map.QueryEngine";
    private static boolean s_appendStackToSQL = false;
    private static boolean s_appendStackToAllSQL = false;
    /**
     * Upper-cased substrings to look for in SQL; set only when the configured value is non-empty
     * and not "all".
     */
    private static String[] s_queriesToAppendStackTo;

    public static void initStackLogging(String value) {
        // A null or empty value leaves every flag as it was.
        if (value != null && !value.equals("")) {
            s_appendStackToSQL = true;
        }

        if (s_appendStackToSQL) {
            if ("all".equalsIgnoreCase(value)) {
                s_appendStackToAllSQL = true;
            } else {
                // Tokens are not trimmed, so "sel_a, upd_b" yields "SEL_A" and " UPD_B" with its
                // leading space.
                StringTokenizer st = new StringTokenizer(value, ",");
                s_queriesToAppendStackTo = new String[st.countTokens()];
                for (int i = 0; i < s_queriesToAppendStackTo.length; i++) {
                    s_queriesToAppendStackTo[i] = st.nextToken().toUpperCase(Locale.US);
                }
            }

        }
    }

    /**
	 * Writes a log entry to the CAL service, unless CAL is not loaded or logging is suppressed.
	 * @param prefix prefix of the log entry, such as a transaction name
	 * @param data The data being logged
	 */
    public static void writeLogEntry(String prefix, String data) {
		if (CalServiceFactory.isLoaded() && !CalLoggerConfig.isSuppressed())
		{
			LogEntryMessage message = new LogEntryMessage(prefix, data);
			CalServiceFactory.getCalService().write(message);
		}
	}
    
    /** 
     * CAL message format for a log entry
     */
    static class LogEntryMessage implements ICalMessage
    {
    	/** prefix such as transaction name */
        final CharSequence m_prefix;
        /** time of this log entry */
        final CalTimeOfDay m_time;
        
        final CharSequence m_data;
        final int m_length;
        
        public LogEntryMessage(CharSequence prefix, CharSequence data)
        {
            m_prefix = prefix;
    		m_time = new CalTimeOfDay();
        	m_data = data;
        	// Size estimate: prefix length (4 when null), plus the constant 11, plus 1 for the
        	// tab, plus data length (4 when null). For prefix "TX" and data "abc" this is
        	// 2+11+1+3=17. It serves as the capacity of the StringBuilder in toString.
        	m_length = ((prefix == null) ? 4 : prefix.length()) + 11 + 1 + ((data == null) ? 4 : data.length());
        }
        
        public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder)
        {
        	if(m_prefix != null)
        	{
        		// Each section is encoded as complete input, then flushed and reset so the same
        		// encoder can start the data section afresh.
        		encoder.encode(CharBuffer.wrap(m_prefix), buf, true);
        		encoder.flush(buf);
           		encoder.reset();
        	}
        	m_time.putInBuffer(buf);
        	// Byte 9 is the tab, matching the '\t' of the text form.
        	buf.put((byte)9);
        	if(m_data != null)
        	{
        		encoder.encode(CharBuffer.wrap(m_data), buf, true);
        		encoder.flush(buf);
        		encoder.reset();
        	}
        }
        
        public void putInBuffer(StringBuilder buf) {
            if (m_prefix != null) {
                buf.append(m_prefix);
            }
            m_time.putInBuffer(buf);
            buf.append('\t');
            if (m_data != null) {
                buf.append(m_data);
            }
        }        
        
        public String toString()
        {
            StringBuilder buf = new StringBuilder(this.size());
            putInBuffer(buf);
            String str = buf.toString();
            return str;
        }
        
        public String messageClass()
        {
            return (m_prefix == null) ? "null" : m_prefix.toString();
        }
        
        public String messageType()
        {
        	return null;
        }
        
        public int size()
        {
            return m_length;
        }        
    }
	
	
   	/**
	 * Hashes the SQL statement through the CAL service, optionally appending
	 * the caller's stack trace to it first.
	 * @param sSQL the SQL statement
	 * @return the hash, or -1 if CAL is not loaded or logging is suppressed
	 */
    public static long writeSQLStmt(String sSQL) {
        // Skipped entirely, returning -1, when CAL is not loaded or logging is suppressed.
        if (CalServiceFactory.isLoaded() && !CalLoggerConfig.isSuppressed()) {
            String sql = sSQL;
            if (ClsLogOutputHelper.s_appendStackToSQL) {
                try {
                    sql = ClsLogOutputHelper.addStackTrace(sSQL);
                } catch (Exception ex) {
                    // If building the trace fails, the SQL still goes out with an SQL comment
                    // holding the exception message.
                    sql = sSQL + " /*+ -- Cannot append Stack Trace!  Exception: " + ex.getMessage() + "*/";
                }
            }

            return CalServiceFactory.getCalService().hashSqlStatement(sql);
        } else {
            return -1;
        }
    }



    

    private static String addStackTrace(String sSQL) {

        boolean addStack = false;
        // Matching is case-insensitive, because the SQL is upper-cased just as the configured
        // tokens were.
        if (!s_appendStackToAllSQL) {
            String upperCaseSQL = sSQL.toUpperCase(Locale.US);
            for (int i = 0; i < s_queriesToAppendStackTo.length; i++) {

                if (upperCaseSQL.indexOf(s_queriesToAppendStackTo[i]) != -1) {
                    addStack = true;
                    break;
                }
            }
        } else {
            addStack = true;
        }

        if (!addStack) {
            return sSQL;
        }
        
        StringWriter content = new StringWriter();
        PrintWriter pw = new PrintWriter(content);

        Exception ex = new Exception();
        ex.fillInStackTrace();
        ex.printStackTrace(pw);
        pw.flush();
        String stack = content.toString();
        pw.close();

        int index = stack.lastIndexOf(ClsLogOutputHelper.QUERY_ENGINE_STACK);

        if (index != -1) {
            // Cutting one character earlier keeps the tab before the last QueryEngine frame, so
            // the "\tat " removal below also strips that frame's prefix.
            stack = stack.substring(index - 1);
        }

        // Only CRLF breaks become semicolons. For example, "\tat A.b(A.java:1)\r\n\tat
        // C.d(C.java:2)" ends as "A.b(A.java:1);C.d(C.java:2)".
        stack = stack.replace("\r\n", ";");
        stack = stack.replace("\tat ", "");
        String ret = sSQL + " /*#" + stack + "*/";
        if (ret.length() >= (4000 - 10)) {
            ret = ret.substring(0, (4000 - 13)) + "*/";
        }
        
        return ret;
    }
    
    
    public static boolean  isEnabled()
    {
    	// Unlike the write methods, this ignores suppression.
    	return CalServiceFactory.isLoaded();
    }
}
