package com.ebay.kernel.jvm;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

/**
 * Chooses the JVM provider for the running JVM, from the vendor that {@link Jvm} detected:
 * <ul>
 * <li>IBM: {@link IbmJvmProvider} (java, heap and core dumps through com.ibm.jvm.Dump)</li>
 * <li>BEA: {@link JRockitJvmProvider} (profiling through the JRockit DiagnosticCommand)</li>
 * <li>any other vendor: {@link NullJvmProvider}, which only logs that the request is not
 * supported</li>
 * </ul>
 */
final class JvmProviderFactory
{
   private JvmProviderFactory() { }

   /**
    * @return a new provider for the running JVM; never null
    */
   static JvmProvider loadJvmProvider() {
      JvmProvider provider;
      // The vendor is read and a new provider built on every call, so a caller that wants one
      // provider must keep the result.
      switch (Jvm.getVendorId()) {
         case Jvm.VENDOR_IBM:
            provider = new IbmJvmProvider();
            break;
         case Jvm.VENDOR_BEA:
            provider = new JRockitJvmProvider();
            break;
         default:
            provider = new NullJvmProvider();
            break;
      }
      // Logged at INFO so the log shows which provider, and so which dump or profiling support,
      // this JVM got.
      Logger.getInstance(JvmProviderFactory.class).log(LogLevel.INFO,
         "JVM provider for " + Jvm.asString() + ": " + provider.getClass().getName());
      return provider;
   }
}
