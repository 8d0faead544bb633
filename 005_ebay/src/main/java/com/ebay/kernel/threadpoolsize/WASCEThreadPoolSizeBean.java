/*
 * A configuration bean for the WAS_CE container that reads and changes the HTTP and HTTPS
 * connector thread-pool sizes over JMX. init first finds an MBean server, trying the container's
 * default JMX domain and then "DefaultDomain", and only then builds the bean, whose field
 * initializers read the current maxThreads. Each read tries the connector object name first and
 * falls back to the thread-pool object name; a successful fallback switches the shared static
 * template that later updates also use. Accepted changes are written to the MBean, which is then
 * stopped and started with traffic paused around the restart.
 */
package com.ebay.kernel.threadpoolsize;

import com.ebay.af.common.spi.JmxUtils;
import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.perfmon.metrics.ThreadPoolSizeUtil;
import com.ebay.kernel.presentation.config.ServeTrafficCfg;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class WASCEThreadPoolSizeBean extends BaseConfigBean {
  private static final long serialVersionUID = 1L;

  private static HttpThreadPoolSizeListener s_listener;
  private static VetoThreadPoolSizeListener s_vetoListener;
  private static boolean s_iscore;
  private static MBeanServer s_server;
  /**
   * Read during construction, so init must already have set s_server and s_iscore. The HTTPS read
   * runs second, so its count is the one left in ThreadPoolSizeUtil.
   */
  private int m_httpThreadPoolSize = getCurrentThreadCount("http");
  private int m_httpsThreadPoolSize = getCurrentThreadCount("https");
  /**
   * #PORT# is replaced with a concrete port by getJMXObject or by the property listener.
   */
  private static final String JMX_HTTP_CONNECTOR_THREAD_POOL = "Geronimo:type=Connector,port=#PORT#,address=%2F0.0.0.0";
  private static final String JMX_THREAD_POOL = "Geronimo:type=ThreadPool,name=http-0.0.0.0-#PORT#";
  
  /**
   * The template that updates use. It starts as the connector name, is switched to JMX_THREAD_POOL
   * only by a successful fallback read, and is never switched back.
   */
  private static String USED_JMX_OBJECT_NAME = JMX_HTTP_CONNECTOR_THREAD_POOL;
  
  public static final BeanPropertyInfo HTTP_THREADPOOL_SIZE = createBeanPropertyInfo("m_httpThreadPoolSize", "HttpThreadPoolSize", true);
  public static final BeanPropertyInfo HTTPS_THREADPOOL_SIZE = createBeanPropertyInfo("m_httpsThreadPoolSize", "HttpsThreadPoolSize", true);

  private static WASCEThreadPoolSizeBean s_instance;

  /**
   * Constructs a ThreadPoolSize configuration bean.
   */
  private WASCEThreadPoolSizeBean(BeanConfigCategoryInfo category) {
    super.init(category, false);
  }
    
  /**
   * When neither MBean server is found, init returns before creating the bean, leaving s_instance
   * null and no listeners registered.
   */
  public static synchronized void init() {
  	s_iscore = AppBuildConfig.getInstance().getDeploymentSlotLC().equalsIgnoreCase("core");
  	s_server = JmxUtils.getDefaultMBeanServer(ContainerTypeEnum.WAS_CE.getDefaultJmxDomain());
    if(s_server == null) {
      Logger.getInstance(WASCEThreadPoolSizeBean.class).log(LogLevel.WARN,
  	      "Could not find MBean Server with default domain '" 
  	      + ContainerTypeEnum.WAS_CE.getDefaultJmxDomain() + "'. Will try with 'DefaultDomain'");
      s_server = JmxUtils.findMBeanServer("DefaultDomain");
      if (s_server == null) {
      	Logger.getInstance(WASCEThreadPoolSizeBean.class).log(LogLevel.ERROR, 
      	      "Could not find MBean Server with default domain 'DefaultDomain'. ThreadPoolSize Config Bean will not be created");
      	return;
      }
    }
    // Runs only once s_server is non-null, because the bean's field initializers read through it.
    s_instance = createBean();
    s_listener = new HttpThreadPoolSizeListener();
    s_vetoListener = new VetoThreadPoolSizeListener();
    s_instance.addVetoableChangeListener(s_vetoListener);
    s_instance.addPropertyChangeListener(s_listener);
  }
  
  private static WASCEThreadPoolSizeBean createBean() {
    try {
      // Any exception from registration or construction is wrapped in an InitializationException
      // that names the category ID.
      BeanConfigCategoryInfo category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
        "ebay.threadpool.ThreadPoolSizeBean", "ebay.threadpool.ThreadPoolSizeBean", "Kernel", false, true, null, "Used to modify the ThreadPoolSize.");
        WASCEThreadPoolSizeBean bean = new WASCEThreadPoolSizeBean(category);
      return  bean;
    }
    catch (Exception any) {
      String message = "ThreadPoolSizeBean was unable to register with ID " +
      "ebay.threadpool.ThreadPoolSizeBean because " +
      any.getMessage() + ".";
      throw new InitializationException(message, any);
    }
  }
  
  /**
   * For example, a non-core slot with "http" first reads maxThreads from the connector name on
   * port 8081, then tries the thread-pool name on 8081. If both reads fail, the method returns 0.
   */
  public int getCurrentThreadCount(String protocol) {
    int currentThreadCount = 0;
    ObjectName objName;
    try {
    	objName = getJMXObject(protocol, JMX_HTTP_CONNECTOR_THREAD_POOL);
      currentThreadCount = (Integer) s_server.getAttribute(objName, "maxThreads");
    } catch (Exception e) {
    	Logger.getInstance(HttpThreadPoolSizeListener.class).log(LogLevel.WARN, 
    			"Could not get Thread Count using Connector pool JMX Object, will try using JMX Thread Pool object " + e);
    	try {
    		objName = getJMXObject(protocol, JMX_THREAD_POOL);
    		currentThreadCount = (Integer) s_server.getAttribute(objName, "maxThreads");
    		// Set only after the fallback read succeeds, so updates target the object kind that
    		// answered the read.
    		USED_JMX_OBJECT_NAME = JMX_THREAD_POOL;
    	} catch (Exception e1) {
    		Logger.getInstance(HttpThreadPoolSizeListener.class).log(LogLevel.WARN,
    				"Could not get Thread Count using either of the JMX objects. The thread count will be shown as 0" + e1);
    	}
    }
    // Runs whether or not a read succeeded, so a failed read publishes 0.
    ThreadPoolSizeUtil.setMaxThreadPoolSize(currentThreadCount);
    return currentThreadCount; 
  }
  
  /**
   * "http" in any case maps to 8080 on a core slot and 8081 otherwise; every other protocol maps
   * to 8082 or 8083. Only the #PORT# marker in the template is replaced.
   */
  private ObjectName getJMXObject(String protocol, String jmxObjectTemplate) throws MalformedObjectNameException {
		ObjectName objName;
		if (s_iscore) {
			if (protocol.equalsIgnoreCase("http")) {
				objName = new ObjectName(jmxObjectTemplate.replace("#PORT#", "8080"));
			} else {
				objName = new ObjectName(jmxObjectTemplate.replace("#PORT#", "8082"));
			}
		} else {
			if (protocol.equalsIgnoreCase("http")) {
				objName = new ObjectName(jmxObjectTemplate.replace("#PORT#", "8081"));
			} else {
				objName = new ObjectName(jmxObjectTemplate.replace("#PORT#", "8083"));
			}
		}
		return objName;
  }

  private static class HttpThreadPoolSizeListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      Object newValue = evt.getNewValue();
      String info = BaseConfigBean.getBeanPropertyInfo(evt).getName();
      Logger.getInstance(HttpThreadPoolSizeListener.class).log(LogLevel.WARN, "Modifying " + info + " to : " + ((Integer)newValue).intValue());	
      ObjectName objName = null;
      // Read before the try so the finally block knows whether traffic must be turned back on.
      boolean wasTrafficEnabled = ServeTrafficCfg.isTrafficEnabled();
      try {
        if (wasTrafficEnabled) {
      	  ServeTrafficCfg.disableTraffic();
        }
        
        // The name is built from USED_JMX_OBJECT_NAME, so updates go to the same MBean kind that
        // the reads used. An unmatched property name leaves objName null, and setAttribute then
        // fails into the catch.
        if (info.equalsIgnoreCase("HttpThreadPoolSize")) { 
  	      if (s_iscore)
  	      	objName = new ObjectName(USED_JMX_OBJECT_NAME.replace("#PORT#", "8080"));
  	      else
        	  objName = new ObjectName(USED_JMX_OBJECT_NAME.replace("#PORT#", "8081"));
        }
        else if (info.equalsIgnoreCase("HttpsThreadPoolSize")) {
          if (s_iscore)
            objName = new ObjectName(USED_JMX_OBJECT_NAME.replace("#PORT#", "8082"));
          else
            objName = new ObjectName(USED_JMX_OBJECT_NAME.replace("#PORT#", "8083"));
        }
        
        // All three attributes receive the new value; for example, 40 sets maxThreads,
        // maxSpareThreads and minSpareThreads to 40.
        Attribute atr = new Attribute("maxThreads", ((Integer)newValue).intValue());
        s_server.setAttribute(objName, atr);
        Attribute atr1 = new Attribute("maxSpareThreads", ((Integer)newValue).intValue());
        s_server.setAttribute(objName, atr1);
        Attribute atr2 = new Attribute("minSpareThreads", ((Integer)newValue).intValue());
        s_server.setAttribute(objName, atr2);
        // When traffic had been on it was just disabled; the 20-second wait then lets existing
        // requests finish.
        if (wasTrafficEnabled) {
        	Thread.sleep(20000); /*Wait for the threads to complete existing jobs if traffic is enabled */
        }
        // The connector is restarted only after all three attributes are written.
        s_server.invoke(objName, "stop", null, null);
        s_server.invoke(objName, "start", null, null);
      } catch (Exception e) {
     	  // The failure is logged without its cause; traffic is still restored by the finally
     	  // block.
     	  Logger.getInstance(HttpThreadPoolSizeListener.class).log(LogLevel.WARN, "Modifying " + info + " failed");
      }
      finally {
        // Re-enables traffic after success or failure, but only when it had been on before this
        // change.
        if (wasTrafficEnabled) {
          ServeTrafficCfg.enableTraffic();
        }
      }
    }
  }

  /**
   * Logs a WARN and vetoes Integer values below 2; for example, 1 is rejected and 2 is accepted.
   */
  private static class VetoThreadPoolSizeListener implements VetoableChangeListener {
     public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
       Object newValue = evt.getNewValue();

       if (newValue instanceof Integer && (((Integer)newValue).intValue() >= 2)) {  /* Do Nothing */ }
       else {
         if (((Integer)newValue).intValue() < 2) {
           Logger.getInstance(VetoThreadPoolSizeListener.class).log(LogLevel.WARN, "Modifying ThreadPoolSize failed :ThreadPoolSize should be set to a value greater than 2.");
         }
         else {
           Logger.getInstance(VetoThreadPoolSizeListener.class).log(LogLevel.WARN, "Modifying ThreadPoolSize failed : Enter an Integer value");
         }
         throw new PropertyVetoException("Modifying ThreadPoolSize Failed ", evt);
       }
     }
  }
}
