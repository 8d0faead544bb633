package com.ebay.kernel.jvm;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;
import com.ebay.kernel.initialization.InitializationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 *
 * <p>This is the configuration bean that triggers JVM dumps and profiling through the Jvm provider
 *
 * <p>The following Configuration properties can be manipulated
 *
 *<ul><strong>JvmConfigBean</strong>
 *      <li>JavaDump</li>
 *      <li>HeapDump</li>
 *      <li>CoreDump</li>
 *      <li>StartProfiling</li>
 *      <li>StopProfiling</li>
 *      <li>ProfilingStatus</li>
 *      <li>ProfilingDuration</li>
 *      <li>ProfileLatency</li>
 *      <li>ProfilingDepth</li>
 *      <li>DumpBacklog</li>
 *</ul>
 *
 */
public class JvmConfigBean extends BaseConfigBean
{
   /**
    * The same id serves as both the category id and the category name when getBean creates the
    * category.
    */
   private static final String CONFIG_CATEGORY_ID = "ebay.kernel.jvm";

   /** This is the configuration option to perform a java thread dump. Set this to any Date value in comparison to the previous Date value to produce the dump */
   private static final String ATTRIBUTE_JAVA_DUMP = "JavaDump";

   /** This is the configuration option to perform a java heap dump.  Set this to any Date value in comparison to the previous Date value to produce the dump */
   private static final String ATTRIBUTE_HEAP_DUMP = "HeapDump";

   /** This is the configuration option to perform a java core dump.  Set this to any Date value in comparison to the previous Date value to produce the dump */
   private static final String ATTRIBUTE_CORE_DUMP = "CoreDump";

   /** This is the configuration option start java method profiling.  Set this to any Date value in comparison to the previous Date value to start profiling */
   private static final String ATTRIBUTE_START_PROFILING = "StartProfiling";

   /** This is the configuration option stop java method profiling.  Set this to any Date value in comparison to the previous Date value to stop profiling */
   private static final String ATTRIBUTE_STOP_PROFILING = "StopProfiling";

   /** This is the configuration option holding the profiling status. It is set to true once profiling has been started. */
   private static final String ATTRIBUTE_PROFILING_STATUS = "ProfilingStatus";

   /** This is the configuration option for the profiling duration passed to the profiling engine.  Default is 600. */
   public static final String ATTRIBUTE_PROFILING_DURATION = "ProfilingDuration";

   /** This is the configuration option for whether the profiling engine should profile for I/O latency.  Default is false.*/
   public static final String ATTRIBUTE_PROFILE_LATENCY = "ProfileLatency";

   /** This is the configuration option for the profiling depth.  Default is 16.*/
   public static final String ATTRIBUTE_PROFILING_DEPTH = "ProfilingDepth";

   /** This is the configuration option to specify the number of dump logs to keep.
    * Default is 3.
    * The dump backlog is only read at startup.
    */
   public static final String ATTRIBUTE_DUMP_BACKLOG = "DumpBacklog";

   /** single instance of this configuration value */
   private static JvmConfigBean s_instance = null;

   /** private member to hold the value for the Java thread dump configuration option */
   private Date m_javaDump;

   /** private member to hold the value for the heap dump configuration option */
   private Date m_heapDump;

   /** private member to hold the value for the core dump configuration option */
   private Date m_coreDump;

   /** private member to hold the value for the java method profiling start configuration option */
   private Date m_startProfiling;

   /** private member to hold the value for the java method profiling stop configuration option */
   private Date m_stopProfiling;

   /** private member to hold the value for the java method profiling status indicator configuration option */
   private boolean m_profilingStatus;

   /** private member to hold the value for the java method profiling length configuration option */
   private int m_profilingDuration;

   /** private member to hold the value for the java method profiling stack depth configuration option */
   private int m_profilingDepth;

   /** private member to hold the value for the java method I/O latency configuration option */
   private boolean m_profileLatency;

   /** private member to hold the number of dump logs to keep */
   private int m_dumpBacklog;

   /** Bean property info for the ATTRIBUTE_JAVA_DUMP configuration option*/
   final public static BeanPropertyInfo JAVA_DUMP = createBeanPropertyInfo("m_javaDump", ATTRIBUTE_JAVA_DUMP, true);

   /** Bean property info for the ATTRIBUTE_HEAP_DUMP configuration option*/
   final public static BeanPropertyInfo HEAP_DUMP = createBeanPropertyInfo("m_heapDump", ATTRIBUTE_HEAP_DUMP, true);

   /** Bean property info for the ATTRIBUTE_CORE_DUMP configuration option*/
   final public static BeanPropertyInfo CORE_DUMP = createBeanPropertyInfo("m_coreDump", ATTRIBUTE_CORE_DUMP, true);

   /** Bean property info for the ATTRIBUTE_START_PROFILING configuration option*/
   final public static BeanPropertyInfo START_PROFILING = createBeanPropertyInfo("m_startProfiling", ATTRIBUTE_START_PROFILING, true);

   /** Bean property info for the ATTRIBUTE_STOP_PROFILING configuration option*/
   final public static BeanPropertyInfo STOP_PROFILING = createBeanPropertyInfo("m_stopProfiling", ATTRIBUTE_STOP_PROFILING, true);

   /** Bean property info for the ATTRIBUTE_PROFILING_STATUS configuration option*/
   final public static BeanPropertyInfo PROFILING_STATUS = createBeanPropertyInfo("m_profilingStatus", ATTRIBUTE_PROFILING_STATUS, true);

   /** Bean property info for the ATTRIBUTE_PROFILING_DURATION configuration option*/
   final public static BeanPropertyInfo PROFILING_DURATION = createBeanPropertyInfo("m_profilingDuration", ATTRIBUTE_PROFILING_DURATION, true);

   /** Bean property info for the ATTRIBUTE_PROFILE_LATENCY configuration option*/
   final public static BeanPropertyInfo PROFILE_LATENCY = createBeanPropertyInfo("m_profileLatency", ATTRIBUTE_PROFILE_LATENCY, true);

   /** Bean property info for the ATTRIBUTE_PROFILING_DEPTH configuration option */
   final public static BeanPropertyInfo PROFILING_DEPTH = createBeanPropertyInfo("m_profilingDepth", ATTRIBUTE_PROFILING_DEPTH, true);

   /** Bean property info for the ATTRIBUTE_DUMP_BACKLOG configuration option */
   final public static BeanPropertyInfo DUMP_BACKLOG = createBeanPropertyInfo("m_dumpBacklog", ATTRIBUTE_DUMP_BACKLOG, true);

   /**
    * Create a <code>JvmConfigBean</code> object containing the JVM dump and profiling properties
    * @param _category Configuration category for these JVM config attributes
    * @param _configControlled <b>true</b> initial configuration values are loaded from the Config system
    *                          <b>false</b> configuration is programatically controlled
    */
   public JvmConfigBean(BeanConfigCategoryInfo _category, boolean _configControlled)
   {
      /* initialize date with current time */
      m_javaDump = Calendar.getInstance().getTime();
      m_heapDump = Calendar.getInstance().getTime();
      m_coreDump = Calendar.getInstance().getTime();

      // Start and stop dates are also set to the construction time, so they are the baseline that
      // a later, different date is compared against.
      m_startProfiling = Calendar.getInstance().getTime();
      m_stopProfiling = Calendar.getInstance().getTime();

      // profiling is not running initially
      m_profilingStatus = false;

      // default profiling duration
      m_profilingDuration = 600;

      // default profiling stack depth
      m_profilingDepth = 16;

      // Profiling for I/O latency is off by default.
      m_profileLatency = false;

      // default number of dump logs to keep
      m_dumpBacklog = 3;

      // Any property changes made while init loads values happen before the listener below is
      // registered, so they never reach the Jvm provider.
      init(_category, _configControlled);

      // dispatch property changes to the Jvm provider
      addPropertyChangeListener(new PropertyChangeListener() {
          // Runs for every property change on this bean and forwards dump and profiling requests
          // to the Jvm singleton.
          public void propertyChange(PropertyChangeEvent evt) {

             // get bean property info for event
             BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);

             // Matched by identity against the static BeanPropertyInfo constants, so the event
             // must carry those same instances.
             if (info == JAVA_DUMP) {
                Jvm.getInstance().doJavaDump();
             }
             else if (info == HEAP_DUMP) {
                Jvm.getInstance().doHeapDump();
             }
             else if (info == CORE_DUMP) {
                Jvm.getInstance().doCoreDump();
             }
             else if (info == START_PROFILING) {
                // Only one profiling session at a time: a start request while the status is true
                // is rejected with an exception.
                if ( m_profilingStatus ) {
                   throw new JvmProviderException("BeanPropertyInfo : Recording in progress  Not starting another one." + JvmConfigBean.class.getName());
                }
                Properties props = new Properties();
                // Duration, latency and depth are the current bean values, stored as boxed Integer
                // and Boolean objects under the public attribute names.
                props.put(ATTRIBUTE_PROFILING_DURATION, m_profilingDuration);
                props.put(ATTRIBUTE_PROFILE_LATENCY, m_profileLatency);
                props.put(ATTRIBUTE_PROFILING_DEPTH, m_profilingDepth);
                Jvm.getInstance().doStartProfiling(props);
                // The status is set only after doStartProfiling returns, so an exception from the
                // provider leaves it false.
                changeProperty(PROFILING_STATUS, m_profilingStatus, true);
                m_profilingStatus = true;
             }
             else if (info == STOP_PROFILING) {
                // A stop request while the status is false is ignored.
                if ( m_profilingStatus ) {
                   Jvm.getInstance().doStopProfiling();
                   changeProperty(PROFILING_STATUS, m_profilingStatus, false);
                   m_profilingStatus = false;
                }
             }
             else if (info == PROFILING_STATUS || info == PROFILING_DURATION || info == PROFILE_LATENCY
                   || info == PROFILING_DEPTH || info == DUMP_BACKLOG) {
                // These values are read where they are used, so there is nothing to dispatch.
             }
             else {
                // Any property without a dispatch branch above is rejected with an exception.
                throw new JvmProviderException("BeanPropertyInfo " + info.getName() + " is not supported by " + JvmConfigBean.class.getName());
             }
          }
       });
   }

   /**
    * static Initializable for helping with config system initialization
    */
   private static Initializable s_Initializable = null;

   /**
    * Used to get the initialization instance controlling the configuration of this component.
    * Initializing creates the bean and rotates the dump logs; shutdown releases the bean.
    * @return <code>Initializable</code> instance controlling the config bean
    */
   synchronized public static Initializable getInitializable()
   {
      // A single initializable is created and reused until its shutdown clears it.
      if (s_Initializable != null) {
         return s_Initializable;
      }

      BaseInitializable initializable = new BaseInitializable() {
         protected void initialize(InitializationContext _ctx) {
            // Creating the bean here loads its config, so the backlog read on the next line is the
            // configured value. The backlog is used only at this point, which is why later changes
            // have no effect.
            getBean();
            Jvm.getInstance().doRotateDumpLogs(JvmConfigBean.getBean().m_dumpBacklog);
         }

         protected void shutdown(InitializationContext _ctx) {
            // Clearing both singletons lets the next getInitializable and getBean calls build
            // fresh instances.
            s_instance = null;
            s_Initializable = null;
         }
      };

      s_Initializable = initializable;
      return s_Initializable;
   }

   /**
    * Called to update the date value for this configuration option. This <b>must</b> be called in order for
    * the property change event and processing (in the registered listener) to occur.
    */
   public void javaDump() {
      // The current time is the new value, so each call carries a newer date than the stored one.
      changeProperty(JAVA_DUMP, m_javaDump, Calendar.getInstance().getTime());
      return;
   }

   /**
    * Called to update the date value for this configuration option.This <b>must</b> be called in order for
    * the property change event and processing (in the registered listener) to occur.
    */
   public void heapDump() {
      // Same pattern as javaDump: a new timestamp is the change that triggers the heap dump.
      changeProperty(HEAP_DUMP, m_heapDump, Calendar.getInstance().getTime());
      return;
   }

   /**
    * Called to update the date value for this configuration option.This <b>must</b> be called in order for
    * the property change event and processing (in the registered listener) to occur.
    */
   public void coreDump() {
      // Same pattern as javaDump: a new timestamp is the change that triggers the core dump.
      changeProperty(CORE_DUMP, m_coreDump, Calendar.getInstance().getTime());
      return;
   }

   /**
    * Gets the singleton instance of this configuration bean, creating it on first use.
    * @return instance of <code>JvmConfigBean</code> object
    */
   public static JvmConfigBean getBean()
   {
      // Fast path without locking once the bean exists. The locked block re-checks so that only
      // one bean is created.
      if (s_instance != null) {
         return s_instance;
      }

      synchronized (JvmConfigBean.class) {
         if (s_instance == null) {
            try {
               // The category is config-controlled. Its description warns operators not to trigger
               // dumps under heavy load.
               BeanConfigCategoryInfo category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CONFIG_CATEGORY_ID, CONFIG_CATEGORY_ID, "ebay.kernel", false, true, null, "Used to produce Java Thread And Heap Dumps.  DO NOT execute under heavy load.", true);
               s_instance = new JvmConfigBean(category, true);
            }
            // catch any exceptions thrown and wrap an initialization exception around them
            catch (Exception any) {
               // Any construction failure is wrapped in InitializationException and s_instance
               // stays null, so the next call tries again.
               throw new InitializationException(any);
            }
         }
      }
      return s_instance;
   }
}
