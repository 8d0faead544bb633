/*
 * Collects JVM and application-server runtime figures and formats them as "key=value&key=value"
 * payload strings for heartbeat reporting. Static fields carry state between calls: the GC totals
 * saved by getGcData let each call report only the change since the previous one, and the thread
 * totals gathered by fillThreadList are averaged by populateThreadList and read back by
 * getThreadPayload(int). The MBean server, deployment slot and ObjectNames are looked up once and
 * reused by the container thread queries. getContainerThreadPayload picks the G1 or G3 query from
 * the detected container type.
 */
package com.ebay.kernel.perfmon;

import com.ebay.af.common.spi.JmxUtils;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class OOMHeartbeatHelper
{
    /**
     * Running sum of thread counts over every populateThreadList call; it is never reset. With
     * s_count it gives the average, e.g. samples of 40 and 60 threads give 100 / 2 = 50.
     */
    private static int s_totalThreadCount = 0;
    private static int s_avgTotalThreadCount = 0;
    private static int s_count = 0;    
    
    //Thread pool MBean attribute names.
    private final static String CURRENT_THREADS_BUSY = "currentThreadsBusy";
    /**
     * Attribute names read by the G1 path from the thread pool MBean.
     */
    private final static String CURRENT_THREAD_COUNT = "currentThreadCount";
    
    //Geronimo v3 MBeans specific constants.
    private final static String CURRENT_THREADS_BUSY_G3 = "activeCount";
    /**
     * Attribute names read by the G3 path from the default thread pool MBean.
     */
    private final static String CURRENT_THREAD_COUNT_G3 = "poolSize";
    
    /**
     * Lazily filled caches that are never cleared, so later calls skip the server search and the
     * ObjectName parsing.
     */
    private static MBeanServer s_cachedServer = null;
    private static String s_cachedDomainName = null;
    private static String s_servSite = null;
    private static ObjectName s_coreObjName = null;
    private static ObjectName s_intlObjName = null;

    //Used for calculating GC overhead.
    private static long s_gcCount = 0;
    /**
     * Cumulative GC count and time from the previous getGcData call, used as the baseline for the
     * next interval.
     */
    private static long s_gcTime = 0;
    
    private static Logger s_logger = null;
    
    /**
     * The logger is created on first use and reused after that.
     */
    private static Logger getLogger() {
    	if (s_logger == null) {
    		s_logger = Logger.getInstance(OOMHeartbeatHelper.class);
    	}
    	return s_logger;
    }
    
    /**
     * The registered servers are searched only when the requested domain differs from the cached
     * one. A null argument, or the same domain as the cached one, returns the cache without a
     * search. When several servers match, the last one wins. When none match, the server cached
     * earlier is returned, which is null before any match.
     */
    public static MBeanServer getMBeanServer(String withDefaultDomain)
    {
        List servers = null;
        String cachedDomainName = s_cachedDomainName;

        if (withDefaultDomain != null && !withDefaultDomain.equals(cachedDomainName)) {
           // A null agent id asks MBeanServerFactory for every MBean server it has registered.
           servers = MBeanServerFactory.findMBeanServer(null);
           Iterator i = servers.iterator();
           while (i.hasNext()) {
              MBeanServer server = (MBeanServer)i.next();
              String defaultDomain = server.getDefaultDomain();
              if (defaultDomain.equals(withDefaultDomain)) {
                 s_cachedServer = server;
                 s_cachedDomainName = defaultDomain;
              }
           } 
        } 

        return s_cachedServer;
    }
    
    public static long getMemoryUsage() {
       // Heap in use is the allocated heap minus its free part, e.g. 512 MB total with 200 MB free
       // gives 312 MB.
       long memoryUsed = Runtime.getRuntime().totalMemory() -
                         Runtime.getRuntime().freeMemory();
       return memoryUsed;
    }
    
    public static String getGcPayload() {
       StringBuilder sb = new StringBuilder();

       //Get GC related data..
       JavaGCMetrics.getInstance().getGCData(sb);
       // The class loading fields end with "&", so the memory fields appended below join the same
       // query string.
       getClassLoadingData(sb);

       // memory usage statistics
       MemoryUsage memUsg = MemoryUsage.getInstance();
       long minusage = memUsg.getMinMemoryUsed();
       long maxusage = memUsg.getMaxMemoryUsed();
       long avgusage = 0;
       if (memUsg.getCount() > 0) {
          // The average is the summed usage divided by the sample count, guarded so zero samples
          // give 0 instead of a division by zero.
          avgusage = memUsg.getTotalUsedMemory()/memUsg.getCount();
       }   

       //Convert to MB from bytes.
       if (minusage > 0) 
           minusage = minusage/1024/1024;

       // Integer division truncates, e.g. 1,572,864 bytes becomes 1 MB, and anything under 1 MB
       // becomes 0.
       if (maxusage > 0)
           maxusage = maxusage/1024/1024;

       if (avgusage > 0)  
           avgusage = avgusage/1024/1024;

       // The result ends as "minusage=NMB&maxusage=NMB&avgusage=NMB", following the GC and class
       // loading fields.
       sb.append("minusage=");
       sb.append(Long.toString(minusage));
       sb.append("MB");
       sb.append("&");
       sb.append("maxusage=");
       sb.append(Long.toString(maxusage));
       sb.append("MB");
       sb.append("&");
       sb.append("avgusage=");
       sb.append(Long.toString(avgusage));
       sb.append("MB");

       return sb.toString();
    }
    
    /**
     * Sums the collection count and time over all collectors, then appends the change since the
     * previous call and the GC time as a share of elapsedTime. getCollectionTime is in
     * milliseconds, so elapsedTime must also be in milliseconds for the share to hold.
     */
    public static void getGcData(long elapsedTime, StringBuilder sb) {
      long gcCount = 0;
      long gcTime = 0;
       
      List<GarbageCollectorMXBean> gcBeanList = ManagementFactory.getGarbageCollectorMXBeans();
      for (GarbageCollectorMXBean gcMBean : gcBeanList) {
    	  // A value of -1 means the collector does not report that figure, so it is left out of
    	  // the sum.
    	  if (gcMBean.getCollectionCount() != -1) {
    		  gcCount += gcMBean.getCollectionCount();
    	  }
    	  
    	  if (gcMBean.getCollectionTime() != -1) {
    		  gcTime += gcMBean.getCollectionTime();
    	  }
      }
      
      sb.append("gccount=");
      sb.append(Long.toString(gcCount - s_gcCount));
      sb.append("&");
      sb.append("gcovhdx10=");
      //GC time in the interval as a share of the elapsed time, scaled by 1000
      //(i.e. the overhead percentage multiplied by 10).
      int gcOverhead = (int)Math.round((((double)(gcTime - s_gcTime)/elapsedTime) * 1000));
      // Example: 50 ms of GC in a 2000 ms interval gives 50/2000*1000 = 25, meaning 2.5%.
      sb.append(Integer.toString(gcOverhead));
      
      // The totals are stored after formatting so the next call measures only its own interval. On
      // the first call the baseline is 0, so the deltas cover everything since the JVM started.
      s_gcCount = gcCount;
      s_gcTime = gcTime;
    }

    /**
     * Appends the loaded, total loaded and unloaded class counts from the class loading MXBean,
     * each followed by "&".
     */
    private static void getClassLoadingData(StringBuilder sb) {
       ClassLoadingMXBean cLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
       sb.append("loadedclzcount=");
       sb.append(Integer.toString(cLoadingMXBean.getLoadedClassCount()));
       sb.append("&");
       sb.append("totalloadedclzcount=");
       sb.append(Long.toString(cLoadingMXBean.getTotalLoadedClassCount()));
       sb.append("&");
       sb.append("unloadedclzcount=");
       sb.append(Long.toString(cLoadingMXBean.getUnloadedClassCount()));
       sb.append("&");
    }
    
    /**
     * Climbs from the current thread's group to the root group, then walks the whole group tree so
     * every thread's hash code can reach threadList. Each call adds one sample to the running
     * average that getThreadPayload(int) reports.
     */
    public static void populateThreadList(List<Integer> threadList, boolean isFirstTime) {
      Thread currentThread = Thread.currentThread();
      ThreadGroup topGroup = currentThread.getThreadGroup();
      ThreadGroup parent;
      
      // Get the top level ThreadGroup.
      while((parent = topGroup.getParent()) != null) {
         topGroup = parent;
      }
      
      //Fill up the thread List.
      fillThreadList(threadList, topGroup, 0, isFirstTime);
      // Each call counts as one sample, so the average becomes the summed thread count divided by
      // the number of calls.
      s_count++;
      if (s_count > 0) {
         s_avgTotalThreadCount = s_totalThreadCount / s_count;
      }   
    }
    
  /*
   * List is made up of thread's hashcode.
   */
    private static void fillThreadList(List<Integer> threadList, ThreadGroup group, 
                                       int level, boolean isFirstTime) {
      // Get all active thread group children.
      ThreadGroup[] tgChildren = new ThreadGroup[group.activeGroupCount()];
      
      // Enumerate returns only active ThreadGroups
      int tgCount = group.enumerate(tgChildren);
      for (int i = 0; i < tgCount; i++) {
         // enumerate(ThreadGroup[]) also returns deeper descendants, so only direct children are
         // recursed into. Without this check a group would be visited once per ancestor.
         if (tgChildren[i].getParent() == group) {
            fillThreadList(threadList, tgChildren[i], level + 1, isFirstTime);
         }
      }
      
      // Get all active thread children.
      Thread[] tChildren = new Thread[group.activeCount()];

      // Enumerate returns only active Threads.
      int tCount = group.enumerate(tChildren, false);
      // The recurse flag is false, so this adds only the threads directly in this group, and the
      // tree walk counts each thread once. Threads beyond the array size, which was taken from an
      // estimate, are dropped.
      s_totalThreadCount += tCount;
      for (int i = 0; i < tCount; i++) {
         // Add only if it belongs to the current ThreadGroup.
         if (tChildren[i].getThreadGroup() == group) {
            Integer hashCode = new Integer(tChildren[i].hashCode());
            // On the first pass every hash code is added without a lookup. On later passes only
            // hash codes not yet in the list are added, so the list grows only by new threads.
            if (isFirstTime || !threadList.contains(hashCode)) {
               threadList.add(hashCode);
            }   
         }
      }   
    }
    
    /**
     * Reports the caller's count with the stored average, e.g.
     * "threadcount=12&avgtotalthreadcount=50". The average stays 0 until populateThreadList has
     * run.
     */
    public static String getThreadPayload(int threadCount) {
       StringBuilder sb = new StringBuilder();

       //Get thread related data.
       sb.append("threadcount=");
       sb.append(Integer.toString(threadCount));
       sb.append("&avgtotalthreadcount=");
       sb.append(s_avgTotalThreadCount);
  
       return sb.toString();
    }
    
    /**
     * Uses the live thread count and the total started since the JVM began, both from
     * ThreadMXBean, with no stored state.
     */
    public static String getThreadPayload() { 
       ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
       StringBuilder sb = new StringBuilder();
       sb.append("threadcount=");
       sb.append(String.valueOf(threadMXBean.getThreadCount()));
       sb.append("&totalstartedthreadcount=");
       sb.append(String.valueOf(threadMXBean.getTotalStartedThreadCount()));
       return sb.toString();
    }

/*
 * Find out how many threads in the Application server are busy
 * and whats the size of thread pool.
 */
    public static String getContainerThreadPayload(boolean fetchAll) {
       // Geronimo 3 exposes its pool under different MBean and attribute names, so it has its own
       // query.
       if (ContainerTypeEnum.getDetectedContainerType().equals(ContainerTypeEnum.GERONIMO_V3)) {
          return getG3ContainerThreadPayload(fetchAll);
       } else {
          return getG1ContainerThreadPayload(fetchAll);
       }
    }
    
    /**
     * Looks up the MBean server whose default domain is "geronimo" and returns "" when none is
     * registered. The pool ObjectName depends on the deployment slot: "intl" uses the 8081 pool,
     * any other slot uses 8080.
     */
    private static String getG1ContainerThreadPayload(boolean fetchAll) {
       MBeanServer mbSvr = OOMHeartbeatHelper.getMBeanServer("geronimo");

       if (mbSvr == null) return "";

       StringBuilder sb = new StringBuilder();

       try {
          ObjectName objName = null;

          //Find out whether we are in core or intl cluster from the deployment slot.
          if (s_servSite == null) {
             AppBuildConfig appBuildConfig = AppBuildConfig.getInstance();
             s_servSite = appBuildConfig.getDeploymentSlot(); 
          }

          if (s_servSite.equalsIgnoreCase("intl")) {
             if (s_intlObjName == null) {
                s_intlObjName = new ObjectName("Geronimo:type=ThreadPool,name=http-0.0.0.0-8081");
             }
             objName = s_intlObjName;
          } else {
             if (s_coreObjName == null) {
                //Core instances listen on port 8080 for HTTP.
                s_coreObjName = new ObjectName("Geronimo:type=ThreadPool,name=http-0.0.0.0-8080");
             }
             objName = s_coreObjName;
          }

          Object value;
          if (fetchAll) {
             //Fetch the total Thread Count.
             value = mbSvr.getAttribute(objName, CURRENT_THREAD_COUNT);
             // The total comes first and ends with "&" so the busy count follows, giving
             // "appserverThreads=N&appserverBusyThreads=M".
             sb.append("appserverThreads=").append(value).append("&");
          }   

          //Fetch the busy Threads.
          value = mbSvr.getAttribute(objName, CURRENT_THREADS_BUSY);
          sb.append("appserverBusyThreads=").append(value);
       } catch (Exception ex) {
          if (getLogger().isDebugEnabled()) {
              getLogger().log(LogLevel.DEBUG, ex);
          }
       }   

       return sb.toString();
    }

    /**
     * The JMX domain comes from the detected container type, and the pool is found by a wildcard
     * query. When fetchAll is set, the result begins with "&appserverThreads=", unlike the G1
     * form.
     */
    private static String getG3ContainerThreadPayload(boolean fetchAll) {
       String defaultJmxDomain = ContainerTypeEnum.getDetectedContainerType().getDefaultJmxDomain();
       MBeanServer mbSvr = OOMHeartbeatHelper.getMBeanServer(defaultJmxDomain);

       if (mbSvr == null) return "";

       StringBuilder sb = new StringBuilder();

       try {
          ObjectName objName = null;
          String wildcardObjName = 
           "geronimo:J2EEServer=geronimo,ServiceModule=org.apache.geronimo.framework/rmi-naming/3.*,name=DefaultThreadPool,*";
          Collection<ObjectInstance> set = mbSvr.queryMBeans(JmxUtils.newObjectName(wildcardObjName), null);
          // Only a single matching pool is accepted: a null result or more than one match gives an
          // empty payload.
          if (set == null || set.size() > 1) {
             //return blank payload.
             return "";
          }

          for (ObjectInstance oi : set) {
             // With exactly one match, this loop just takes that match's ObjectName.
             objName = oi.getObjectName();
          }

          if (fetchAll) {
             //Fetch the total Thread Count.
             sb.append("&appserverThreads=");
             sb.append(mbSvr.getAttribute(objName, CURRENT_THREAD_COUNT_G3));
             sb.append("&");
          }

          //Fetch the busy Threads.
          sb.append("appserverBusyThreads=");
          sb.append(mbSvr.getAttribute(objName, CURRENT_THREADS_BUSY_G3));
       } catch (Exception ex) {
          if (getLogger().isDebugEnabled()) {
             getLogger().log(LogLevel.DEBUG, ex);
          }
       }   

       return sb.toString();
    }
}
