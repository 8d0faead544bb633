package com.ebay.kernel.threadpoolsize;

import static org.junit.Assert.assertTrue;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationHelper;
import com.ebay.kernel.presentation.config.ServeTrafficCfg;
import com.ebay.kernel.schedulednotify.DueNotification;

import javax.management.MBeanServerFactory;

import org.junit.Test;

/**
 * ThreadPoolSizeBean: a connector resize that fails over JMX leaves a server that was serving
 * traffic serving it again.
 */
public class ThreadPoolSizeBeanTest {

	@Test
	public void failedResizeTurnsTrafficBackOn() throws Exception {
		// the container's MBean server, without a connector for this slot
		MBeanServerFactory.createMBeanServer("geronimo");
		ServeTrafficCfg.init();
		// Traffic is on before the resize, so the final assertion shows it was turned back on, not
		// just left alone.
		ServeTrafficCfg.enableTraffic();

		ThreadPoolSizeBean.defferedInitialize();
		// Runs the deferred initialization at once rather than on its schedule.
		DueNotification.run("Deffered initialize");

		ConfigurationAttributeList attrs = new ConfigurationAttributeList();
		attrs.add(new ConfigurationAttribute("HttpThreadPoolSize", "40"));
		ConfigurationHelper.getInstance().updateConfigurationAttributes("ebay.threadpool.ThreadPoolSizeBean", attrs);

		// No connector is registered, so the JMX resize fails, yet traffic must be enabled again
		// afterwards.
		assertTrue(ServeTrafficCfg.isTrafficEnabled());
	}
}
