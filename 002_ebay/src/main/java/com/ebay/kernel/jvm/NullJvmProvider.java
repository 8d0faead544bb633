package com.ebay.kernel.jvm;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.util.Properties;

/**
 * The JVM services for unsupported platforms (NULL object pattern)
 *
 */
class NullJvmProvider implements JvmProvider
{
   /**
    * Warns developers that this operation is not supported by the underlying JVM implementation.
    */
    public void doJavaDump() {
       // Each operation only logs a warning and returns, so callers go on without a dump and
       // without an exception.
       Logger.getInstance(NullJvmProvider.class).log(LogLevel.WARN, "Unable to provide JavaDump for this JRE.");
       return;
    }

    /**
    * Warns developers that this operation is not supported by the underlying JVM implementation.
    */
    public void doHeapDump() {
      Logger.getInstance(NullJvmProvider.class).log(LogLevel.WARN, "Unable to provide HeapDump for this JRE.");
      return;
   }

    /**
    * Warns developers that this operation is not supported by the underlying JVM implementation.
    */
    public void doCoreDump() {
      Logger.getInstance(NullJvmProvider.class).log(LogLevel.WARN, "Unable to provide CoreDump for this JRE.");
      return;
    }

    /**
     * Warns developers that this operation is not supported by the underlying JVM implementation.
     */
     public void startProfiling(Properties _properties) {
        // Profiling is not started here; only a warning is logged.
        Logger.getInstance(NullJvmProvider.class).log(LogLevel.WARN, "Unable to provide JavaDump for this JRE.");
        return;
     }

     /**
      * Warns developers that this operation is not supported by the underlying JVM implementation.
      */
      public void stopProfiling() {
         Logger.getInstance(NullJvmProvider.class).log(LogLevel.WARN, "Unable to provide JavaDump for this JRE.");
         return;
      }

      /**
       * Does nothing; there are no dump logs to rotate.
       */
       public void rotateDumpLogs(int dumpBackLog) {
       }
}
