package com.ebay.kernel.threadpoolsize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.ConfigurationHelper;
import com.ebay.kernel.presentation.config.ServeTrafficCfg;
import com.ebay.kernel.schedulednotify.DueNotification;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import geronimo.jmx.DefaultThreadPool;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Job W9 on Geronimo 3: the start-up alarm detects the container by its 3.x thread pool GBean and
 * creates the thread-pool size bean, whose DefaultThreadPoolMaxSize resizes that pool.
 */
public class G3ThreadPoolSizeBeanTest {

	private static ConfigurationAttributeList attrs(String name, String value) {
		ConfigurationAttributeList list = new ConfigurationAttributeList();
		list.add(new ConfigurationAttribute(name, value));
		return list;
	}

	@Test
	public void defaultThreadPoolMaxSizeResizesThePool() throws Exception {
		// the container's MBean server and its thread pool GBean
		MBeanServer server = MBeanServerFactory.createMBeanServer("geronimo");
		// Detection looks for the 3.x thread pool GBean under this name. Under another name the
		// container is not detected as GERONIMO_V3.
		ObjectName pool = new ObjectName("geronimo:J2EEServer=geronimo,"
			+ "ServiceModule=org.apache.geronimo.framework/rmi-naming/3.0.1/car,j2eeType=GBean,name=DefaultThreadPool");
		// The pool must be registered before the alarm runs, because detection happens inside it.
		server.registerMBean(new DefaultThreadPool(10, 100), pool);
		// as the kernel module does at start-up; traffic stays off, so the listeners do not wait
		ServeTrafficCfg.init();

		ThreadPoolSizeBeanInitializer.defferedInitialize();
		// Runs the deferred initialization now instead of waiting for the scheduled alarm. The
		// name must match the one the initializer registers, spelling included.
		DueNotification.run("Deffered initialize");
		assertEquals(ContainerTypeEnum.GERONIMO_V3, ContainerTypeEnum.getDetectedContainerType());

		ConfigurationHelper.getInstance().updateConfigurationAttributes("ebay.threadpool.ThreadPoolSizeBean",
			attrs("DefaultThreadPoolMaxSize", "40"));
		// Reading maxPoolSize over JMX shows that the new size reached the pool itself.
		assertEquals(40, server.getAttribute(pool, "maxPoolSize"));
		try {
			ConfigurationHelper.getInstance().updateConfigurationAttributes("ebay.threadpool.ThreadPoolSizeBean",
				attrs("DefaultThreadPoolMaxSize", "1"));
			// A size of 1 is refused with a ConfigurationException.
			fail("size 1 accepted");
		} catch (ConfigurationException expected) {
		}
		// A refused size leaves the pool at the last accepted value, 40.
		assertEquals(40, server.getAttribute(pool, "maxPoolSize"));
	}
}
