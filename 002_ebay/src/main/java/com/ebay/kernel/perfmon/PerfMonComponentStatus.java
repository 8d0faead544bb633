package com.ebay.kernel.perfmon;

import com.ebay.kernel.component.ComponentStatus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ComponentStatus (Info) CPU/Memory usage in kernel component
 */
public class PerfMonComponentStatus implements ComponentStatus {

	/* (non-Javadoc)
	 * @see com.ebay.kernel.component.ComponentStatus#getAlias()
	 */
	public String getAlias() {
		// Assuming no alias is needed
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ebay.kernel.component.ComponentStatus#getName()
	 */
	public String getName() {
		return "PerfMon";
	}

	/* (non-Javadoc)
	 * @see com.ebay.kernel.component.ComponentStatus#getProperties()
	 */
	public List<Map<String, Object>> getProperties() {
		
		//constant to convert to MB
		final long ONE_MB = 1 << 20;
		// NumberFormat uses the default locale, so grouping separators in the values depend on the
		// JVM locale.
		NumberFormat numFormat = NumberFormat.getInstance();
		
		PerfmonMetrics metrics = new PerfmonMetrics();
		// Metrics come from one of two Monitor implementations chosen by the NewMetricsFramework
		// flag.
		if (PerfMonConfigBean.getBean().isMetrics()) {
			com.ebay.kernel.perfmon.metrics.Monitor.getInformation(metrics);
		} else {
			Monitor.getInformation(metrics);
		}

		Map<String, Object> data = new HashMap<String, Object>();
		
		//populate with Cpu information
		data.put("CPU Usage", metrics.getOsCpuUsage() + "%");
		data.put("JVM CPU Usage", metrics.getJavaProcessCpuUsage() + "%");
		
		//populate with Physical memory information
		data.put("Physical Memory Available", numFormat.format(metrics.getOsPhysicalMemoryFree() / ONE_MB) + " M");
		data.put("Physical Memory Total", numFormat.format(metrics.getOsPhysicalMemoryTotal() / ONE_MB) + " M");
		
		//populate with JVM memory information
		data.put("Java Process Memory Used", numFormat.format(metrics.getJavaProcessMemUsed() / ONE_MB) + " M");
		data.put("Java Process Virtual Bytes", numFormat.format(metrics.getJavaProcessVirtualBytes() / ONE_MB) + " M");
		data.put("Java Process Private Bytes", numFormat.format(metrics.getJavaProcessPrivateBytes() / ONE_MB) + " M");
		data.put("JVM Memory Available", numFormat.format(metrics.getJavaMemoryFree() / ONE_MB) + " M");
		data.put("JVM Memory Total", numFormat.format(metrics.getJavaMemoryTotal() / ONE_MB) + " M");

		//return a singleton list
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// ComponentStatus expects a list of property maps; all values go into this one map.
		list.add(data);
		return list;
	}

	/* (non-Javadoc)
	 * @see com.ebay.kernel.component.ComponentStatus#getStatus()
	 */
	public String getStatus() {
		//Since status is maintained elsewhere, return generic info status
		return "created";
	}

}
