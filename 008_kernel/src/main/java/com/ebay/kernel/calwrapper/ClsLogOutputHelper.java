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
 * CLS (Common Logging and Statistics) log output helper
 */
public class ClsLogOutputHelper {

   // Variables to control the behavior of adding SQL stack traces to each
   // SQL statement in the CLS Event Description.
   private final static String QUERY_ENGINE_STACK = "at com.ebay.integ.dal.map.QueryEngine";
   private static boolean s_appendStackToSQL = false;
   private static boolean s_appendStackToAllSQL = false;
   private static String[] s_queriesToAppendStackTo;

   /**
    * Read SQL stack trace properties.  This property controls if SQL stack logging is enabled.
    *
    * @param sql_logging "all", or a comma separated list of SQL fragments to match
    */
   public static void initStackLogging(String sql_logging) {
      // This only ever turns flags on. A null or empty argument leaves stack logging as it was,
      // off by default.
      if (sql_logging != null && !sql_logging.equals("")) {
         s_appendStackToSQL = true;
      }

      if (s_appendStackToSQL) {
         if (!"all".equalsIgnoreCase(sql_logging)) {
            // Tokens are not trimmed, so "a, b" yields " B" with its leading space. Locale.US
            // matches the upper-casing in addStackTrace whatever the default locale is.
            StringTokenizer st = new StringTokenizer(sql_logging, ",");

            s_queriesToAppendStackTo = new String[st.countTokens()];
            for (int i = 0; i < s_queriesToAppendStackTo.length; i++) {
               s_queriesToAppendStackTo[i] = st.nextToken().toUpperCase(Locale.US);
            }
         } else {
            // "all" matches regardless of case.
            s_appendStackToAllSQL = true;
         }
      }
   }

   static public void writeLogEntry(String prefix, String data) {
      if (CalServiceFactory.isLoaded()) {
         LogEntryMessage message = new LogEntryMessage(prefix, data);
         CalServiceFactory.getCalService().write(message);
      }
   }

   static class LogEntryMessage implements ICalMessage {
      final CharSequence m_prefix;
      final CalTimeOfDay m_time;
      final CharSequence m_data;
      final int m_length;

      /**
       * The size counts characters, not encoded bytes. It also counts 4 for a null prefix or null
       * data, though nothing is written for them. For example, prefix "SQL" with 20 data
       * characters gives 3+11+1+20=35.
       */
      public LogEntryMessage(CharSequence prefix, CharSequence data) {
         this.m_prefix = prefix;
         this.m_time = new CalTimeOfDay();
         this.m_data = data;
         // 11 is the printed length of the time of day
         this.m_length = (prefix == null ? 4 : prefix.length()) +
                 11 + 1 +
                 (data == null ? 4 : data.length());
      }


      @Override
      public void putInBuffer(ByteBuffer buf, CharsetEncoder encoder) {
         /* prefix, if any. */
         if (m_prefix != null) {
            // Encoding ends input, then flush and reset so the same encoder can encode the data
            // field and the next message.
            encoder.encode(CharBuffer.wrap(m_prefix), buf, true);
            encoder.flush(buf);
            encoder.reset();
         }
         m_time.putInBuffer(buf);
         buf.put((byte) '\t');
         if (m_data != null) {
            encoder.encode(CharBuffer.wrap(m_data), buf, true);
            encoder.flush(buf);
            encoder.reset();
         }
      }

      @Override
      public void putInBuffer(StringBuilder buf) {
         if (this.m_prefix != null) {
            buf.append(this.m_prefix);
         }
         this.m_time.putInBuffer(buf);
         buf.append('\t');
         if (this.m_data != null) {
            buf.append(this.m_data);
         }
      }

      @Override
      public String toString() {
         StringBuilder buf = new StringBuilder(this.size());
         this.putInBuffer(buf);
         String str = buf.toString();
         return str;
      }

      @Override
      public String messageClass() {
         // With no prefix the class is the literal text "null".
         return m_prefix == null ? "null" : m_prefix.toString();
      }

      @Override
      public String messageType() {
         return null;
      }

      @Override
      public int size() {
         return this.m_length;
      }
   }

   /**
    * Write a sql statement into a CAL event log.
    *
    * @param sSQL the SQL statement
    * @return the statement hash, or -1 if CAL is not loaded
    */
   public static long writeSQLStmt(String sSQL) {
      String sql = sSQL;

      // If we are not on, don't enable it.
      if (!CalServiceFactory.isLoaded())
         return -1;

      // If building the stack fails, the original SQL with a note is still hashed, so the caller
      // always gets a hash.
      if (s_appendStackToSQL) {
         try {
            sql = addStackTrace(sSQL); // try add a Stack Trace
         } catch (Exception ex) {
            // If above fails... then just write original sql with a comment.
            sql = sSQL + " /*+ -- Cannot append Stack Trace!  Exception: " + ex.getMessage() + "*/";
         }
      }

      return (CalServiceFactory.getCalService().hashSqlStatement(sql));
   }


   private static String addStackTrace(String sSQL) {
      boolean addStack = false;
      if (!s_appendStackToAllSQL) {
         String upperCaseSQL = sSQL.toUpperCase(Locale.US);
         for (int i = 0; i < s_queriesToAppendStackTo.length; i++) {
            // A plain substring match on the upper-cased text, so a fragment also matches inside
            // longer words.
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

      // lastIndexOf picks the outermost QueryEngine frame. Keeping one character before it keeps
      // the tab, so the "\tat " replacement strips that frame's prefix as well.
      int index = stack.lastIndexOf(QUERY_ENGINE_STACK);
      if (index != -1)
         stack = stack.substring(index - 1);

      // Only "\r\n" line ends become ";"; other line endings stay in the text.
      stack = StringUtils.replace(stack, "\r\n", ";");
      stack = StringUtils.replace(stack, "\tat ", "");
      // info cut off if this string is longer than 4000 char.
      String ret = sSQL + " /*#" + stack + "*/";
      if (ret.length() >= 3990) {
         ret = ret.substring(0, 3987) + "*/";
      }
      return ret;
   }

   /**
    * Is CAL service loaded
    */
   public static boolean isEnabled() {
      return (CalServiceFactory.isLoaded()) ? true : false;
   }
}
