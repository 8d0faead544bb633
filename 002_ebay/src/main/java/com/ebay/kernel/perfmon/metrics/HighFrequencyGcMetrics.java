/*
 * Computes per-interval GC activity across all collectors. Each @Before call sums collection
 * counts and times from every GarbageCollectorMXBean. It subtracts the totals kept from the
 * previous call to get the new collections and the GC share of wall-clock time since then. Every
 * memorySamplingRate calls it also hands the current heap usage to the low-frequency companion.
 */
package com.ebay.kernel.perfmon.metrics;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import org.ebaysf.metrics.annotations.Before;
import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

@MetricBean(domain = Domain.KERNEL, name = "perfmon.GC")
public class HighFrequencyGcMetrics {

	private Frequency frequency;
    private String[] tagNames;

	/**
	 * This starts at construction time, so the first interval runs from object creation.
	 * prevGcCount also starts at 0, so the first gcCount is the total since the JVM started.
	 */
	private long prevTime = System.currentTimeMillis();

	private long gcCount;
	private int gcOverhead;

	// Keep track of previous values in the collector
	private long prevGcCount;
	private long prevGcTime;

	// Receives the sampled memory usage
	private LowFrequencyGcMetrics lowFrequencyCompanion;
	private int memorySamplingRate;
	private int gcSamplingCount;

	HighFrequencyGcMetrics(Frequency frequency, String[] tagNames,
			LowFrequencyGcMetrics lowFrequencyCompanion,
			int memorySamplingRate) {
		this.frequency = frequency;
		this.tagNames = tagNames;
		this.lowFrequencyCompanion = lowFrequencyCompanion;
		this.memorySamplingRate = memorySamplingRate;
	}

	@MetricFrequency
	public Frequency getFrequency() {
		return frequency;
	}

    @TagNames
    public String[] getTags() {
        return tagNames;
    }

	@Valuation(name = "gccount")
	public long getGcCount() {
		return gcCount;
	}

	@Valuation(name = "gcovhdx10")
	public int getGcOverhead() {
		return gcOverhead;
	}

	@Before
	public void preFetch() {

		long time = System.currentTimeMillis();

		// Loop through all the collectors and sum up the gc collection times
		// and counts
		long newTotalGcCount = 0, newTotalGcTime = 0;
		List<GarbageCollectorMXBean> gcBeans = ManagementFactory
				.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean gcBean : gcBeans) {
			// A collector reports -1 when a value is undefined; skipping it keeps -1 out of the
			// sum.
			if (gcBean.getCollectionCount() != -1) {
				newTotalGcCount += gcBean.getCollectionCount();
			}
			if (gcBean.getCollectionTime() != -1) {
				newTotalGcTime += gcBean.getCollectionTime();
			}
		}

		// Calculate the delta on the gc count
		gcCount = newTotalGcCount - prevGcCount;
		prevGcCount = newTotalGcCount;

		long elapsedTime = time - prevTime;
		// Two calls within the same millisecond would divide by zero, so 1 ms is used instead.
		if (elapsedTime == 0) {
			elapsedTime = 1;
		}

		// GC time share of the elapsed time, in tenths of a percent
		gcOverhead = (int) Math.round(((double) (newTotalGcTime - prevGcTime)
				/ elapsedTime * 1000.0d));

		// The overhead must be computed before the previous total is replaced here. For example,
		// 50 ms of new GC time over a 10000 ms interval gives 50 / 10000 * 1000 = 5, meaning 0.5%.
		prevGcTime = newTotalGcTime;

		prevTime = time;

		// Record memory usage if necessary
		if (++gcSamplingCount >= memorySamplingRate) {
			// Calculate memory usage
			long memoryUsage = getMemoryUsage();
			// With a rate of 6, memory is recorded on every sixth call; with a rate of 1 or less,
			// it is recorded on every call.
			lowFrequencyCompanion.addMemoryUsage(memoryUsage);
			gcSamplingCount = 0;
		}
	}


	/**
	 * Heap in use, computed as the JVM's current total heap minus its free part.
	 */
	private static long getMemoryUsage() {
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		return totalMemory - freeMemory;
	}
}
