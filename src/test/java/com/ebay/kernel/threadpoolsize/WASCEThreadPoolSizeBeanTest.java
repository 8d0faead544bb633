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

import geronimo.jmx.Connector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * Job W9 on WAS CE: the start-up alarm detects the container by its connector MBeans and creates
 * the thread-pool size bean, whose HttpThreadPoolSize resizes the HTTP connector.
 */
public class WASCEThreadPoolSizeBeanTest {

	private static ConfigurationAttributeList attrs(String name, String value) {
		ConfigurationAttributeList list = new ConfigurationAttributeList();
		list.add(new ConfigurationAttribute(name, value));
		return list;
	}

	@Test
	public void httpThreadPoolSizeResizesTheConnector() throws Exception {
		// the container's MBean server and its connectors (ports of a slot other than "core")
		MBeanServer server = MBeanServerFactory.createMBeanServer("geronimo");
		// The HTTP connector of the slot, which HttpThreadPoolSize must resize. Detection as
		// WAS_CE relies on connector MBeans named like this one.
		ObjectName http = new ObjectName("Geronimo:type=Connector,port=8081,address=%2F0.0.0.0");
		server.registerMBean(new Connector(100, 100, 10), http);
		// A second connector of the same slot. Only the 8081 connector is checked after the
		// resize.
		server.registerMBean(new Connector(50, 50, 5), new ObjectName("Geronimo:type=Connector,port=8083,address=%2F0.0.0.0"));
		// as the kernel module does at start-up; traffic stays off, so the listeners do not wait
		ServeTrafficCfg.init();

		ThreadPoolSizeBeanInitializer.defferedInitialize();
		// Runs the deferred initialization now. Detection happens here, after the connectors are
		// registered.
		DueNotification.run("Deffered initialize");
		assertEquals(ContainerTypeEnum.WAS_CE, ContainerTypeEnum.getDetectedContainerType());

		ConfigurationHelper.getInstance().updateConfigurationAttributes("ebay.threadpool.ThreadPoolSizeBean",
			attrs("HttpThreadPoolSize", "40"));
		// maxThreads read over JMX shows that the connector itself was resized.
		assertEquals(40, server.getAttribute(http, "maxThreads"));
		try {
			ConfigurationHelper.getInstance().updateConfigurationAttributes("ebay.threadpool.ThreadPoolSizeBean",
				attrs("HttpThreadPoolSize", "1"));
			// A size of 1 is refused with a ConfigurationException.
			fail("size 1 accepted");
		} catch (ConfigurationException expected) {
		}
		// A refused size leaves the connector at the last accepted value, 40.
		assertEquals(40, server.getAttribute(http, "maxThreads"));
	}
}
