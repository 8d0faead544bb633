package com.ebay.kernel.dependencyTracker;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A source of dependency counts that {@link DependencyTracker} reports to CAL: it counts calls
 * per key while collection is started, and hands its counts over at each report.
 */
public interface DependencyMetricsCollector {

	/**
	 * @return the counts per key collected since the last call; the collector starts a new map
	 */
	Map<String, AtomicInteger> getMetrics();

	/**
	 * Calls are counted only between this and stopMetricsCollection.
	 */
	void startMetricsCollection();

	void stopMetricsCollection();

	/**
	 * @return the name the counts are reported under
	 */
	String getReportName();

	boolean areYouCollectingMetrics();
}
