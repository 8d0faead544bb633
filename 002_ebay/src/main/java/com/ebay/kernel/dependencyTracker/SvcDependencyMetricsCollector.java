package com.ebay.kernel.dependencyTracker;

import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.LoggingContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class keeps the records of services currently invoked
 * 
 */
public class SvcDependencyMetricsCollector implements DependencyMetricsCollector {
	/**
	 * holds the service invocation dependency metrics
	 */
	private static volatile ConcurrentMap<String, AtomicInteger> svcInvDependencyStatistics;
	private static final String SERVICE_INVOKE_DEPENDENCY = "S";
	private static final String s_calPoolName = AppBuildConfig.getInstance().getCalPoolName();
	
	/**
	 * Starts true, so calls are counted even before registration aligns the flag with the config.
	 */
	private volatile boolean startMetricsCollection = true;
	/**
	 * The instance and s_calPoolName are created before the static block runs. The map therefore
	 * exists before registration, which may start the heartbeat timer.
	 */
	private static final SvcDependencyMetricsCollector s_instance = new SvcDependencyMetricsCollector();

	static {
		svcInvDependencyStatistics = new ConcurrentHashMap<String, AtomicInteger>();
		DependencyTracker.registerMetricsCollector(s_instance);
	}

	/**
	 * This API is used to add in the dependency metrics
	 * @param serviceName
	 * @param toPool
	 */
	public static void logServiceCalls(String serviceName, String toPool) {
		// While collection is stopped, calls are dropped rather than counted.
		if (s_instance.startMetricsCollection) {
			String key = "";
			try {
				key = constructKey(serviceName, toPool);
				incrementCountForKey(key);
			} catch (Exception e) {
				// Counting failures are logged and swallowed so the service call itself is never
				// affected.
				CalEventHelper.writeException("SVC Metrics", e, false, key);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ebay.kernel.dependencyTracker.DependencyMetricsCollector#getMetrics()
	 */
	@Override
	public Map<String, AtomicInteger> getMetrics() {
		// Hands the current map to the reporter and swaps in a fresh one, so recording never waits
		// on reporting.
		Map<String, AtomicInteger> map = svcInvDependencyStatistics;
		svcInvDependencyStatistics = new ConcurrentHashMap<String, AtomicInteger>();
		return map;
	}

	/* (non-Javadoc)
	 * @see com.ebay.kernel.dependencyTracker.DependencyMetricsCollector#startMetricsCollection()
	 */
	@Override
	public void startMetricsCollection() {
		startMetricsCollection = true;
	}

	/* (non-Javadoc)
	 * @see com.ebay.kernel.dependencyTracker.DependencyMetricsCollector#stopMetricsCollection()
	 */
	@Override
	public void stopMetricsCollection(){
		startMetricsCollection = false;
	}	

	/* (non-Javadoc)
	 * @see com.ebay.kernel.dependencyTracker.DependencyMetricsCollector#getReportName()
	 */
	@Override
	public String getReportName() {
		return SERVICE_INVOKE_DEPENDENCY;
	}

	/* (non-Javadoc)
	 * @see com.ebay.kernel.dependencyTracker.DependencyMetricsCollector#areYouCollectingMetrics()
	 */
	@Override
	public boolean areYouCollectingMetrics() {
		return startMetricsCollection;
	}

	private SvcDependencyMetricsCollector() {};
	
	/**
	 * Key format is "command:pool::service:toPool", e.g. "view:app::Auth:authPool". Without a
	 * primary logging context, the command part is empty: ":app::Auth:authPool".
	 */
	private static String constructKey(String serviceName, String toPool) {
		final StringBuilder builder = new StringBuilder(128);
		if (null != LoggingContext.getPrimary()) {
			builder.append(LoggingContext.getPrimary().getCommand());
		}
		builder.append(":");
		builder.append(s_calPoolName);
		builder.append("::");
		builder.append(serviceName);
		builder.append(":");
		builder.append(toPool);
		final String key = builder.toString();
		return key;
	}

	private static void incrementCountForKey(String key) {
		AtomicInteger count;
		final AtomicInteger newCount = new AtomicInteger(0);
		// Try to lay hold of the value if it exists in the map.
		count = svcInvDependencyStatistics.putIfAbsent (key ,newCount);
		if (count==null) {
			// Take the newly added one as the count as this is the first value 
			// for the cal event to be accumulated
			count = newCount;
		}
		// Finally increment the count to record the event.
		count.incrementAndGet();
	}
	
}
