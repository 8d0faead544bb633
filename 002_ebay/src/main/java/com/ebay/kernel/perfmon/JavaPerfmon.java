package com.ebay.kernel.perfmon;

public class JavaPerfmon implements IPerfmon {

    /**
     * Get the current JVM performance statistics and add to the metrics object.
     *
     * @param metrics is the PerfmonMetrics object to load with data
     */
	public void getCurrentStatistics(PerfmonMetrics metrics) {
		// Prep the metrics by getting JVM (Java runtime) values
		Runtime rt = Runtime.getRuntime();
		
		// Memory
		metrics.setJavaMemoryFree(rt.freeMemory());
		metrics.setJavaMemoryTotal(rt.totalMemory());

		// CPU (Processors)
		metrics.setOsNumProcessors(rt.availableProcessors());

		// Setup and get the OS metrics
		JavaOsMetrics osMetrics = JavaOsMetrics.getInstance();
		// This includes the CPU sampling sleep, so the call takes at least about 100 ms when OS
		// metrics are available.
		osMetrics.populateOsMetrics(metrics);
	}

    /**
     * Get the OS name.
     */
	public String getOsName() {
		return OsDetailsFinderUtil.getOsName();
	}

    /**
     * Get the OS architecture.
     */
	public String getOsArch() {
		return OsDetailsFinderUtil.getOsArch();
	}

}
