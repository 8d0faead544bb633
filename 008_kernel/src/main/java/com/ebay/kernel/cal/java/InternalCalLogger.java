package com.ebay.kernel.cal.java;

import com.ebay.kernel.logger.Logger;

import java.io.PrintStream;

/**
 * Minimal logger used internally by CAL that writes to a print stream.
 */
public class InternalCalLogger {


   /**
    * Writes each line to the given stream, prefixed with "CAL-: " or "CAL-ERROR: ".
    */
   static class DefaultInternalCalLogger implements IInternalCalLogger {

      final PrintStream m_stream;
      public DefaultInternalCalLogger(PrintStream stream) {
         m_stream = stream;
      }

      public boolean isDebugEnabled() {
         // The debug check uses the kernel Logger's setting, not the stream, so turning debug on
         // changes only the debug() output.
         return Logger.getInstance(InternalCalLogger.class).isDebugEnabled();
      }

      public void debug(CharSequence arg, CharSequence... moreArguments) {
         if(!isDebugEnabled())
            return;
         log(arg, moreArguments);
      }

      public void log(CharSequence arg, CharSequence... moreArguments) {


         // The capacity is only a starting guess; the builder grows as the arguments are appended.
         StringBuilder buf = new StringBuilder(2*arg.length());
         buf.append("CAL-: ");
         putArgsInBuffer(buf, arg, moreArguments);
         m_stream.println(buf.toString());
      }


      public void error(CharSequence arg, CharSequence... moreArguments) {
         StringBuilder buf = new StringBuilder(2*arg.length());
         buf.append("CAL-ERROR: ");
         putArgsInBuffer(buf, arg, moreArguments);
         m_stream.println(buf.toString());



      }

      private void putArgsInBuffer(StringBuilder buf, CharSequence arg, CharSequence... moreArguments) {
         buf.append(arg);
         // The arguments are joined with single spaces and no other separator.
         for(int i=0; i<moreArguments.length;i++) {
            buf.append(' ');
            buf.append(moreArguments[i]);
         }

      }
   }

   public final static IInternalCalLogger DEFAULT = new DefaultInternalCalLogger(System.out);
   /**
    * Volatile so an instance installed by setInstance is seen by other threads without locking.
    */
   private static volatile IInternalCalLogger s_instance =  DEFAULT;

   public static void error(CharSequence arg, CharSequence... moreArguments) {
      s_instance.error(arg, moreArguments);
   }

   public static void log(CharSequence arg, CharSequence... moreArguments) {
      s_instance.log(arg, moreArguments);
   }

   public static void debug(CharSequence arg, CharSequence... moreArguments) {
      s_instance.debug(arg, moreArguments);
   }

   /**
    * @return The current log instance
    */
   public static IInternalCalLogger getInstance() {
      return s_instance;
   }

   /**
    * @return true if debug logging is on
    */
   public static boolean isDebugEnabled() {
      return s_instance.isDebugEnabled();
   }

   /**
    * @param instance Install an initialized instance of the log. This only
    * works if you check the log instance before all logging is done. This should
    * only happen somewhere in a static initializer section in the beginning.
    */
   public static void setInstance(IInternalCalLogger instance) {
      // A null instance is not rejected and would make every later logging call throw.
      s_instance = instance;
   }
   /**
    * Appends an exception's name, message and stack trace to the buffer,
    * one stack element per line.
    *
    * @param buf
    * @param throwable
    * @return buf
    */
   public static StringBuilder toBuffer(StringBuilder buf, Throwable throwable) {
      if (throwable == null) {
         return buf;
      }
      String msg = throwable.getLocalizedMessage();
      String name = throwable.getClass().getName();
      // With no message, only the class name is written and no newline follows it, so the first
      // "\tat" line follows on the same line.
      if (msg == null) {
         buf.append(name);
      } else {
         buf.ensureCapacity(name.length() + 2 + msg.length() + 200);
         buf.append(name).append(": ").append(msg);
         buf.append("\n");
      }
      StackTraceElement[] stackTrace = throwable.getStackTrace();
      for (int i = 0; i < stackTrace.length; i++) {
         buf.append("\tat " + stackTrace[i]);
         buf.append("\n");
      }
      return buf;
   }

   /**
    * Appends the stack trace to the buffer starting at the specified element,
    * one stack element per line.
    *
    * @param buf
    * @param stackTrace
    * @param startElement
    * @return buf
    */
   public static StringBuilder toBuffer(StringBuilder buf,
         StackTraceElement[] stackTrace, int startElement) {
      // A startElement past the end writes nothing; a negative one throws
      // ArrayIndexOutOfBoundsException.
      for (int i = startElement; i < stackTrace.length; i++) {
         buf.append("\tat " + stackTrace[i]);
         buf.append("\n");
      }
      return buf;
   }
}
