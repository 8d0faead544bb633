package com.ebay.kernel.perfmon.metrics;

import com.ebay.kernel.perfmon.IPerfmon;
import com.ebay.kernel.perfmon.MemoryUsage;
import com.ebay.kernel.perfmon.OOMHeartbeatHelper;
import com.ebay.kernel.perfmon.PerfmonMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TimerTask;

/*
 * Prefetch perfmon metrics on specified metrics period.
 */
public class AllMetricsTimerTask extends TimerTask {
	/**
	 * Also used as the lock for getCurrentStatistics, so other code that locks the same IPerfmon
	 * is serialized with this fetch.
	 */
	private IPerfmon perfMon;

	/**
	 * One PerfmonMetrics instance is refilled on every run and passed to every registered Metrics,
	 * so recipients see values overwritten on the next run.
	 */
	private PerfmonMetrics perfmonMetrics = new PerfmonMetrics();
	/**
	 * Plain ArrayLists with no locking; adding metrics while the timer is running may race with
	 * the loop in preFetch.
	 */
	private Collection<Metrics> perfmonMetricsCollection = new ArrayList<Metrics>();
	private Collection<Object> otherMetricsCollection = new ArrayList<Object>();

	AllMetricsTimerTask(IPerfmon perfmon) {
		this.perfMon = perfmon;
	}

	/*
	 * Prefetch perfmon and MemoryUsage metrics
	 */
	private void preFetch() {
		synchronized (perfMon) {
			perfMon.getCurrentStatistics(perfmonMetrics);
		}

		for (Metrics metrics : perfmonMetricsCollection) {
			metrics.recordMetrics(perfmonMetrics);
		}

        // Get static memory usage & set in MemoryUsage for container memory status
        MemoryUsage.getInstance().setMinUsedStaticMemory(OOMHeartbeatHelper.getMemoryUsage());
	}

	/*
	 * Add new metrics collection
	 */
	void addMetrics(Metrics metrics) {
		perfmonMetricsCollection.add(metrics);
	}

	/*
	 * Add other metrics collection
	 */
	void addMetrics(Object metrics) {
		otherMetricsCollection.add(metrics);
	}

	/*
	 * Get all metrics beans
	 */
	Collection<Object> getMetrics() {
		// Returns a new list, so callers can change it without affecting the registered
		// collections.
		Collection<Object> all = new ArrayList<Object>(perfmonMetricsCollection);
		all.addAll(otherMetricsCollection);
		return all;
	}

	@Override
	public void run() {
		preFetch();
	}

}
