/*
 * Process-wide singleton that counts out-of-memory events and per-request Java CPU time since the
 * last restart. It can also forward each request to two optional aggregators.
 */
package com.ebay.kernel.perfmon;

import org.ebaysf.metrics.core.BasicAggregator;

public class MonitoringContext {
	private static MonitoringContext s_instance = new MonitoringContext();
	
	// We track only since the last restart.
	private int m_outOfMemoryCount = 0;
	private long m_totalJavaCpuTime = 0;
	private int m_requestCount = 0;
	private BasicAggregator tpsAggregator;
	private BasicAggregator cpuAggregator;
	
	private MonitoringContext() {
	}
	
	public static MonitoringContext getInstance() {
		return s_instance;
	}
	
	public void incrementOutOfMemory() {
		m_outOfMemoryCount++;
	}
	
	public int fetchOutOfMemoryCount() {
		return m_outOfMemoryCount;
	}
	
	/**
	 * Each call counts one request; the tps aggregator receives 1.0 per request and the cpu
	 * aggregator the raw time.
	 */
	public void updateJavaCpuTime(long javaCpuTime) {
		m_totalJavaCpuTime += javaCpuTime;
		m_requestCount++;
		
		if (tpsAggregator != null) {
			tpsAggregator.addValue(1.0);
		}

		if (cpuAggregator != null) {
			cpuAggregator.addValue((double) javaCpuTime);
		}
	}

	/**
	 * Read-and-reset: returns the integer average since the previous call, e.g. 300 over 3
	 * requests gives 100, or 0 when no requests were recorded.
	 */
	public long fetchAvgJavaCpuTime() {
		long jcTime = m_totalJavaCpuTime;
		int rCount = m_requestCount;
		
		m_totalJavaCpuTime = 0;
		m_requestCount = 0;
		
		if (rCount == 0) {
			return 0;
		} else {
			return (jcTime/rCount);
		}
	}
	
	/**
	 * Counts requests since fetchAvgJavaCpuTime last reset it.
	 */
	public int getRequestCount() {
		return m_requestCount;
	}

	public void setTpsAggegator(BasicAggregator tps) {
		tpsAggregator = tps;
	}

	public void setCpuAggregator(BasicAggregator requestJavaCpuTime) {
		cpuAggregator = requestJavaCpuTime;
	}
}
