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
 *  Writes log entries and SQL statements to the CAL service.
 */
public class ClsLogOutputHelper 
{
	private final static String QUERY_ENGINE_STACK = "at com.ebay.integ.dal.map.QueryEngine";
	private static boolean s_appendStackToSQL = false;
	private static boolean s_appendStackToAllSQL = false;
	private static String[] s_queriesToAppendStackTo;

	/**
	 * Init stack tracing.  Set env variables and flag
	 * @param value   Value should be 'all' or list of queries to insert stack trace into SQL
	 */
	public static void initStackLogging(String value){
		// Any non-empty value turns stack logging on; null or "" leaves the earlier setting in
		// place.
		if( value != null && !value.equals(""))
			s_appendStackToSQL = true; 
		if( s_appendStackToSQL ){
			// "all" is matched without regard to case; anything else is a comma list of query
			// fragments, upper-cased so matching is case-insensitive.
			if( "all".equalsIgnoreCase(value))
				s_appendStackToAllSQL = true;
			else {
				StringTokenizer st = new StringTokenizer(value, ",");
				s_queriesToAppendStackTo = new String[st.countTokens()];
				for( int i=0; i<s_queriesToAppendStackTo.length; i++){
					s_queriesToAppendStackTo[i] = st.nextToken().toUpperCase(Locale.US);
				}
			}
		}
	}
	
	/**
	 * Write a prefixed, timestamped log entry to the CAL server.
	 * @param prefix
	 * @param data
	 */
	public static void writeLogEntry(String prefix, String data) {
		if (CalServiceFactory.isLoaded()) {
           LogEntryMessage message = new LogEntryMessage(prefix, data);
			CalServiceFactory.getCalService().write(message);
		}
	}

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
			// Four characters stand in for a null prefix or null data, plus 11 for the time and 1
			// for the tab.
			m_length = (prefix == null ? 4 : prefix.length())
				       + 11
					   + 1
					   + (data == null ? 4  : data.length());
		}

		public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder)
		{
			// A null prefix or null data writes nothing here, though size() counted four
			// characters for it.
			if (m_prefix != null) {
				encoder.encode(CharBuffer.wrap(m_prefix), buf, true);
				encoder.flush(buf);
				encoder.reset();
			}
			m_time.putInBuffer(buf);
			buf.put((byte) 9);
			if (m_data != null) {
				encoder.encode(CharBuffer.wrap(m_data), buf, true);
				encoder.flush(buf);
				encoder.reset();
			}
		}

        /**
         * @see com.ebay.kernel.cal.ICalMessage#putInBuffer(java.lang.StringBuilder)
         */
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

        public String toString() {
            StringBuilder buf = new StringBuilder(size());
            this.putInBuffer(buf);
            String result = buf.toString();
            return result;  
        }

        /**
         * @see com.ebay.kernel.cal.ICalMessage#messageClass()
         */
        public String messageClass() {
            return m_prefix == null ? "null" : m_prefix.toString();
        }

        /**
         * @see com.ebay.kernel.cal.ICalMessage#messageType()
         */
        public String messageType() {
            return null;
        }

        /**
         * @see com.ebay.kernel.cal.ICalMessage#size()
         */
        public int size() {
            return m_length;
        }
        
	}

	
	/**
	 * Log SQL Statement out to CalServer
	 * @param sSQL
	 * @return the statement hash, or -1 if the CAL service is not loaded
	 */
	public static long writeSQLStmt(String sSQL) {
		// Returns -1 without hashing when CAL is not loaded.
		if (!CalServiceFactory.isLoaded()) {
			return -1;
        }
		String sql = sSQL;
		if (s_appendStackToSQL) {
			try {
				sql = addStackTrace(sSQL);
			} catch (Exception ex) {
				sql = sSQL + " /*+ -- Cannot append Stack Trace!  Exception: " + ex.getMessage() + "*/";
			}
		}
		return CalServiceFactory.getCalService().hashSqlStatement(sql);
	}
    
	/**
	 * Append the current stack trace to a SQL query as a comment
	 * @param sSQL  Original SQL query passed into Log engine
	 * @return String	SQL query with stack trace.
	 */
	private static String addStackTrace(String sSQL){
		boolean addStack = false;
		// Fragments are matched as substrings of the upper-cased SQL; the first hit is enough.
		if( !s_appendStackToAllSQL){	
			String upperCaseSQL = sSQL.toUpperCase(Locale.US);
			for( int i=0;i<s_queriesToAppendStackTo.length; i++){
				if( upperCaseSQL.indexOf(s_queriesToAppendStackTo[i]) != -1){
					addStack = true;
					break;
				}
			}	
		} else
			addStack = true;
		if( !addStack )
			return sSQL; 
		StringWriter content = new StringWriter();
		PrintWriter pw = new PrintWriter(content);
		Exception ex = new Exception();
		ex.fillInStackTrace();
		ex.printStackTrace(pw);
		pw.flush();
		String stack = content.toString();
		pw.close();
		// Frames above the outermost QueryEngine frame are dropped; index-1 keeps the tab before
		// "at".
		int index = stack.lastIndexOf(QUERY_ENGINE_STACK);
		if( index != -1)
			stack = stack.substring(index-1);	// keep the outermost QueryEngine frame and its callers
		// Line breaks and "\tat " prefixes are removed so the whole trace sits on one line inside
		// the comment.
		stack = StringUtils.replace(stack, "\r\n", ";");
		stack = StringUtils.replace(stack, "\tat ", "");
		String ret = sSQL + " /*#" + stack + "*/";
		if( ret.length() >= 3990) 
			ret = ret.substring(0,3987) + "*/";
		return ret;
	}

	/**
	 * @return whether the CAL service is loaded
	 */
	public static boolean isEnabled() {
		return CalServiceFactory.isLoaded();
	}

}
