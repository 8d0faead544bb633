/*
 * Sends attribute updates through ConfigurationHelper and checks their effect on two config beans.
 * After GcListener.init, setting GcTime to NOW in the "ebay.kernel.gc" category must raise the
 * JVM's summed garbage-collection count. A semicolon-separated DoToReport value must show up in
 * the readset tracking bean's array.
 */
package com.ebay.kernel.gc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationHelper;
import com.ebay.kernel.context.ReadsetTrackingConfigBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import org.junit.Test;

/**
 * Job C10: config beans driven through the configuration manager - a GcTime change runs a
 * garbage collection, a DoToReport change reaches the readset tracking bean.
 */
public class GcListenerTest {

	private static long collections() {
		long n = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			// getCollectionCount returns -1 for a collector that does not report a count, so
			// negative values are clamped to zero before summing.
			n += Math.max(0, gc.getCollectionCount());
		}
		return n;
	}

	private static ConfigurationAttributeList attrs(String name, String value) {
		ConfigurationAttributeList list = new ConfigurationAttributeList();
		list.add(new ConfigurationAttribute(name, value));
		return list;
	}

	@Test
	public void gcTimeChangeRunsGarbageCollection() throws Exception {
		GcListener.init();
		long before = collections();
		Thread.sleep(5);
		ConfigurationHelper.getInstance().updateConfigurationAttributes("ebay.kernel.gc",
			attrs("GcTime", "NOW"));
		assertTrue(collections() > before);
	}

	@Test
	public void readsetTrackingTakesDosFromTheManager() throws Exception {
		ReadsetTrackingConfigBean bean = ReadsetTrackingConfigBean.getInstance();
		ConfigurationHelper.getInstance().updateConfigurationAttributes(bean.getConfigCategoryId(),
			attrs("DoToReport", "UserDo;ItemDo"));
		// The two names fill the first two slots, and the remaining three slots of the
		// five-element array stay null.
		assertArrayEquals(new String[] {"UserDo", "ItemDo", null, null, null},
			bean.getDosToReportAsArray());
		assertTrue(bean.isCurrent());
	}
}
