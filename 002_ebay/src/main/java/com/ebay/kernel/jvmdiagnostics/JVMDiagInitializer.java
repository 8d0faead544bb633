package com.ebay.kernel.jvmdiagnostics;

import com.ebay.kernel.component.Registration;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;

public class JVMDiagInitializer
{
   /**
    * Registers the two singleton status components. It runs when the initializable is initialized.
    */
   private static synchronized void init()
   {
      MemoryMapComponentStatus memoryMapStatus = MemoryMapComponentStatus.getInstance();
      ThreadDumpComponentStatus threadDumpStatus = ThreadDumpComponentStatus.getInstance();

      // put components into registration

      Registration.registerComponent(memoryMapStatus);
      Registration.registerComponent(threadDumpStatus);

      return;
   }
   
   /**
    * Shutdown does nothing, so the registered components stay registered.
    */
   private static synchronized void stop()
   {
      return;
   }
   
   /**
    * Static initializable for controlling startup order of JVM diagnostic components
    */
   private static Initializable s_Initializable = null;

   /**
    * Returns the initializable that registers the JVM diagnostic components
    * @return initializable for the JVM diagnostic components
    */
   synchronized public static Initializable getInitializable()
   {
      // Later calls return the cached instance so the components are registered through one
      // initializable.
      if (s_Initializable != null) {
         return s_Initializable;
      }

      BaseInitializable initializable = new BaseInitializable() {
         protected void initialize(InitializationContext _ctx) {
            init();
         }

         protected void shutdown(InitializationContext _ctx) {
            stop();
         }
      };

      s_Initializable = initializable;
      return s_Initializable;
   }
}
