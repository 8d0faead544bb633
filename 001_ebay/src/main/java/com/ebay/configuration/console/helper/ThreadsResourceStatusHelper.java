/*
 * Builds an XML report of how much CPU each JVM thread uses, based on the platform ThreadMXBean.
 * renderXml limits how many callers can run at once through a shared static counter. It turns the
 * request properties into a ResourceStatusConfig preset for the chosen listing mode.
 * populateThreadResourceConsumption then samples each thread's CPU time, sleeps for the interval,
 * samples again to get the delta, and adds names, states and stack traces. It then sorts and trims
 * the list and writes the ThreadResources, ThreadResourceConfig and Summary elements in that
 * order. Every percentage divides by time multiplied by processor count, so 100% means all cores
 * are busy.
 */
package com.ebay.configuration.console.helper;

import com.ebay.kernel.calwrapper.CalUrlUtil;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.util.xml.IXmlStreamWriter;
import com.ebay.raptorio.init.compatibility.InitializationManagerFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper bean for Threads Resource Status Tab
 */
public class ThreadsResourceStatusHelper implements IComponentStatusXml {

	private static final Logger s_logger = LoggerFactory
			.getLogger(ThreadsResourceStatusHelper.class);

	/**
	 * Upper bound in ms for the sampling interval when the "force" property is not "true"; a
	 * request for 5000 becomes 3000.
	 */
	private static final int MAX_INTERVAL_ALLOWED = 3000;

	/**
	 * Upper bound in ms when "force" is "true"; a request for 20000 becomes 15000, while 5000 is
	 * kept as is.
	 */
	private static final int MAX_FORCE_INTERVAL_ALLOWED = 15000;

	/**
	 * Highest number of renderXml calls that may run at once; with 2, a third overlapping call
	 * gets the error element.
	 */
	private static final int MAX_THREAD_WAIT_COUNT = 2;
	/**
	 * Shared across all instances because it is static; it counts the calls that are currently
	 * running, rejected ones included, until their finally block runs.
	 */
	private final static AtomicInteger s_threadWaitCount = new AtomicInteger(0);
	
	/**
	 * Fetched once in the constructor and used for every sample, lookup and summary count below.
	 */
	private ThreadMXBean m_threadMXBean;

	/**
	 * Default constructor
	 */
	public ThreadsResourceStatusHelper() {
		this.m_threadMXBean = ManagementFactory.getThreadMXBean();
	}

	/**
	 * @see com.ebay.kernel.component.IComponentStatusXml#getAlias()
	 */
	public String getAlias() {
		return "ThreadsResourceConsumption";
	}

	/**
	 * @see com.ebay.kernel.component.IComponent#getName()
	 */
	public String getName() {
		return "ThreadsResourceConsumption";
	}

	/**
	 * @see com.ebay.kernel.component.IComponent#getProperties()
	 */
	public List getProperties() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * @see com.ebay.kernel.component.IComponent#getStatus()
	 */
	public String getStatus() {
		return "created";
	}

	/**
	 * @see com.ebay.kernel.component.IComponentStatusXml#renderXml(com.ebay.kernel.util.xml.IXmlStreamWriter,
	 *      java.util.Map)
	 */
	public void renderXml(IXmlStreamWriter xmlStreamWriter,
			Map<String, String> props) {

		// The counter goes up before the limit check, so two calls that start together get
		// distinct numbers (1 and 2), and the one that gets 3 is refused.
		int threadNo = s_threadWaitCount.incrementAndGet();
		try {
			if(threadNo > MAX_THREAD_WAIT_COUNT) {
				xmlStreamWriter.writeStartElement("ThreadsResourceConsumption");
				xmlStreamWriter.writeAttribute(
						"error", "true");
				xmlStreamWriter.writeStartElement("ErrorMessage");
				xmlStreamWriter
						.writeAttribute(
								"desc",
								"Maximum thread count for accessing this page has reached. "
										+ "Please try later");
				xmlStreamWriter.writeEndElement();
				xmlStreamWriter.writeEndElement();
			} else {
				//Parse configuration properties
				ResourceStatusConfig config = parseConfigProperties(props);
				 
				xmlStreamWriter.writeStartElement("ThreadsResourceConsumption");
				xmlStreamWriter.writeAttribute(
						"error", "false");
				
				populateThreadResourceConsumption(xmlStreamWriter, config);
				
				xmlStreamWriter.writeEndElement();
			}
		} catch (RuntimeException re) {
			// Runtime failures are logged and not rethrown, for example a NumberFormatException
			// from a non-numeric property, so the caller never sees them.
			s_logger.error(re.getMessage(), re);
			return;
		} finally {
			// Runs on every path, the refused one included, so each increment is matched by a
			// decrement and the slot is freed.
			s_threadWaitCount.decrementAndGet();
		}
	}
	
	/**
	 * Maps a listing mode to its preset values. The default branch matches NORMAL, and SNAPSHOT
	 * and DEADLOCK share one preset that sorts by totalCpuUsage.
	 */
	private ResourceStatusConfig getResourceStatusConfig(ThreadResourceListingMode mode){
		ResourceStatusConfig config = null;
		switch(mode) {
			case NORMAL:
				config = new ResourceStatusConfig(500, 8, 25, 2, "cpuUsage", mode);
				break;
			case COMPACT: 
				config = new ResourceStatusConfig(500, 8, 25, 0, "cpuUsage", mode);
				break;
			case SNAPSHOT: 
				config = new ResourceStatusConfig(0, 30, 25, 1, "totalCpuUsage", mode);
				break;
			case SORTBYTOTAL: 
				config = new ResourceStatusConfig(500, 8, 25, 2, "totalCpuUsage", mode);
				break;
			case DEADLOCK:
				config = new ResourceStatusConfig(0, 30, 25, 1, "totalCpuUsage", mode);
				break;
			default :
				config = new ResourceStatusConfig(500, 8, 25, 2, "cpuUsage", mode);
				break;
		}
		return config;
	}
	
	private long[] getAllThreadIds(){
		long[] threadIds = m_threadMXBean.getAllThreadIds();
		return threadIds;
	}
	
	/**
	 * Populates ResourceStatusConfig using configuration properties passed to the request
	 * 
	 * @param props Configuration properties from UI
	 * @return ResourceStatusConfig
	 */
	private ResourceStatusConfig parseConfigProperties(
			Map<String, String> props) {
		ResourceStatusConfig config = null;
		
		String modeStr = props.get("mode");//Normal, Compact, Snapshot, Sort By Total, Deadlocked
		if (modeStr !=  null){
			ThreadResourceListingMode mode = ThreadResourceListingMode.getEnum(modeStr);
			if (mode != null){
				config = getResourceStatusConfig(mode);
			}
		}
		// A missing mode string, or one that getEnum cannot resolve, falls back to the NORMAL
		// preset.
		if (config == null){
			config = getResourceStatusConfig(ThreadResourceListingMode.NORMAL);//Default
		}
		
		String intervalSizeStr = props.get("intervalSize");//milli seconds
		if (intervalSizeStr != null) {
			// A value of 0 or less keeps the preset interval. Values above 3000 are clamped as
			// described on the constants, and values from 1 to 3000 are used as given.
			int intervalSize = Integer.parseInt(intervalSizeStr);
			if (intervalSize <= 0){
				//Ignore and default
			} else if (intervalSize > MAX_INTERVAL_ALLOWED) {
				if (("true").equals(props.get("force"))){
					config.setIntervalSize(Math.min(intervalSize, MAX_FORCE_INTERVAL_ALLOWED));
				} else {
					config.setIntervalSize(MAX_INTERVAL_ALLOWED);
				}
			} else {
				config.setIntervalSize(intervalSize);
			}		
		}
		

		String stackTraceDepthStr = props.get("stackTraceDepth");
		if (stackTraceDepthStr != null) {
			// Only a positive depth replaces the preset; 0 or a negative value is ignored.
			int stackTraceDepth = Integer.parseInt(stackTraceDepthStr);
			if (stackTraceDepth > 0){
				config.setStackTraceDepth(stackTraceDepth);
			}
		}
		
		String threadListingCountStr = props.get("threadListingCount"); //All - 0 /value
		if (threadListingCountStr != null) {
			int threadListingCount = Integer.parseInt(threadListingCountStr);
			// Any integer is stored without checks. populateThreadResourceConsumption lists every
			// thread when the count is 0 or less, or at least the list size.
			config.setThreadListingCount(threadListingCount);
		}
		
		String displayTypeStr = props.get("displayType");
		if (displayTypeStr != null) {
			int displayType = Integer.parseInt(displayTypeStr);
			// Only a positive value overrides the preset. It is written back unchanged as the
			// "display" attribute of ThreadResourceConfig.
			if (displayType > 0){
				config.setDisplayType(displayType);
			}	
		}
		
		String sortColumn = props.get("sortColumn"); //totalCpuUsage/cpuUsage
		if (sortColumn != null) {
			// Passed as given to ThreadResourceComparator when the list is sorted.
			config.setSortColumn(sortColumn);
		}
		
		String filterStr = props.get("filter");
		if (filterStr != null) {
			// Matched in createXML as a case-sensitive substring of each thread's rendered fields.
			config.setFilterStr(filterStr);
		}

		return config;
	}
	
	/**
	 * Populate thread resource data for each thread in configuration interval and write it as XML
	 * 
	 * @param xmlStreamWriter
	 * @param config ResourceStatusConfig
	 */
	private void populateThreadResourceConsumption(IXmlStreamWriter xmlStreamWriter, ResourceStatusConfig config){
		
		// In DEADLOCK mode this list is replaced below by the deadlocked threads only.
		long[] threadIds = getAllThreadIds();
		int threadCount = threadIds.length;
		
		long sumCpuUsage = 0;
		long sumCpuUsageFromStart = 0;
		
		// Elapsed time in ms since initialization started; it is the denominator for the "from
		// start" percentages.
		long earStartTime = InitializationManagerFactory.getInstance().getInitStartTime().getTime();
		long currentTime = (new Date()).getTime();
		long totalServerRunTime = (currentTime - earStartTime); 
		
		int processorCount = Runtime.getRuntime().availableProcessors();
		
		//Check whether CPU Timer Supported and set to Enable.
		boolean canCPUTimeBeMeasured = false;
		try{
			// If CPU time is unsupported or disabled, cpuTime stays 0, no sleep happens and all
			// percentage fields keep their defaults.
			canCPUTimeBeMeasured = m_threadMXBean.isThreadCpuTimeSupported() && m_threadMXBean.isThreadCpuTimeEnabled();
		} catch (UnsupportedOperationException e) {
			//Ignore: Do not fill the CPU Usage
			canCPUTimeBeMeasured =  false;
		}
		
		//Get Initial CPU usage
		List<ThreadResourceInfo> infoList = new ArrayList<ThreadResourceInfo>();
		if (config.getMode().equals(ThreadResourceListingMode.DEADLOCK)){
			// A null result means no monitor deadlock, so the count becomes 0 and the report lists
			// no threads.
			threadIds = m_threadMXBean.findMonitorDeadlockedThreads();
			if (threadIds != null) {
				threadCount = threadIds.length;
			} else {
				threadCount = 0;
			}
		}
		ThreadResourceInfo resourceInfo = null;
		long cpuTime = 0;
		for(int i=0; i< threadCount; i++) {	
			long threadId = threadIds[i];
			if (canCPUTimeBeMeasured){
				// Converts ns to ms with integer division. A thread that is no longer alive
				// reports -1, which divides to 0.
				cpuTime = (m_threadMXBean.getThreadCpuTime(threadId))/1000000;//ns to ms
			}
			
			resourceInfo = new ThreadResourceInfo(threadId,  cpuTime);
			
			infoList.add(resourceInfo);
		}
		
		//Get Interval CPU usage
		if (canCPUTimeBeMeasured){
			if (config.getIntervalSize() > 0) {
				try {
					// An interrupt cuts the sleep short; it is logged and the second sample is
					// still taken.
					Thread.sleep(config.getIntervalSize());
				} catch (InterruptedException e) {
					s_logger.error(e.getMessage(), e);
				} 
			}
			
			for(ThreadResourceInfo info : infoList){
				cpuTime = (m_threadMXBean.getThreadCpuTime(info.getThreadId()))/1000000;//ns to ms
				//cpuTime=0 for threads which are completed.
				if (cpuTime > 0){
					info.setCpuTime(cpuTime - info.getCpuTime());
				} else {
					info.setCpuTime(0);
				}
				if (config.getIntervalSize() > 0) {
					info.setCpuTimePercent((info.getCpuTime()*100.0)/(config.getIntervalSize()*processorCount));
				}
				// Total CPU since the thread started. For 60000 ms over a 600000 ms run on 4
				// processors, totalCpuTimePercent is 60000*100/(600000*4) = 2.5.
				info.setTotalCpuTime(cpuTime);
				if (totalServerRunTime > 0) {
					info.setTotalCpuTimePercent((info.getTotalCpuTime()*100.0)/(totalServerRunTime*processorCount));
				}
				sumCpuUsage += info.getCpuTime();//Note: not cpuTime, since we want just this interval
				// Adds the second sample. Threads that ended count 0 here and also 0 in the
				// interval sum.
				sumCpuUsageFromStart += cpuTime;
			}
		}
		// Runs after sampling so that threads which ended during the interval can be found and
		// dropped before sorting.
		populateThreadDetails(infoList);
			
		// Sorting comes before truncation so the first N entries kept are the top N by the sort
		// column.
		Collections.sort(infoList, new ThreadResourceComparator(config.getSortColumn()));
		
		List<ThreadResourceInfo> infoSubList = null;
		//Create XML: Content
		if (config.getThreadListingCount() > 0  && config.getThreadListingCount() < infoList.size()){
			// subList returns a view of the sorted list, so no entries are copied.
			infoSubList = infoList.subList(0, config.getThreadListingCount()); 
		} else {
			infoSubList = infoList;
		}
		// The ThreadResources element is written before the Summary element, even though the
		// summary is shown as the header.
		createXML(infoSubList, xmlStreamWriter, config);
		
		ThreadsResourceSummary summary = new ThreadsResourceSummary();
		// Counts live threads only; getTotalStartedThreadCount below counts every thread started
		// since the JVM began.
		summary.setActiveThreads(m_threadMXBean.getThreadCount()); // excludes the terminated threads. 
		summary.setIntervalSize(config.getIntervalSize());
		summary.setTotalThreads(m_threadMXBean.getTotalStartedThreadCount());
	    summary.setSumCpuUsage(sumCpuUsage);
		summary.setSumCpuUsageFromStart(sumCpuUsageFromStart);
		if (config.getIntervalSize() > 0) {
			summary.setCpuUsagePercent((sumCpuUsage*100.0)/(config.getIntervalSize()*processorCount));
		}
		if (totalServerRunTime > 0) {
			summary.setCpuUsageFromStartPercent((sumCpuUsageFromStart*100.0)/(totalServerRunTime*processorCount));
		}
		//Create XML: Header		
		createHeaderXML(summary, xmlStreamWriter);
		
		
	}
	
	/**
	 * Matches each entry by id against the live Thread objects. Threads not found fall back to
	 * ThreadMXBean.getThreadInfo, which carries no group and an empty stack trace. Entries with no
	 * ThreadInfo at all are collected and removed after the loop, so the list is not changed while
	 * it is being iterated.
	 */
	private void populateThreadDetails(List<ThreadResourceInfo> resourceInfoList){
		
		ThreadGroup topGroup = getTopThreadGroup();
		int threadCount = topGroup.activeCount();
		// activeCount is only an estimate. enumerate may fill fewer slots, which leaves nulls
		// (checked below), and threads beyond the array size go to the getThreadInfo fallback.
		Thread[] threads = new Thread[threadCount];
		topGroup.enumerate(threads); 
		Collection<ThreadResourceInfo> goneThreads = null; 
		for(ThreadResourceInfo resourceInfo : resourceInfoList){
			for(int i =0; i<threadCount; i++) {	
				Thread thread = threads[i];
				if (thread != null){
					if (resourceInfo.getThreadId() == thread.getId()){
						resourceInfo.setName(thread.getName());
						resourceInfo.setGroup(thread.getThreadGroup());
						resourceInfo.setState(thread.getState());
						resourceInfo.setStackTrace(thread.getStackTrace());//Expensive for 1000 threads
					}
				}	
			}
			
			if (resourceInfo.getName() == null){
				ThreadInfo info = m_threadMXBean.getThreadInfo(resourceInfo.getThreadId());
				if (info != null) {
					resourceInfo.setName(info.getThreadName());
					resourceInfo.setState(info.getThreadState());
					resourceInfo.setStackTrace(info.getStackTrace());
				} else {
					if (goneThreads == null){
						goneThreads = new ArrayList<ThreadResourceInfo>();
					}
					goneThreads.add(resourceInfo);
				}
			}
			// Hex form of the id; id 255 gives "0xff".
			String calThreadId = "0x"+Long.toHexString(resourceInfo.getThreadId());
			String calThreadUrl = CalUrlUtil.getCalUrlForAnHour((new Date()).getTime(), resourceInfo.getThreadId());
			resourceInfo.setCalThreadId(calThreadId);
			resourceInfo.setCalThreadUrl(calThreadUrl);
		}

		//Remove threads which are completed between this run, this can happen in very rare situation.
		if (goneThreads != null){
			for (ThreadResourceInfo info : goneThreads) {
				// Removal happens in a second pass because removing inside the for-each above
				// would raise ConcurrentModificationException.
				resourceInfoList.remove(info);
			}
		}
	}
	
	private ThreadGroup getTopThreadGroup() {
		// Climbs to the root group so that enumerate, which recurses into subgroups, reaches every
		// thread.
		Thread current = Thread.currentThread();
		ThreadGroup topGroup = current.getThreadGroup();
		while (topGroup.getParent() != null) {
			topGroup = topGroup.getParent();
		}
		return topGroup;
	}

	/**
	 * Creates XML using ThreadResourceInfo objects and configuration
	 * 
	 * @param infoList ThreadResourceInfo objects
	 * @param xmlStreamWriter
	 * @param config ResourceStatusConfig
	 */
	private void createXML(List<ThreadResourceInfo> infoList,
			IXmlStreamWriter xmlStreamWriter, ResourceStatusConfig config) {
		
		// Keeps at most two fraction digits, so 7.456 is formatted as "7.46".
		DecimalFormat decFmt = new DecimalFormat();
	    decFmt.setMaximumFractionDigits(2);
	    
	    xmlStreamWriter.writeStartElement("ThreadResources");
	    
	    for (ThreadResourceInfo resourceInfo : infoList) {
	    	String group = (resourceInfo.getGroup() == null) ? "" : resourceInfo.getGroup().getName();
	    	String state = (resourceInfo.getState() == null) ? "" : resourceInfo.getState().name();
	    	String cpuUsagePercent = decFmt.format(resourceInfo.getCpuTimePercent());
	    	String totalCpuUsagePercent = decFmt.format(resourceInfo.getTotalCpuTimePercent());
	    	String stackTrace = getStackTraceString(resourceInfo.getStackTrace(), config);
	
			//Apply Filter if any
	    	if (config.getFilterStr() != null){
	    		// Joins every displayed field, the stack trace included, and skips the thread if
	    		// the filter text appears nowhere in it. Filtering runs after truncation, so fewer
	    		// rows than the listing count may be written.
	    		StringBuilder strBuff = new StringBuilder(); 
	    		strBuff.append(Long.toString(resourceInfo.getThreadId())).append(" ");
	    		strBuff.append(resourceInfo.getName()).append(" ");
	    		strBuff.append(group).append(" ");
		    	strBuff.append(state).append(" ");
		    	strBuff.append(Long.toString(resourceInfo.getCpuTime())).append(" ");
		    	strBuff.append(cpuUsagePercent).append(" ");
		    	strBuff.append(Long.toString(resourceInfo.getTotalCpuTime())).append(" ");
		    	strBuff.append(decFmt.format(resourceInfo.getTotalCpuTimePercent())).append(" ");
		    	strBuff.append(stackTrace);
				if (strBuff.indexOf(config.getFilterStr()) <= -1) {
					continue;// Ignore this thread
				}
			}
	    	
	    	xmlStreamWriter.writeStartElement("ThreadResourceInfo");
	    	 
	    	xmlStreamWriter.writeAttribute("id", Long.toString(resourceInfo.getThreadId()));
	    	xmlStreamWriter.writeAttribute("calThreadId", (resourceInfo.getCalThreadId() == null) ? "" : resourceInfo.getCalThreadId());
	    	xmlStreamWriter.writeAttribute("calThreadUrl", (resourceInfo.getCalThreadUrl() == null) ? "" : resourceInfo.getCalThreadUrl());
	    	xmlStreamWriter.writeAttribute("name", resourceInfo.getName());
	    	xmlStreamWriter.writeAttribute("group", group);
	    	xmlStreamWriter.writeAttribute("state", state);
	    	xmlStreamWriter.writeAttribute("cpuUsage", Long.toString(resourceInfo.getCpuTime()));
	    	xmlStreamWriter.writeAttribute("cpuUsagePercent", cpuUsagePercent);
	    	xmlStreamWriter.writeAttribute("totalCpuUsage", Long.toString(resourceInfo.getTotalCpuTime()));	
	    	xmlStreamWriter.writeAttribute("totalCpuUsagePercent", totalCpuUsagePercent);
	    	xmlStreamWriter.writeAttribute("stacktrace", stackTrace);
	    	xmlStreamWriter.writeEndElement();
		}
	    xmlStreamWriter.writeEndElement();
	    
	    xmlStreamWriter.writeStartElement("ThreadResourceConfig");
	    // Sends the display type back with the content so the page can choose a layout.
	    xmlStreamWriter.writeAttribute("display", Integer.toString(config.getDisplayType()));
	    
	    xmlStreamWriter.writeEndElement();
	}
	
	private String getStackTraceString(StackTraceElement[] trace, ResourceStatusConfig config){
		if (trace != null) {
			StringBuilder strBuff = new StringBuilder(); 
			// Example: a trace of 40 frames with depth 25 keeps the first 25, each followed by a
			// space.
			int arraySize = (trace.length > config.getStackTraceDepth()) ? config.getStackTraceDepth() : trace.length;  
			for(int i =0; i< arraySize; i++) {
				strBuff.append(trace[i]);
				strBuff.append(" ");
			}
			return strBuff.toString();
		}
		// Used when the trace is null, so the stacktrace attribute is still written.
		return "";
	}
	
	/**
	 * Create Header XML
	 *  
	 * @param summary ThreadsResourceSummary object with populated values
	 * @param xmlStreamWriter
	 */
	private void createHeaderXML(ThreadsResourceSummary summary, IXmlStreamWriter xmlStreamWriter) {
		// Uses the same two-digit rounding as createXML; percentages stay 0 when CPU time could
		// not be measured or the interval or run time is not positive.
		DecimalFormat decFmt = new DecimalFormat();
	    decFmt.setMaximumFractionDigits(2);
	        
	    xmlStreamWriter.writeStartElement("Summary");
	    xmlStreamWriter.writeAttribute("totalThreads", Long.toString(summary.getTotalThreads()));
	    xmlStreamWriter.writeAttribute("activeThreads", Integer.toString(summary.getActiveThreads()));
	    xmlStreamWriter.writeAttribute("intervalSize", Integer.toString(summary.getIntervalSize()));
	    xmlStreamWriter.writeAttribute("sumCpuUsage", Long.toString(summary.getSumCpuUsage()));
	    xmlStreamWriter.writeAttribute("sumCpuUsageFromStart", Long.toString(summary.getSumCpuUsageFromStart()));
	    xmlStreamWriter.writeAttribute("cpuUsagePercent", decFmt.format(summary.getCpuUsagePercent()));
	    xmlStreamWriter.writeAttribute("cpuUsageFromStartPercent", decFmt.format(summary.getCpuUsageFromStartPercent()));
	    xmlStreamWriter.writeEndElement();
	}

	
}
