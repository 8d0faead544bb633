package com.ebay.kernel.jvm;

import java.util.Properties;

/**
 * Specifies the interface for JVM dump and profiling services.
 * All calls this are dependant on whether the JVM provider implementation supports the feature.
 * Could throw a <code>JvmProviderException</code> if the provider does not have resources available to perform the operation.
 *
 */
interface JvmProvider
{
   /**
    * Generates a Java thread dump. This method may throw a <code>JvmProviderException</code> if this operation
    * is not supported by the underlying implementation.
    */
   void doJavaDump();

   /**
    * Generates a JVM Heap dump. This method may throw a <code>JvmProviderException</code> if this operation
    * is not supported by the underlying implementation.
    */
   void doHeapDump();

   /**
    * Generates a JVM core dump. This method may throw a <code>JvmProviderException</code> if this operation
    * is not supported by the underlying implementation.
    */
   void doCoreDump();

   /**
    *  start profiling
    * @param _properties profiling settings
    */
   void startProfiling(Properties _properties);

   /**
    * stop profiling
    */
   void stopProfiling();

   /**
    * Removes the backlog of java, heap and core dumps, keeping the given number of dumps.
    */
   void rotateDumpLogs(int dumpBacklog);
}
