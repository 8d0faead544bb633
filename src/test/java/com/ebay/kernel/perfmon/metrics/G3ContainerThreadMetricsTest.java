package com.ebay.kernel.perfmon.metrics;

import static org.junit.Assert.assertEquals;

import com.ebay.kernel.vendor.ContainerTypeEnum;

import geronimo.jmx.DefaultThreadPool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.ebaysf.metrics.core.Frequency;
import org.junit.Test;

/**
 * Job M1 on Geronimo 3: the container thread metrics that Monitor registers report the threads
 * of the container's thread pool GBean and those of them that are busy.
 */
public class G3ContainerThreadMetricsTest {

	@Test
	public void metricsReportThePoolOfTheThreadPoolGBean() throws Exception {
		// the container's MBean server and its thread pool GBean, with two threads busy of three
		ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// createMBeanServer, unlike newMBeanServer, keeps a reference to the server, so
		// MBeanServerFactory.findMBeanServer can return it.
		MBeanServer server = MBeanServerFactory.createMBeanServer("geronimo");
		server.registerMBean(new DefaultThreadPool(pool), new ObjectName("geronimo:J2EEServer=geronimo,"
			+ "ServiceModule=org.apache.geronimo.framework/rmi-naming/3.0.1/car,j2eeType=GBean,name=DefaultThreadPool"));
		// The finished request plus two blocked ones give three threads, two of them active. These
		// are the 3 and 2 asserted below.
		CountDownLatch release = ContainerWork.occupy(pool, 2);
		try {
			// built as Monitor builds them
			LowFrequencyContainerThreadMetrics low = new LowFrequencyContainerThreadMetrics(Frequency.TEN_MINUTES, null);
			HighFrequencyContainerThreadMetrics high = new HighFrequencyContainerThreadMetrics(Frequency.ONE_MINUTE, null, low);
			// Both getters are read after this one preFetch of the high-frequency metrics, which
			// were given the low-frequency ones.
			high.preFetch();

			// Detection is checked with the GBean already registered under the geronimo domain.
			assertEquals(ContainerTypeEnum.GERONIMO_V3, ContainerTypeEnum.getDetectedContainerType());
			assertEquals(Long.valueOf(3), low.getAppserverThreads());
			assertEquals(Long.valueOf(2), high.getAppserverBusyThreads());
		} finally {
			// Counting down frees the two blocked threads. Without it they wait forever and
			// shutdown cannot end the pool.
			release.countDown();
			pool.shutdown();
		}
	}
}
