/*
 * Holds one shared set of initialization metrics: memory snapshots, the total, preprocessing,
 * deployment and post-init wait times, per-step times, and a list of property maps that
 * getProperties exposes for component status. Callers record values as startup proceeds and
 * readers fetch them later. Deployment and step times come back as strings, with "N/A" when
 * nothing usable was recorded.
 */
package com.ebay.kernel.initialization;

import com.ebay.kernel.component.ComponentStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Initialization Status class for dumping initialization status, properties and
 * performance information
 *
 *
 */
public class InitializationStatus implements ComponentStatus {

	/**
	 * Raw list of property maps; each is added as given and the same list is returned by
	 * getProperties.
	 */
	private List m_propList = new ArrayList();
	private long m_initTotalMemory;
	private long m_initFreeMemory;
	private long m_initTotalTime;
	private long m_preProcessingTime;
	private long m_deploymentTotalTime;
	/**
	 * Running sum: addPostInitWaitTime adds to it, so calls with 30 and then 20 leave 50.
	 */
	private long m_postInitWaitTime;
	/**
	 * Maps step name to time; setting the same name again replaces the earlier value.
	 */
	private Map<String, Long> m_initSteps = new HashMap<String, Long>();
	static private InitializationStatus s_instance = null;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static InitializationStatus getInstance() {
		if (s_instance == null) {
			s_instance = new InitializationStatus();
		}
		return s_instance;
	}

	private InitializationStatus() {
	}

	public String getName() {
		return "InitializationContext";
	}

	public String getAlias() {
		return "initializationcontext";
	}

	public String getStatus() {
		return "created";
	}

	public List getProperties() {
		return m_propList;
	}

	public void addProperty(Map property) {
		m_propList.add(property);
	}

	public long getInitFreeMemory() {
		return m_initFreeMemory;
	}

	public long getInitTotalMemory() {
		return m_initTotalMemory;
	}

	public void setInitFreeMemory(long value) {
		m_initFreeMemory = value;
	}

	public void setInitTotalMemory(long value) {
		m_initTotalMemory = value;
	}

	public String getDeployTotalTime() {
		// Zero or negative reads as not recorded, so 0 gives "N/A" while 1500 gives "1500".
		if (m_deploymentTotalTime > 0) {
			return String.valueOf(m_deploymentTotalTime);
		}
		return "N/A";
	}

	public void setDeployTotalTime(long value) {
		m_deploymentTotalTime = value;
	}

	public long getInitTotalTime() {
		return m_initTotalTime;
	}

	public void setInitTotalTime(long value) {
		m_initTotalTime = value;
	}

	public long getPreProcessingTime() {
		return m_preProcessingTime;
	}

	public void setPreProcessingTime(long value) {
		m_preProcessingTime = value;
	}

	public long getPostInitWaitTime() {
		return m_postInitWaitTime;
	}

	public void addPostInitWaitTime(long value) {
		m_postInitWaitTime += value;
	}

	public void setInitStepTime(String stepName, long time) {
		m_initSteps.put(stepName, time);
	}

	public String getInitStepTime(String stepName) {
		Long time = m_initSteps.get(stepName);
		// The step was never recorded.
		if (time == null) {
			return "N/A";
		}
		return time.toString();
	}
}
