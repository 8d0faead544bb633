/*
 * Samples per-thread CPU time from the JVM's thread management bean across a sleep interval and
 * writes the per-thread usage, stack traces and a run summary as XML. renderXml limits how many
 * callers can sample at once through a static counter, then turns the request properties into a
 * config: a mode preset first, then individual overrides. populateThreadResourceConsumption takes
 * two CPU readings around the interval and fills names, states and stacks through
 * populateThreadDetails. It then sorts and truncates the list, writes it with createXML, and
 * finally appends the Summary element through createHeaderXML, all inside the
 * ThreadsResourceConsumption element.
 */
package com.ebay.configuration.console.helper;

import com.ebay.kernel.calwrapper.CalUrlUtil;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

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

/**
 * The class samples thread resources for a specific interval and writes the
 * information as XML. The information consists of resources being used
 * by each thread i.e. CPU used, Stack trace. The idea is to capture the
 * hot-spots to find where the resources are consumed. Additional properties
 * select the listing mode, sorting, filtering and the amount of information
 * shown, e.g. totals can be useful when looking for hanging threads.
 */
public class ThreadsResourceStatusHelper implements IComponentStatusXml
{
    /**
     * Interval limits in milliseconds. A requested interval above 3000 is cut to 3000 unless
     * force=true is passed, in which case it is capped at 15000 instead.
     */
    private static final int MAX_INTERVAL_ALLOWED = 3000;
    private static final int MAX_FORCE_INTERVAL_ALLOWED = 15000;
    /**
     * Caller limit: at most two renderXml calls may be in progress and sampling at the same time;
     * any further caller gets an error element instead.
     */
    private static final int MAX_THREAD_WAIT_COUNT = 2;
   
    /**
     * Obtained once in the constructor and reused for every thread id, CPU time and ThreadInfo
     * lookup.
     */
    private ThreadMXBean m_threadMXBean;
    
    /**
     * Static, so the count is shared by every instance of this class. It holds the number of
     * renderXml calls currently in progress.
     */
    private static AtomicInteger s_threadWaitCount = new AtomicInteger(0);
    
    private static final Logger s_logger = Logger.getInstance(ThreadsResourceStatusHelper.class);
        
    public ThreadsResourceStatusHelper()
    {
        m_threadMXBean = ManagementFactory.getThreadMXBean();
    }
    
    public String getAlias()
    {
        return "ThreadsResourceConsumption";
    }

    public String getName()
    {
        return "ThreadsResourceConsumption";
    }

    public List getProperties()
    {
        return Collections.EMPTY_LIST;
    }

    public String getStatus()
    {
        return "created";
    }

    public void renderXml(IXmlStreamWriter xmlStreamWriter, Map<String, String> props)
    {
		// The increment happens before the check, and the finally block always decrements, so a
		// rejected call also gives back its slot. Example: two callers are sleeping in sampling; a
		// third sees 3 > 2, writes the error element, and the count drops back to 2.
		int numClients = s_threadWaitCount.incrementAndGet(); 
        try
		{
			if(numClients > MAX_THREAD_WAIT_COUNT)
			{
				xmlStreamWriter.writeStartElement("ThreadsResourceConsumption");
	            xmlStreamWriter.writeAttribute("error", "true");
	            xmlStreamWriter.writeStartElement("ErrorMessage");
	            xmlStreamWriter.writeAttribute("desc", "Maximum thread count for accessing this page has reached. Please try later");            
	            xmlStreamWriter.writeEndElement();             
	            xmlStreamWriter.writeEndElement();            
			}
			else
			{
				// Properties are parsed before any element is written. A non-numeric value makes
				// Integer.parseInt throw NumberFormatException, which the catch below handles, so
				// nothing from this branch reaches the writer.
				ResourceStatusConfig config  = parseConfigProperties(props);
				xmlStreamWriter.writeStartElement("ThreadsResourceConsumption");
				xmlStreamWriter.writeAttribute("error", "false");
				populateThreadResourceConsumption(xmlStreamWriter, config);
				xmlStreamWriter.writeEndElement();        
			}	
		}
		catch(RuntimeException re)
		{
			// RuntimeExceptions are logged and not rethrown, so the caller keeps whatever XML was
			// written before the failure.
			s_logger.log(re);
		}
		finally
		{
			s_threadWaitCount.decrementAndGet();	
		}
    }

    /**
     * Certain listing modes have predefined settings. This fills up config
     * object with predefined modes. Later properties override these to
     * support custom usage.
     * 
     * @param mode
     * @return
     */
    private ResourceStatusConfig getResourceStatusConfig(ThreadResourceListingMode mode)
    {
        // SNAPSHOT and DEADLOCK share one preset that differs from the others in its first two
        // numeric arguments and sorts on totalCpuUsage. COMPACT differs from NORMAL only in its
        // fourth argument, and the default branch matches NORMAL.
        ResourceStatusConfig config = null;

        switch (mode)
        {
            case NORMAL:
            {
            	config = new ResourceStatusConfig(500, 8, 25, 2, "cpuUsage", mode);
                break;
            }

            case SNAPSHOT:
            {
            	config = new ResourceStatusConfig(0, 30, 25, 1, "totalCpuUsage", mode);
                break;                
            }
            
            case SORTBYTOTAL:
            {
            	config = new ResourceStatusConfig(500, 8, 25, 2, "totalCpuUsage", mode);
                break;                
            }

            case COMPACT:
            {
            	config = new ResourceStatusConfig(500, 8, 25, 0, "cpuUsage", mode);
                break;
            }
            case DEADLOCK:
            {
            	config = new ResourceStatusConfig(0, 30, 25, 1, "totalCpuUsage", mode);
                break;
            }
            default:
            {
            	config = new ResourceStatusConfig(500, 8, 25, 2, "cpuUsage", mode);
            }
        }

        return config;
    }

    /**
     * Gets all thread ids.
     * 
     * @return
     */
    private long[] getAllThreadIds()
    {
        long[] threadIds = m_threadMXBean.getAllThreadIds();

        return threadIds;
    }

    /**
     * Parse and set the property values passed in.
     * 
     * @param props
     * @return
     */
    private ResourceStatusConfig parseConfigProperties(Map<String, String> props)
    {
        ResourceStatusConfig config = null;

        // A missing mode, or one that getEnum cannot map (null), falls through to the NORMAL
        // preset below.
        String modeStr = props.get("mode");
        if (modeStr != null)
        {
            ThreadResourceListingMode mode = ThreadResourceListingMode.getEnum(modeStr);
            if (mode != null)
            {
                config = getResourceStatusConfig(mode);
            }
        }

        // Set default mode
        if (config == null)
        {
            config = getResourceStatusConfig(ThreadResourceListingMode.NORMAL);
        }

        // A zero or negative interval keeps the preset value. Example: 10000 without force becomes
        // 3000; 10000 with force=true stays 10000; 20000 with force=true becomes 15000.
        String intervalSizeStr = props.get("intervalSize");
        if (intervalSizeStr != null)
        {
            int intervalSize = Integer.parseInt(intervalSizeStr);
            if (intervalSize > 0)
            {
                if (intervalSize > MAX_INTERVAL_ALLOWED)
                {
                    if ("true".equals(props.get("force")))
                    {
                        config.setIntervalSize(Math.min(intervalSize, MAX_FORCE_INTERVAL_ALLOWED));
                    }
                    else
                    {
                        config.setIntervalSize(MAX_INTERVAL_ALLOWED);
                    }
                }
                else
                {
                    config.setIntervalSize(intervalSize);
                }
            }
        }

        // Only a positive depth replaces the preset depth that getStackTraceString uses.
        String stackTraceDepthStr = props.get("stackTraceDepth");
        if (stackTraceDepthStr != null)
        {
            int stackTraceDepth = Integer.parseInt(stackTraceDepthStr);
            if (stackTraceDepth > 0)
            {
                config.setStackTraceDepth(stackTraceDepth);
            }
        }

        String threadListingCountStr = props.get("threadListingCount");
        if (threadListingCountStr != null)
        {
            // Taken as given, including zero or negative values; populateThreadResourceConsumption
            // treats a non-positive count as "list every thread".
            int threadListingCount = Integer.parseInt(threadListingCountStr);
            config.setThreadListingCount(threadListingCount);
        }

        String displayTypeStr = props.get("displayType");
        if (displayTypeStr != null)
        {
            // Only a positive value overrides the preset. It is echoed back as the display
            // attribute of ThreadResourceConfig.
            int displayType = Integer.parseInt(displayTypeStr);
            if (displayType > 0)
            {
                config.setDisplayType(displayType);
            }
        }

        // Handed to ThreadResourceComparator. The presets use the same names as the cpuUsage and
        // totalCpuUsage XML attributes.
        String sortColumn = props.get("sortColumn");
        if (sortColumn != null)
        {
            config.setSortColumn(sortColumn);
        }

        // Substring filter, applied per thread in createXML after sorting and truncation.
        String filterStr = props.get("filter");
        if (filterStr != null)
        {
            config.setFilterStr(filterStr);
        }

        return config;
    }

    /**
     * Works on resource listing mode and fills up ThreadResourceInfo list with
     * listing based on mode. Once the list is filled with values, filters can
     * be applied, sorting parameters used and information written in XML
     * format.
     * 
     * @param xmlStreamWriter
     * @param config
     */    
	private void populateThreadResourceConsumption(IXmlStreamWriter xmlStreamWriter, ResourceStatusConfig config)
    {
        // A snapshot of live thread ids; threads that start after this call are not sampled.
        long[] threadIds = getAllThreadIds();
        int threadCount = threadIds.length;
        long threadId = 0;
        long sumCpuUsage = 0;
        long sumCpuUsageFromStart = 0;        
        // Time since the configuration context class was loaded. It is the denominator for the
        // from-start percentages.
        long earStartTime = ConfigurationContext.getClassLoadTime().getTime();
        long currentTime = new Date().getTime();
        long totalServerRunTime = currentTime - earStartTime;
        // Multiplying by the processor count in the denominators makes 100% mean that every core
        // was busy for the whole period.
        int processorCount = Runtime.getRuntime().availableProcessors();        
        boolean canCPUTimeBeMeasured = false;
        try
        {
        	// Both support and enablement are required. If either is missing, CPU fields stay
        	// zero, no sleep happens and the sums remain zero.
        	canCPUTimeBeMeasured = m_threadMXBean.isThreadCpuTimeSupported() && m_threadMXBean.isThreadCpuTimeEnabled();
        }
        catch(UnsupportedOperationException  e)
        {
        	canCPUTimeBeMeasured = false;
        }
        
        List<ThreadResourceInfo> infoList = new ArrayList<ThreadResourceInfo>();

        if(config.getMode().equals(ThreadResourceListingMode.DEADLOCK))
        {
        	// DEADLOCK mode replaces the id list with the monitor-deadlocked threads. The bean
        	// returns null when there are none, which leaves zero threads to list.
        	threadIds = m_threadMXBean.findMonitorDeadlockedThreads();
        	if(threadIds != null)
        	  threadCount = threadIds.length;
        	else
        		threadCount = 0;
        		
        }
        
        ThreadResourceInfo resourceInfo = null;
        long cpuTime = 0;

        // Populate initial threadid and cpu usage
        for (int i = 0; i < threadCount; i++)
        {
            threadId = threadIds[i];
            if(canCPUTimeBeMeasured)
            	cpuTime = m_threadMXBean.getThreadCpuTime(threadId)/1000000;
            resourceInfo = new ThreadResourceInfo(threadId , cpuTime);
            infoList.add(resourceInfo);
        }
        
        if(canCPUTimeBeMeasured)
        {
	        // Quiet the current thread during the sampling interval.
	        if (config.getIntervalSize() > 0)
	        {
	            try
	            {
	                // The sleep runs on the calling thread. If interrupted, the exception is
	                // logged and the second reading is taken at once.
	                Thread.sleep(config.getIntervalSize());
	            }
	            catch (InterruptedException e)
	            {
	                s_logger.log(e);
	            }
	        }
	
	        // Re-populate cpu usage.
	        for (ThreadResourceInfo info : infoList)
	        {
	            cpuTime = m_threadMXBean.getThreadCpuTime(info.getThreadId())/1000000;
	            // The second reading minus the first gives the interval delta. Example: first
	            // reading 1200 ms, second 1350 ms, interval 500, 4 processors: delta 150 and
	            // percent 150*100/(500*4) = 7.5. A thread that died in between reads -1/1000000 =
	            // 0 and gets delta 0.
	            if (cpuTime > 0)
	            {
	                info.setCpuTime(cpuTime - info.getCpuTime());
	            }
	            else
	            {
	                info.setCpuTime(0);
	            }
	            if (config.getIntervalSize() > 0)
	            {
	                info.setCpuTimePercent((info.getCpuTime() * 100.0)  / (config.getIntervalSize() * processorCount));
	            }
	            // The total is the second reading itself: CPU time since the thread started, not
	            // since the interval began.
	            info.setTotalCpuTime(cpuTime);
	            if (totalServerRunTime > 0)
	            {
	                // Example: 9000 ms total CPU over 60000 ms of run time on 4 processors gives
	                // 9000*100/(60000*4) = 3.75.
	                info.setTotalCpuTimePercent((info.getTotalCpuTime() * 100.0) / (totalServerRunTime * processorCount));
	            }
	            sumCpuUsage += info.getCpuTime();
	            sumCpuUsageFromStart += cpuTime;            
	        }
        }

        // Must run before sorting, because it may remove entries whose threads have ended.
        populateThreadDetails(infoList);

        // The whole list is sorted before truncation, so the sublist holds the top entries by the
        // chosen column.
        Collections.sort(infoList, new ThreadResourceComparator(config.getSortColumn()));

        List<ThreadResourceInfo> infoSubList = null;

        if (config.getThreadListingCount() > 0 && config.getThreadListingCount() < infoList.size())
        {
            // subList returns a view backed by infoList, not a copy.
            infoSubList = infoList.subList(0, config.getThreadListingCount());
        }
        else
        {
            infoSubList = infoList;
        }

        createXML(infoSubList, xmlStreamWriter, config);
        
        ThreadsResourceSummary summary = new ThreadsResourceSummary();
        // The live thread count is read when the summary is built, so it can differ from the
        // number of ids sampled. getTotalStartedThreadCount counts every thread started since the
        // JVM began.
        summary.setActiveThreads(m_threadMXBean.getThreadCount());        
        summary.setIntervalSize(config.getIntervalSize());
        summary.setTotalThreads(m_threadMXBean.getTotalStartedThreadCount());
        summary.setSumCpuUsage(sumCpuUsage);
        summary.setSumCpuUsageFromStart(sumCpuUsageFromStart);
        if (config.getIntervalSize() > 0)
        {
            // The same formula as the per-thread percent, applied to the sum of all interval
            // deltas.
            summary.setCpuUsagePercent((sumCpuUsage * 100.0) / (config.getIntervalSize() * processorCount));
        }
        if (totalServerRunTime > 0)
        {
            summary.setCpuUsageFromStartPercent((sumCpuUsageFromStart * 100.0) / (totalServerRunTime * processorCount));
        }
        createHeaderXML(summary, xmlStreamWriter);
    }

    /**
     * Once the threadids are gathered, certain interesting properties need to
     * be looked up. Entries whose thread can no longer be found are removed
     * from the list.
     * 
     * @param resourceInfoList
     */
    private void populateThreadDetails(List<ThreadResourceInfo> resourceInfoList)
    {
        // Thread objects are enumerated from the root group because they supply the ThreadGroup,
        // which ThreadInfo does not.
        ThreadGroup topGroup = getTopThreadGroup();

        int threadCount = topGroup.activeCount();
        // enumerate fills at most threadCount slots. Threads that end between activeCount and
        // enumerate leave trailing null slots, which is why the loop below checks for null.
        Thread[] threads = new Thread[threadCount];
        topGroup.enumerate(threads);
        Thread thread = null;
        Collection<ThreadResourceInfo> goneThreads = null;

        // Use the threads found above for each thread info, if found.
        for (ThreadResourceInfo resourceInfo : resourceInfoList)
        {
            // A linear scan of the enumerated threads for every entry, comparing ids.
            for (int i = 0; i < threadCount; i++)
            {
                thread = threads[i];
                if (thread != null && resourceInfo.getThreadId() == thread.getId())
                {
                    resourceInfo.setName(thread.getName());
                    resourceInfo.setGroup(thread.getThreadGroup());
                    resourceInfo.setState(thread.getState());
                    resourceInfo.setStackTrace(thread.getStackTrace());
                }
            }

            // If ThreadInfo entry is not set, then use ThreadMXBean to get it.
            if (resourceInfo.getName() == null)
            {
                ThreadInfo info = m_threadMXBean.getThreadInfo(resourceInfo.getThreadId());
                if (info != null)
                {
                    resourceInfo.setName(info.getThreadName());
                    resourceInfo.setState(info.getThreadState());
                    resourceInfo.setStackTrace(info.getStackTrace());
                }
                else
                {
                    // Ended threads are collected here and removed after the loop, because
                    // removing from the list inside the for-each would throw
                    // ConcurrentModificationException.
                    if (goneThreads == null)
                    {
                        goneThreads = new ArrayList<ThreadResourceInfo>();
                    }
                    // If thread is not found, it must be gone.
                    goneThreads.add(resourceInfo);
                }
            }
            
            // The id in hex form, for example 0x2a for id 42. The URL is built from the current
            // time in milliseconds and the thread id.
            String calThreadId = "0x" + Long.toHexString(resourceInfo.getThreadId()) ;
            String calThreadUrl = CalUrlUtil.getCalUrlForAnHour(new Date().getTime(), resourceInfo.getThreadId());
            
            resourceInfo.setCalThreadId(calThreadId);
            resourceInfo.setCalThreadUrl(calThreadUrl);
        }

        if (goneThreads != null)
        {
            for (ThreadResourceInfo info : goneThreads)
            {
                resourceInfoList.remove(info);
            }
        }
    }

    /**
     * Determine and return the top most thread group for the currently running
     * thread.
     * 
     * @return
     */
    private ThreadGroup getTopThreadGroup()
    {
        ThreadGroup topGroup;
        ThreadGroup parentGroup;
        Thread current = Thread.currentThread();
        topGroup = current.getThreadGroup();
        // Climbs parent links until getParent returns null, which marks the root group.
        while ((parentGroup = topGroup.getParent()) != null)
        {
            topGroup = parentGroup;
        }
        return topGroup;
    }

    /**
     * After all the processing on the ThreadResourceInfo list are done, they
     * are ready to be written as XML.
     * 
     * @param infoList
     * @param xmlStreamWriter
     * @param config
     */
    private void createXML(List<ThreadResourceInfo> infoList, IXmlStreamWriter xmlStreamWriter, ResourceStatusConfig config)
    {
    	// The formatter uses the default locale's pattern, capped at two fraction digits: 7.5
    	// prints as "7.5", and 1234.567 prints as "1,234.57" where the locale groups with commas.
    	DecimalFormat decFmt = new DecimalFormat();
    	decFmt.setMaximumFractionDigits(2);
    	String group = null;
    	String state = null;
    	String cpuUsagePercent = null;
    	String totalCpuUsagePercent = null;
    	String stackTrace = null;
    	
		xmlStreamWriter.writeStartElement("ThreadResources");

		for (ThreadResourceInfo resourceInfo : infoList) 
		{
			group = resourceInfo.getGroup() == null ? "" : resourceInfo.getGroup().getName();
			state = resourceInfo.getState() == null ? "" : resourceInfo.getState().name();
			cpuUsagePercent = decFmt.format(resourceInfo.getCpuTimePercent());
			totalCpuUsagePercent = decFmt.format(resourceInfo.getTotalCpuTimePercent());
			stackTrace = getStackTraceString(resourceInfo.getStackTrace(), config);
			
			
			// Filtering is a case-sensitive substring match over a space-joined line of id, name,
			// group, state, CPU values and stack trace. Because it runs after truncation, fewer
			// than threadListingCount threads may appear.
			if (config.getFilterStr() != null) 
			{
				StringBuffer strBuff = new StringBuffer();
				strBuff.append(Long.toString(resourceInfo.getThreadId())).append(" ");
				// A null name is appended as the text "null", so that text can match the filter.
				strBuff.append(resourceInfo.getName()).append(" ");
				strBuff.append(group).append( " ");
				strBuff.append(state).append( " ");
				strBuff.append(Long.toString(resourceInfo.getCpuTime())).append( " ");
				strBuff.append(cpuUsagePercent).append(" ");
				strBuff.append(Long.toString(resourceInfo.getTotalCpuTime())).append( " ");
				strBuff.append(decFmt.format(resourceInfo.getTotalCpuTimePercent())).append( " ");
				strBuff.append(stackTrace);

				if(strBuff.indexOf(config.getFilterStr()) <= -1)
				{
					//Don't add this thread resource to the page.
					continue; 
				}								
			}

			xmlStreamWriter.writeStartElement("ThreadResourceInfo");
			xmlStreamWriter.writeAttribute("id", Long.toString(resourceInfo.getThreadId()));
			xmlStreamWriter.writeAttribute("calThreadId",resourceInfo.getCalThreadId() == null ? "" : resourceInfo.getCalThreadId());
			xmlStreamWriter.writeAttribute("calThreadUrl",resourceInfo.getCalThreadUrl() == null ? "" : resourceInfo.getCalThreadUrl());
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

		// Write configuration values.
		xmlStreamWriter.writeEndElement();
		// Written after ThreadResources closes, so the client can read the display type back.
		xmlStreamWriter.writeStartElement("ThreadResourceConfig");
		xmlStreamWriter.writeAttribute("display", Integer.toString(config.getDisplayType()));
		xmlStreamWriter.writeEndElement();
    }

    /**
     * Generates stack trace string from array of StackTraceElement, limited
     * to the configured depth.
     * 
     * @param trace
     * @param config
     * @return
     */
    private String getStackTraceString(StackTraceElement[] trace, ResourceStatusConfig config)
    {
        if (trace != null)
        {
            StringBuffer strBuff = new StringBuffer();
            // Uses the smaller of the trace length and the configured depth, taking frames from
            // the innermost call outward. Example: a 40-frame trace with depth 8 keeps frames 0 to
            // 7, each followed by a space.
            int arraySize = (trace.length > config.getStackTraceDepth() ? config.getStackTraceDepth() : trace.length);
            for (int i = 0; i < arraySize; i++)
            {
                strBuff.append(trace[i]);
                strBuff.append(" ");
            }
            return strBuff.toString();
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Writes the Summary element as the last child of ThreadsResourceConsumption, after the thread
     * list and config. Percentages use the same two-digit locale formatting as createXML.
     */
    private void createHeaderXML(ThreadsResourceSummary summary, IXmlStreamWriter xmlStreamWriter)
    {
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
