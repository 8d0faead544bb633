package com.ebay.kernel.threadpoolsize;

import com.ebay.af.common.spi.JmxUtils;
import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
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
import java.util.Collection;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * This class implements a singleton ThreadPoolSize Config Bean which allows to update the ThreadPoolSize.
 * This is a G3 specific implementation of the ThreadPoolSizeBean.
 *
 */
public class G3ThreadPoolSizeBean extends BaseConfigBean {

	private static final long serialVersionUID = 1L;

	private int m_defaultThreadPoolMinSize = 0;
	private int m_defaultThreadPoolMaxSize = 0;

	/*
	 * default thread pool min size property info
	 */
	public static final BeanPropertyInfo DEFAULT_THREAD_POOL_MIN_SIZE = createBeanPropertyInfo("m_defaultThreadPoolMinSize", "DefaultThreadPoolMinSize", true);

	/*
	 * default thread pool max size property info
	 */
	public static final BeanPropertyInfo DEFAULT_THREAD_POOL_MAX_SIZE = createBeanPropertyInfo("m_defaultThreadPoolMaxSize", "DefaultThreadPoolMaxSize", true);

	/*
	 *  g3 container MBeanServer
	 */
	private static MBeanServer s_server;

	/*
	 * G3 Config Bean instance
	 */
	private static G3ThreadPoolSizeBean s_instance;

	/**
	 * Constructor.
	 * @param category
	 */
	private G3ThreadPoolSizeBean(BeanConfigCategoryInfo category) {
		// The container values are read before super.init, so the fields already hold them when
		// the bean is set up.
		initThreadPoolSize();
		super.init(category, false);
	}

	/**
	 * This method is only called by the kernel. DO NOT CALL THIS METHOD!
	 */
	public static synchronized void init() {
		s_server = JmxUtils.getDefaultMBeanServer(ContainerTypeEnum.GERONIMO_V3.getDefaultJmxDomain());

		// Without the G3 MBeanServer the config bean is not created.
		if (s_server == null) {
			Logger.getInstance(WASCEThreadPoolSizeBean.class).log(LogLevel.ERROR, "Could not find MBean Server with default domain '"
					+ ContainerTypeEnum.GERONIMO_V3.getDefaultJmxDomain() + "'. ThreadPoolSize Config "
					+ "Bean will not be created");
			// Returning here leaves s_instance null, and no listeners are registered.
			return;
		}

		// createBean throws InitializationException on failure, so the listeners below are never
		// added.
		s_instance = createBean();

		s_instance
		.addPropertyChangeListener(new G3ThreadPoolSizePropertyChangeListener());
		s_instance
		.addVetoableChangeListener(new G3ThreadPoolSizePropertyChangeVetoListener());

	}

	/**
	 * Gets default values from GBean on server initialization.
	 *
	 */
	private void initThreadPoolSize() {

		ObjectName threadPayloadGBeanObjName = getThreadPayloadGBean();
		// When no single GBean is found, both sizes stay 0, and ThreadPoolSizeUtil is not updated.
		if (threadPayloadGBeanObjName == null) {
			return;
		}

		m_defaultThreadPoolMinSize = getMinThreadPoolSizeFromGBean(threadPayloadGBeanObjName);
		m_defaultThreadPoolMaxSize = getMaxThreadPoolSizeFromGBean(threadPayloadGBeanObjName);
	}

	/**
	 * Factory method for instance creation.
	 * @return
	 */
	private static G3ThreadPoolSizeBean createBean() {
		try {
			BeanConfigCategoryInfo category = BeanConfigCategoryInfo
					.createBeanConfigCategoryInfo(
							"ebay.threadpool.ThreadPoolSizeBean",
							"ebay.threadpool.ThreadPoolSizeBean", "Kernel",
							false, true, null,
							"Used to modify the ThreadPoolSize.");
			G3ThreadPoolSizeBean bean = new G3ThreadPoolSizeBean(category);
			return bean;
		} catch (Exception any) {
			String message = "ThreadPoolSizeBean was unable to register with"
					+ " ID ebay.threadpool.ThreadPoolSizeBean because " + any.getMessage() + ".";
			throw new InitializationException(message, any);
		}
	}

	/**
	 * Returns the GBean ObjectName for the G3 thread payload.
	 * @return ObjectName
	 */
	private static ObjectName getThreadPayloadGBean() {
		ObjectName objName = null;

		// Look up the payload objects of the G3 ThreadPool.
		String wildcardObjName = "geronimo:J2EEServer=geronimo,ServiceModule=org.apache.geronimo.framework/rmi-naming/3.*,"
				+ "name=DefaultThreadPool,*";
		// The pattern matches any rmi-naming module version starting with "3.", and the trailing *
		// allows other key properties.
		Collection<ObjectInstance> objects = s_server
		.queryMBeans(JmxUtils.newObjectName(wildcardObjName), null);

		// An empty result skips this branch, runs the loop zero times and also returns null.
		if (objects == null) {
			Logger.getInstance(G3ThreadPoolSizeBean.class).log(LogLevel.ERROR,
					"G3 Thread Payload GBean could not be found. " +
				"ThreadPool size will be defaulted to 0");
			return null;
		}

		// Only a single matching GBean is used.
		if (objects.size() > 1) {
			Logger
			.getInstance(G3ThreadPoolSizeBean.class)
			.log(LogLevel.ERROR,
					"Multiple G3 Thread Payload GBeans found. Not sure " +
				"which one to use. The JMS GBean structure for " +
				"this container has changed. Kernel code change " +
				"required. ThreadPool size will be defaulted to 0");
		} else {

			// There is at most one element here, so the loop just takes its name.
			for (ObjectInstance obj : objects) {
				objName = obj.getObjectName();
			}
		}

		return objName;
	}
	/**
	 * Gets the minimum thread pool size value from the G3 container.
	 * @param threadPayloadGBeanObjName
	 * @return
	 */
	private int getMinThreadPoolSizeFromGBean(ObjectName threadPayloadGBeanObjName) {
		int minThreadPoolSize = 0;

		try {
			// Any failure, including a missing attribute or a non-Integer value, leaves the size
			// at 0.
			minThreadPoolSize = (Integer) s_server.getAttribute(threadPayloadGBeanObjName, "minPoolSize");
		} catch (Exception e) {
			Logger.getInstance(G3ThreadPoolSizeBean.class).log(LogLevel.ERROR, "Problem getting value of 'minPoolSize' attribute from MBeanServer", e);
		}
		return minThreadPoolSize;
	}

	/**
	 * Gets the maximum thread pool size value from  G3 container.
	 * @param threadPayloadGBeanObjName
	 * @return
	 */
	private int getMaxThreadPoolSizeFromGBean(ObjectName threadPayloadGBeanObjName) {
		// The max size is also recorded in ThreadPoolSizeUtil, even when the read fails and the
		// value is 0.
		int maxThreadPoolSize = 0;

		try {
			maxThreadPoolSize = (Integer) s_server.getAttribute(threadPayloadGBeanObjName, "maxPoolSize");
		} catch (Exception e) {
			Logger
			.getInstance(G3ThreadPoolSizeBean.class)
			.log(LogLevel.ERROR,
			"Problem getting value of 'maxPoolSize' attribute from MBeanServer",
			e);
		}
		// set the ThreadPool max size so that we can determine
		// the number of available threads in the ThreadPool.
		ThreadPoolSizeUtil.setMaxThreadPoolSize(maxThreadPoolSize);
		return maxThreadPoolSize;
	}

	/**
	 * This change listener is set on the Config Bean, and it takes the change and propagates (actually
	 * modifies) the config value to the appropriate G3 GBean.
	 */
	private static class G3ThreadPoolSizePropertyChangeListener implements
	PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			String info = getBeanPropertyInfo(evt).getName();
			// The traffic state is captured before any change, so the finally block re-enables
			// traffic only if it was on to begin with. A server already out of traffic stays out.
			boolean trafficEnabled = ServeTrafficCfg.isTrafficEnabled();
			Attribute attr = null;
			try {
				// The veto listener has already rejected non-Integer values and values below 2.
				int newValue = (Integer) evt.getNewValue();
				Logger.getInstance(G3ThreadPoolSizePropertyChangeListener.class)
				.log(LogLevel.WARN,
						"Modifying " + info + " to : " + newValue);

				if (trafficEnabled) {
					// This pauses the calling thread for 10 seconds with traffic off before the
					// pool is resized.
					ServeTrafficCfg.disableTraffic();
					// Wait 10 seconds with traffic disabled
					Thread.sleep(10000);
				}

				// The GBean is looked up again for each change. The result is null unless exactly
				// one GBean matches.
				ObjectName objName = getThreadPayloadGBean();

				// For any other property name attr stays null, and the failure is handled by the
				// catch below.
				if (info.equalsIgnoreCase("DefaultThreadPoolMinSize"))
					attr = new Attribute("minPoolSize", newValue);
				else if (info.equalsIgnoreCase("DefaultThreadPoolMaxSize"))
					attr = new Attribute("maxPoolSize", newValue);

				s_server.setAttribute(objName, attr);

			} catch (Exception e) {
				// Only the property name is logged; the exception itself is not.
				Logger.getInstance(
						G3ThreadPoolSizePropertyChangeListener.class).log(
								LogLevel.WARN, "Modifying " + info + " failed");
			} finally {
				// Traffic is restored even when the resize failed or was interrupted.
				if (trafficEnabled) {
					ServeTrafficCfg.enableTraffic();
				}
			}
		}
	}

	private static class G3ThreadPoolSizePropertyChangeVetoListener implements
	VetoableChangeListener {
		private Logger logger = Logger.getInstance(G3ThreadPoolSizePropertyChangeVetoListener.class);

		public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
			Object newValue = evt.getNewValue();
			// This applies to both min and max. For example, 1 is vetoed and 2 is accepted.
			if (!(newValue instanceof Integer)
					|| ((Integer) newValue < 2)) {
				if (newValue instanceof Integer && ((Integer) newValue < 2)) {
					logger.log(LogLevel.WARN,
							"Modifying ThreadPoolSize failed :ThreadPoolSize should be set to a value greater than 2.");
				} else {
					logger.log(LogLevel.WARN,
							"Modifying ThreadPoolSize failed : Enter an Integer value");
				}
				throw new PropertyVetoException(
						"Modifying ThreadPoolSize Failed ", evt);
			}

		}
	}

}
