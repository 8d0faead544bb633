package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.ahc.AsyncHttpClient;
import org.apache.ahc.util.TimeMonitor;

/**
 * Service invocation statistics for each service.
 *
 */
public class NioSvcInvocationStatistics implements IComponentStatusXml {

	/**
	 * singleton instance of this class
	 */
	private static final NioSvcInvocationStatistics INSTANCE = new NioSvcInvocationStatistics();

	/**
	 * map of monitors
	 */
	private final ConcurrentMap<AsyncHttpClient, ServiceStats> m_monitors = new ConcurrentHashMap<AsyncHttpClient, ServiceStats>();

	public static final String COMPONENT_DISPLAY_NAME = "NIO Service Invocation Statistics";

	public static final String COMPONENT_NAME = "NioSvcInvStatistics";

	/** The name of the component shown on the Component Status page */
	private static final String COMPONENT_ALIAS = COMPONENT_DISPLAY_NAME;

	/** The Status of the component shown on the Component Status page */
	private static final String COMPONENT_STATUS = "Created";

	/** a constant of empty properties list */
	private static final List<Map<String, String>> EMPTY_PROPS_LIST = new ArrayList<Map<String, String>>(0);

	public static final String STATISTICS = "NioSvcInvStats";
	public static final String SERVICE = "Service";
	public static final String SVC_NAME = "Name";
	public static final String CATEGORY_ID = "CategoryId";
	public static final String AVERAGE_RESPONSE_TIME = "AverageResponseTime";
	public static final String AVERAGE_CONNECT_TIME = "AverageConnectTime";
	public static final String COMPLETED_REQUESTS = "CompletedRequests";
	public static final String FAILED_REQUESTS = "FailedRequests";
	public static final String TIMEOUT_REQUESTS = "TimeoutRequests";
	public static final String FAILED_CONNECTIONS = "FailedConnections";
	public static final String SUCCESSFUL_CONNECTIONS = "SuccessfulConnections";


	/**
	 * Constructor. Register component status to system
	 */
	private NioSvcInvocationStatistics() {
		// Registration happens once, when the singleton is built as the class loads.
		Registration.registerComponent(this);
	}

	/**
	 * Fun method to get singleton instance by the class
	 * @return - the singleton instance
	 */
	static NioSvcInvocationStatistics getInstance() {
		return INSTANCE;
	}

	/**
	 * Add an async http client and the monitor to singleton instance.
	 * @param client - async http client
	 * @param monitor - async http monitor
	 */
	void addMonitor(AsyncHttpClient client, String serviceName, String categoryId, TimeMonitor monitor) {
		// putIfAbsent keeps the first stats for a client; a second call with another monitor, name
		// or category id is ignored.
		m_monitors.putIfAbsent(client, new ServiceStats(serviceName, categoryId, monitor));
	}

	/**
	 * Get a monitor based on a given client
	 * @param client - client
	 * @return - client's monitor. NULL if it does not exists
	 */
	TimeMonitor getMonitor(AsyncHttpClient client) {
		// Returns null for a client that was never added or has already been removed.
		ServiceStats stats = m_monitors.get(client);
		if (stats != null) {
			return stats.m_monitor;
		}
		return null;
	}

	/**
	 * Remove and get the monitor of a given client
	 * @param client - client
	 * @return - the client's monitor. NULL if not found
	 */
	TimeMonitor removeMonitor(AsyncHttpClient client) {
		// After removal the client no longer appears in the XML status or in getAllServiceStats.
		ServiceStats stats = m_monitors.remove(client);
		if (stats != null) {
			return stats.m_monitor;
		}
		return null;
	}

	public String getName() {
		return COMPONENT_NAME;
	}

	public String getAlias() {
		return COMPONENT_ALIAS;
	}

	public String getStatus() {
		return COMPONENT_STATUS;
	}

	/**
	 * Returns the shared empty list, so callers must not modify it.
	 */
	public List getProperties() {
		return EMPTY_PROPS_LIST;
	}

	public void renderXml(IXmlStreamWriter writer, Map<String, String> props) {
		try {
			writer.writeStartElement(STATISTICS);
			// The iteration over the concurrent map does not fail when clients are added or
			// removed during rendering, but may not show those changes.
			for (ServiceStats stats : m_monitors.values()) {
				writeService(writer, stats);
			}
		} finally {
			// The end element is written in finally so the STATISTICS element is closed even when
			// writing a service throws.
			writer.writeEndElement();
		}
	}

	/**
	 * Get all service statistics.
	 * @return a list of statistics
	 */
	public List<Map<String, String>> getAllServiceStats() {
		// Each call builds a new snapshot; a service map holds string values read from the monitor
		// at that moment.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		for (ServiceStats stats : m_monitors.values()) {
			Map<String, String> serviceStats = new HashMap<String, String>();
			serviceStats.put(SVC_NAME, stats.m_serviceName);
			serviceStats.put(CATEGORY_ID, stats.m_categoryId);
			serviceStats.put(AVERAGE_RESPONSE_TIME, stats.getAverageResponseTime());
			serviceStats.put(AVERAGE_CONNECT_TIME, stats.getAverageConnectTime());
			serviceStats.put(COMPLETED_REQUESTS, stats.getCompletedRequests());
			serviceStats.put(FAILED_REQUESTS, stats.getFailedRequests());
			serviceStats.put(TIMEOUT_REQUESTS, stats.getTimeoutRequests());
			serviceStats.put(SUCCESSFUL_CONNECTIONS, stats.getSuccessfulConnections());
			serviceStats.put(FAILED_CONNECTIONS, stats.getFailedConnections());
			list.add(serviceStats);
		}
		return list;
	}

	/**
	 * Write each service's statistics
	 * @param writer the XML writer
	 * @param stats the service stats
	 */
	private void writeService(IXmlStreamWriter writer, ServiceStats stats) {
		try {
			writer.writeStartElement(SERVICE);
			writer.writeStartElement(SVC_NAME);
			writer.writeCData(stats.m_serviceName);
			writer.writeEndElement();
			writer.writeStartElement(CATEGORY_ID);
			writer.writeCData(stats.m_categoryId);
			writer.writeEndElement();
			writer.writeStartElement(AVERAGE_RESPONSE_TIME);
			writer.writeCharacters(stats.getAverageResponseTime());
			writer.writeEndElement();
			writer.writeStartElement(AVERAGE_CONNECT_TIME);
			writer.writeCharacters(stats.getAverageConnectTime());
			writer.writeEndElement();
			writer.writeStartElement(COMPLETED_REQUESTS);
			writer.writeCharacters(stats.getCompletedRequests());
			writer.writeEndElement();
			writer.writeStartElement(FAILED_REQUESTS);
			writer.writeCharacters(stats.getFailedRequests());
			writer.writeEndElement();
			writer.writeStartElement(TIMEOUT_REQUESTS);
			writer.writeCharacters(stats.getTimeoutRequests());
			writer.writeEndElement();
			writer.writeStartElement(FAILED_CONNECTIONS);
			writer.writeCharacters(stats.getFailedConnections());
			writer.writeEndElement();
			writer.writeStartElement(SUCCESSFUL_CONNECTIONS);
			writer.writeCharacters(stats.getSuccessfulConnections());
			writer.writeEndElement();
		} finally {
			// This closes the SERVICE element even when writing a child element throws.
			writer.writeEndElement();
		}
	}


	/**
	 * inner class to keep each service statistics
	 */
	private static class ServiceStats {
		/** service name */
		private final String m_serviceName;
		/** category id: the name of keep-set */
		private final String m_categoryId;
		/** client's time monitor */
		private final TimeMonitor m_monitor;

		/**
		 * Constructor
		 * @param serviceName service name
		 * @param categoryId category id: the name of keep-set
		 * @param monitor service's time monitor
		 */
		private ServiceStats(String serviceName, String categoryId, TimeMonitor monitor) {
			m_serviceName = serviceName;
			m_categoryId = categoryId;
			m_monitor = monitor;
		}

		private String getAverageResponseTime() {
			return String.valueOf(m_monitor.getAverageResponseTime());
		}

		private String getAverageConnectTime() {
			return String.valueOf(m_monitor.getAverageConnectTime());
		}

		private String getCompletedRequests() {
			return String.valueOf(m_monitor.getCount(1));
		}

		private String getFailedRequests() {
			return String.valueOf(m_monitor.getCount(2));
		}

		private String getTimeoutRequests() {
			return String.valueOf(m_monitor.getCount(3));
		}

		private String getFailedConnections() {
			return String.valueOf(m_monitor.getCount(5));
		}

		private String getSuccessfulConnections() {
			// Successful connections are the difference of two monitor counters; for example
			// counts 10 and 3 give "7".
			return String.valueOf(m_monitor.getCount(8) - m_monitor.getCount(7));
		}
	}

}
