/*
 * Reports the counters of one garbage collector, whose GarbageCollectorMXBean is supplied by the
 * caller. The collection count comes from the standard interface. Memory used, memory freed and
 * compaction totals are not part of that interface, so they are read by method name through
 * reflection.
 */
package com.ebay.kernel.perfmon.metrics;

import com.ebay.kernel.perfmon.IJMXMetrics;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.reflect.Method;

import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

/*
 * Collector specific GC Metrics group
 */
@MetricBean(domain = Domain.KERNEL, name = "perfmon.GC")
public class GcCollectorMetrics {
	private Frequency frequency;
	private String[] tagNames;
	private GarbageCollectorMXBean bean;

	public GcCollectorMetrics(Frequency frequency, String[] tagNames, GarbageCollectorMXBean bean) {
		this.frequency = frequency;
		this.tagNames = tagNames;
		this.bean = bean;
	}

    @MetricFrequency
	public Frequency getFrequency() {
		return frequency;
	}

    @TagNames
	public String[] getTags() {
		return tagNames;
	}

    @Valuation(name = "totalgccount")
    public long getTotalGCCount() {
        return bean.getCollectionCount();
    }

	@Valuation(name = "memused")
	public long getMemUsed() {
		return getMetrics(bean, IJMXMetrics.GCMetricsMethodNames.MemoryUsed.getName());
	}

	@Valuation(name = "memfreed")
	public long getMemFreed() {
		return getMetrics(bean, IJMXMetrics.GCMetricsMethodNames.TotalMemoryFreed.getName());
	}

	@Valuation(name = "totcompacts")
	public long getTotalCompacts() {
		return getMetrics(bean, IJMXMetrics.GCMetricsMethodNames.TotalCompacts.getName());
	}

    /*
	 * Get specific GC metrics via reflection
	 */
	private static long getMetrics(GarbageCollectorMXBean bean, String methodName) {
		// Looks up a public no-argument method with the given name on the bean's runtime class and
		// expects a Long back. Any exception, such as a missing method, failed access, or a null
		// or non-Long result, becomes 0. A collector without the method therefore reports 0
		// instead of failing the whole bean.
		try {
			Class<?> beanClass = bean.getClass();			
			Method method = beanClass.getMethod(methodName);
			Object result = method.invoke(bean);
			return ((Long) result).longValue();
		} catch (Exception e) {
			return 0;
		}
	}
}
