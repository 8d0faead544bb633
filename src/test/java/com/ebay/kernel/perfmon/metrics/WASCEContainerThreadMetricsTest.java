package com.ebay.kernel.perfmon.metrics;

import static org.junit.Assert.assertEquals;

import com.ebay.kernel.vendor.ContainerTypeEnum;

import geronimo.jmx.Connector;
import geronimo.jmx.ThreadPool;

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
 * Job M1 on WAS CE: the container thread metrics that Monitor registers report the threads of the
 * HTTP connector's thread pool and those of them that are busy.
 */
public class WASCEContainerThreadMetricsTest {

	@Test
	public void metricsReportThePoolOfTheHttpConnector() throws Exception {
		// the container's MBean server, its HTTP connector and the connector's thread pool, with two
		// threads busy of three
		ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		MBeanServer server = MBeanServerFactory.createMBeanServer("geronimo");
		// The asserted 3 and 2 match the pool's threads, not the 10, 10 and 4 given to the
		// connector.
		server.registerMBean(new Connector(10, 10, 4), new ObjectName("Geronimo:type=Connector,port=8080,address=%2F0.0.0.0"));
		server.registerMBean(new ThreadPool(pool), new ObjectName("Geronimo:type=ThreadPool,name=http-0.0.0.0-8080"));
		// One idle thread plus two blocked ones: three threads, two busy.
		CountDownLatch release = ContainerWork.occupy(pool, 2);
		try {
			// built as Monitor builds them
			LowFrequencyContainerThreadMetrics low = new LowFrequencyContainerThreadMetrics(Frequency.TEN_MINUTES, null);
			HighFrequencyContainerThreadMetrics high = new HighFrequencyContainerThreadMetrics(Frequency.ONE_MINUTE, null, low);
			// The getters below are read only after this preFetch.
			high.preFetch();

			assertEquals(ContainerTypeEnum.WAS_CE, ContainerTypeEnum.getDetectedContainerType());
			assertEquals(Long.valueOf(3), low.getAppserverThreads());
			assertEquals(Long.valueOf(2), high.getAppserverBusyThreads());
		} finally {
			// Frees the blocked threads first, or shutdown would leave them waiting.
			release.countDown();
			pool.shutdown();
		}
	}
}
