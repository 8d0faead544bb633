package com.ebay.kernel.gc;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The GcListener class listens for changes to the GcConfigBean's GcTime
 * property. When notified of a change, a garbage collection is initiated via
 * a call to System.gc(). This listener log messages when the garbage
 * collection begins and completes on the WARN level.
 */
public class GcListener implements PropertyChangeListener {
   /**
    * The singleton instance of the GcLister class.
    */
   private static GcListener s_Listener = null;
   /**
    * the instance of the logger for this class.
    */
   private static Logger s_logger = null;
      
   /**
    * Performs singleton initialization.
    */
   public static synchronized void init() {
      // If already initialized, return
      if (s_Listener != null) {
         // Repeated calls are no-ops, so the listener is registered with the bean at most once.
         return;
      }
      
      // Get the bean
      GcConfigBean configBean = GcConfigBean.getBean();
      // Create the listener.
      s_Listener = new GcListener();
      // Add it to receive notifications whenever the bean's
      // GcTime property changes.
      configBean.addPropertyChangeListener( GcConfigBean.GC_TIME, s_Listener);
   }
   
   /*
    * Performs shutdown for the singleton.
    */
   public static synchronized void shutdown() {
      // Safe to call without a prior init(), or twice in a row.
      if (s_Listener == null) {
         return;
      }
      
      // Get the bean
      GcConfigBean configBean = GcConfigBean.getBean();
      // Remove the listener
      configBean.removePropertyChangeListener( s_Listener );
      // Clearing the field lets a later init() register a fresh listener; without it init() would
      // return early and no GC would ever be triggered again.
      s_Listener = null;
   }
   
   /**
    * Private constructor to prevent instantiations outside of this class.
    */
   private GcListener() {
   }

 
   /**
    * When the GcConfigBean's GcTime property changes, this method performs a System.gc().
    */
   public void propertyChange(PropertyChangeEvent evt) {
      
      // Log a message at WARN level indicating a garbage collection is starting. 
      Message msg;
      // Every GcTime change event triggers a GC, whatever its old or new value; the event contents
      // are never read.
      msg = new Message( MessageId.GC_BEGIN, Args.with(getClass().getName()));
      getLogger().log(
            LogLevel.WARN,
            msg );
      
      // Make the gc call
      System.gc();
      
      // Log a message at WARN level indicating a garbage collection is complete.
      msg = new Message( MessageId.GC_END, Args.with(getClass().getName()));
      getLogger().log(
            LogLevel.WARN,
            msg );
   }
   
  /**
   * Lazy and unsynchronized: two threads may both create a logger, which is harmless because
   * either instance serves.
   */
  private static Logger getLogger() {
      if(s_logger == null) {
         s_logger = Logger.getInstance( GcListener.class );
      }
      
      return s_logger;
   }

}
