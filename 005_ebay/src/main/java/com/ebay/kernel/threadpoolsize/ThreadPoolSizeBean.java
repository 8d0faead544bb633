/*
 * Exposes the HTTP and HTTPS connector thread-pool sizes as a configuration bean that can be
 * edited at runtime and is backed by JMX. defferedInitialize schedules init to run 30 seconds
 * later. init sets the deployment slot and the MBean server in statics before it builds the
 * singleton bean, because the bean's field initializers read the current maxThreads through that
 * server. A vetoable listener rejects values below 2. The property listener then writes an
 * accepted value onto the connector MBean and restarts it, pausing traffic around the restart when
 * traffic was being served.
 */
package com.ebay.kernel.threadpoolsize;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.presentation.config.ServeTrafficCfg;
import com.ebay.kernel.schedulednotify.ScheduledNotificationListener;
import com.ebay.kernel.schedulednotify.ScheduledNotificationManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Iterator;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class ThreadPoolSizeBean extends BaseConfigBean {
	private static final long							serialVersionUID								= 2665083011241633481L;
	private static ThreadPoolSizeBean					s_instance;
	private static HttpThreadPoolSizeListener			s_listener;
	private static VetoThreadPoolSizeListener			s_vetoListener;
	private static boolean								s_iscore;
	private static MBeanServer							s_server;
	/**
	 * Field initializers run inside the constructor, so these reads need s_server and s_iscore to
	 * be set already by init; when the JMX read fails, the field starts at 0.
	 */
	private int											m_httpThreadPoolSize							= getCurrentThreadCount("http");
	private int											m_httpsThreadPoolSize							= getCurrentThreadCount("https");

	/**
	 * Binds the property name "HttpThreadPoolSize" to m_httpThreadPoolSize;
	 * HttpThreadPoolSizeListener matches on this name to choose the HTTP connector port.
	 */
	public static final BeanPropertyInfo				HTTP_THREADPOOL_SIZE							= createBeanPropertyInfo(
																												"m_httpThreadPoolSize",
																												"HttpThreadPoolSize",
																												true);
	public static final BeanPropertyInfo				HTTPS_THREADPOOL_SIZE							= createBeanPropertyInfo(
																												"m_httpsThreadPoolSize",
																												"HttpsThreadPoolSize",
																												true);

	/**
	 * Constructs a ThreadPoolSize configuration bean.
	 */
	private ThreadPoolSizeBean(BeanConfigCategoryInfo category) {
		super.init(category, false);
	}

	/**
	 * Synchronized so the static assignments are not interleaved by concurrent calls. The order
	 * matters: createBean reads s_server and s_iscore through the field initializers, and the
	 * listeners are attached only once the bean and its initial values exist.
	 */
	private static synchronized void init() {
		// A slot of "core" in any letter case selects ports 8080 and 8082; any other slot selects
		// 8081 and 8083.
		s_iscore = AppBuildConfig.getInstance().getDeploymentSlotLC().equalsIgnoreCase("core");
		// Null when no server has this default domain; later JMX calls then fail inside their own
		// catch blocks and are logged.
		s_server = getMBeanServer("geronimo");
		s_instance = createBean();
		s_listener = new HttpThreadPoolSizeListener();
		s_vetoListener = new VetoThreadPoolSizeListener();
		// Under the java.beans vetoable-change contract, a PropertyVetoException thrown by this
		// listener stops the change.
		s_instance.addVetoableChangeListener(s_vetoListener);
		s_instance.addPropertyChangeListener(s_listener);
	}

	/**
	 * Detaches both listeners from the singleton. s_listener acts as the initialized flag, so a
	 * second call, or a call before init, returns early.
	 */
	private static void shutdown() {
		if (s_listener == null) {
			return;
		}
		s_instance.removePropertyChangeListener(s_listener);
		s_instance.removeVetoableChangeListener(s_vetoListener);
		s_listener = null;
	}

	/**
	 * Category registration and construction share one try, so any exception is wrapped in an
	 * InitializationException whose message carries the category ID and the cause's message.
	 */
	private static ThreadPoolSizeBean createBean() {
		try {
			BeanConfigCategoryInfo category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
			        "ebay.threadpool.ThreadPoolSizeBean", "ebay.threadpool.ThreadPoolSizeBean", "Kernel",
			        false, true, null, "Used to modify the ThreadPoolSize.");
			ThreadPoolSizeBean bean = new ThreadPoolSizeBean(category);
			return bean;
		} catch (Exception any) {
			String message = "ThreadPoolSizeBean was unable to register with ID ebay.threadpool.ThreadPoolSizeBean because "
			        + any.getMessage() + ".";
			throw new InitializationException(message, any);
		}
	}

	/**
	 * Delays init by 30000 ms through the default scheduled-notification manager; the alarm
	 * ignores its data argument.
	 */
	public static void defferedInitialize() {
		ScheduledNotificationManager instance = ScheduledNotificationManager.getDefaultInstance();
		instance.schedule(30000L, new ScheduledNotificationListener() {
			@Override
			public void alarm(Object data) {
				ThreadPoolSizeBean.init();
			}
		}, ThreadPoolSizeBean.class, "Deffered initialize");

	}

	/**
	 * JMX Utility to get the MBean Server with the given default domain.
	 * 
	 * @param withDefaultDomain
	 *            default domain of the wanted MBean Server
	 * @return the matching MBean Server, or null if none is found
	 */
	@SuppressWarnings("unchecked")
	private static MBeanServer getMBeanServer(String withDefaultDomain) {
		// A null domain skips the search and returns null.
		if (withDefaultDomain != null) {
			List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
			for (Iterator<MBeanServer> it = servers.iterator(); it.hasNext();) {
				MBeanServer server = it.next();
				String defaultDomain = server.getDefaultDomain();
				// The first server in the factory's list whose default domain matches exactly is
				// returned.
				if (defaultDomain.equals(withDefaultDomain)) {
					return server;
				}
			}
		}
		return null;
	}

	/**
	 * Picks a connector ObjectName from the protocol and the slot, then reads its maxThreads
	 * attribute. "http" in any case selects the HTTP port, and every other string selects the
	 * HTTPS port; for example, a non-core slot with "HTTPS" gives port 8083.
	 */
	public int getCurrentThreadCount(String protocol) {
		int currentThreadCount = 0;
		try {
			ObjectName objName;
			if (s_iscore) {
				if (protocol.equalsIgnoreCase("http")) {
					objName = new ObjectName("Geronimo:type=Connector,port=8080,address=%2F0.0.0.0");
				} else {
					objName = new ObjectName("Geronimo:type=Connector,port=8082,address=%2F0.0.0.0");
				}
			} else {
				if (protocol.equalsIgnoreCase("http")) {
					objName = new ObjectName("Geronimo:type=Connector,port=8081,address=%2F0.0.0.0");
				} else {
					objName = new ObjectName("Geronimo:type=Connector,port=8083,address=%2F0.0.0.0");
				}
			}
			// Any failure here, such as a null server, a missing MBean or a failed cast, is logged
			// at WARN, and the method returns 0.
			currentThreadCount = (Integer) s_server.getAttribute(objName, "maxThreads");
		} catch (Exception e) {
	
			Logger.getInstance(HttpThreadPoolSizeListener.class).log(LogLevel.WARN, e);
		}
		return currentThreadCount;
	}

	private static class HttpThreadPoolSizeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Runs only after the veto listener has let the value through.
			Object newValue = evt.getNewValue();
			String info = BaseConfigBean.getBeanPropertyInfo(evt).getName();
			Logger.getInstance(HttpThreadPoolSizeListener.class).log(LogLevel.WARN,
			        "Modifying " + info + " to : " + ((Integer) newValue).intValue());
			ObjectName objName = null;
			boolean trafficEnabled = false;
			try {
				// trafficEnabled records whether traffic was on, so only a listener that disabled
				// traffic turns it back on.
				trafficEnabled = ServeTrafficCfg.isTrafficEnabled();
				if (trafficEnabled) {
					ServeTrafficCfg.disableTraffic();
				}
				// The property name selects the port. An unmatched name leaves objName null, and
				// the setAttribute call below then throws into the catch.
				if (info.equalsIgnoreCase("HttpThreadPoolSize")) {
					if (s_iscore)
						objName = new ObjectName("Geronimo:type=Connector,port=8080,address=%2F0.0.0.0");
					else
						objName = new ObjectName("Geronimo:type=Connector,port=8081,address=%2F0.0.0.0");
				} else if (info.equalsIgnoreCase("HttpsThreadPoolSize")) {
					if (s_iscore)
						objName = new ObjectName("Geronimo:type=Connector,port=8082,address=%2F0.0.0.0");
					else
						objName = new ObjectName("Geronimo:type=Connector,port=8083,address=%2F0.0.0.0");
				}

				// maxThreads, maxSpareThreads and minSpareThreads all receive the same value; for
				// example, 50 sets all three to 50.
				Attribute atr = new Attribute("maxThreads", ((Integer) newValue).intValue());
				s_server.setAttribute(objName, atr);
				Attribute atr1 = new Attribute("maxSpareThreads", ((Integer) newValue).intValue());
				s_server.setAttribute(objName, atr1);
				Attribute atr2 = new Attribute("minSpareThreads", ((Integer) newValue).intValue());
				s_server.setAttribute(objName, atr2);
				if (trafficEnabled) {
					// A 10-second pause, taken only when traffic had been on and was just
					// disabled.
					Thread.sleep(10000);
				}
				// The connector is stopped and started after all three attributes are written.
				s_server.invoke(objName, "stop", null, null);
				s_server.invoke(objName, "start", null, null);
				if (trafficEnabled) {
					ServeTrafficCfg.enableTraffic();
				}
			} catch (Exception e) {
				Logger.getInstance(HttpThreadPoolSizeListener.class).log(LogLevel.WARN,
				        "Modifying " + info + " failed");
				// On failure, traffic is re-enabled only if this call disabled it; a failure of
				// that re-enable is logged and not rethrown.
				if (trafficEnabled) {
					try {
						ServeTrafficCfg.enableTraffic();
					} catch (Exception e2) {
						Logger.getInstance(HttpThreadPoolSizeListener.class).log(LogLevel.WARN, e2);
					}
				}
			}
		}
	}

	/**
	 * Vetoes Integer values below 2 after logging a WARN.
	 */
	private static class VetoThreadPoolSizeListener implements VetoableChangeListener {
		@Override
		public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
			Object newValue = evt.getNewValue();

			// For example, 2 or 500 returns at once, while 1 or 0 is logged and vetoed.
			if ((newValue instanceof Integer) && (((Integer) newValue).intValue() >= 2)) {
				return;
			} else {
				if (((Integer) newValue).intValue() < 2) {
					Logger.getInstance(VetoThreadPoolSizeListener.class).log(LogLevel.WARN,
					        "Modifying ThreadPoolSize failed :ThreadPoolSize should be set to a value greater than 2.");
				} else {
					Logger.getInstance(VetoThreadPoolSizeListener.class).log(LogLevel.WARN,
					        "Modifying ThreadPoolSize failed : Enter an Integer value");
				}
				throw new PropertyVetoException("Modifying ThreadPoolSize Failed ", evt);
			}
		}
	}
}
