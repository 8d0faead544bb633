/*
 * Exposes the JVM's class-loading counters as metric values. The constructor stores the frequency
 * and tags and fetches the ClassLoadingMXBean. Each valuation getter then reads its count live
 * from that bean, so a value reflects the moment of the read, not the moment of preFetch.
 */
package com.ebay.kernel.perfmon.metrics;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

import org.ebaysf.metrics.annotations.Before;
import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

/*
 * Class Loading Metrics 
 * 
 */
@MetricBean(domain = Domain.KERNEL, name = "perfmon.GC")
public class ClassLoadingMetrics {
	private Frequency frequency;
	private String[] tagNames;
	private ClassLoadingMXBean cLoadingMXBean;

	ClassLoadingMetrics(Frequency frequency, String[] tagNames) {
		this.frequency = frequency;
		this.tagNames = tagNames;

		// Fetching the bean here means the getters never see a null field, even if they are read
		// before the first @Before call.
		preFetch();
	}

	@MetricFrequency
	public Frequency getFrequency() {
		return frequency;
	}
	
	@TagNames
	public String[] getTags() {
		return tagNames;
	}

	@Valuation(name = "loadedclzcount")
	public int getLoadedClassCount() {
		return cLoadingMXBean.getLoadedClassCount();
	}

	@Valuation(name = "totalloadedclzcount")
	public long getTotalLoadedClassCount() {
		return cLoadingMXBean.getTotalLoadedClassCount();
	}

	@Valuation(name = "unloadedclzcount")
	public long getUnloadedClassCount() {
		return cLoadingMXBean.getUnloadedClassCount();
	}

	@Before
	public void preFetch() {
		cLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
	}
}
