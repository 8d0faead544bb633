package com.ebay.kernel.jvmdiagnostics;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.util.RopeBuffer;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Component status reporting thread counts, per-thread data and stack traces
 *
 */
public class ThreadDumpComponentStatus implements ComponentStatus
{
   //-----------------------------------------------------------------------------------
   //                      PRIVATE PRIMITIVES
   //-----------------------------------------------------------------------------------

   
   /** Human readable description of the component status */
   private static final String COMPONENT_STATUS = "Created";
   
   /** singleton instance */
   private static ThreadDumpComponentStatus s_instance = null;
   
   /**
    * Holds the ids from the most recent getProperties call; it is null before the first call.
    */
   private long[] threadIds;
   
   //-----------------------------------------------------------------------------------
   //                      PRIVATE MEMBERS
   //-----------------------------------------------------------------------------------

   /**
    * Instantiate component no one else
    */
   private ThreadDumpComponentStatus() {
   }

   //-----------------------------------------------------------------------------------
   //                      PUBLIC INTERFACES
   //-----------------------------------------------------------------------------------

   
    /**
     * Returns the singleton instance of this class.
     * @return singleton instance of this class
     */
   public static ThreadDumpComponentStatus getInstance() {
      if(s_instance == null) {
         s_instance = new ThreadDumpComponentStatus();
      }
      return s_instance;
   }

   /**
    * {@inheritDoc}
    */
   public String getAlias() {
      return getName();
   }

   /**
    * {@inheritDoc}
    */
   public String getName() {
      return "ThreadDump";
   }

   /**
    * {@inheritDoc}
    */
   public String getStatus() {
      return COMPONENT_STATUS;
   }

   /**
    * @return Thread ids of running threads.
    * Similar to {@link ThreadMXBean#getAllThreadIds()}
    */
   public long[] getThreadIds() {
       // Returns the internal array itself, not a copy.
       return threadIds;
   }

   /**
    * {@inheritDoc}
    */
   public List getProperties() {
      List<Map<String, String>> propList=new ArrayList<Map<String, String>>();
      Map<String, String> threadCount = new HashMap<String,String>();
      Map<String, String> thread_Data = new HashMap<String,String>();
      Map<String, String> stackTrace = new HashMap<String, String>();
      try {
         // get the thread dump (bean)
         ThreadMXBean threadData = ManagementFactory.getThreadMXBean();

         // get thread count data
            RopeBuffer threadCount_data = new RopeBuffer();
            // Format is "daemon//non-daemon//peak", e.g. 10 daemon threads out of 25 with a peak
            // of 40 gives "10//15//40".
            threadCount_data.append(threadData.getDaemonThreadCount()+"//");
            threadCount_data.append(threadData.getThreadCount() - threadData.getDaemonThreadCount()+"//");
            threadCount_data.append(threadData.getPeakThreadCount());

            threadCount.put("ThreadCount", threadCount_data.toString());

         // add data to proplist collection
         propList.add(threadCount);

         //clear buffer
         threadCount_data.clear();

         // per thread data
         // get thread ids from the MXbean
         threadIds = threadData.getAllThreadIds();

         // get dump info for the mxbean
         ThreadInfo[] info = threadData.getThreadInfo(threadIds, Integer.MAX_VALUE);
         // now iterate through the info array
         for (int i = 0; i < info.length; i++) {

             // threads that terminated in the meantime have no info
             if (info[i] == null) {
                 continue;
             }

             // Per-thread fields are separated by '%': id, name, state, lock owner name:id,
             // blocked count, blocked time, waited count, waited time, CPU time, user time,
             // in-native flag.
             RopeBuffer tinfo = new RopeBuffer();

             tinfo.append(info[i].getThreadId()+"%");
             tinfo.append(info[i].getThreadName()+"%");
             tinfo.append(info[i].getThreadState()+"%");
             // With no lock owner this gives "null:-1", because the name is null and the id is -1.
             tinfo.append(info[i].getLockOwnerName()+":"+info[i].getLockOwnerId()+"%");
             tinfo.append(info[i].getBlockedCount()+"%");
             // Blocked and waited times are -1 unless thread contention monitoring is enabled.
             tinfo.append(info[i].getBlockedTime()+"%");
             tinfo.append(info[i].getWaitedCount()+"%");
             tinfo.append(info[i].getWaitedTime()+"%");
             // info[i] and threadIds[i] refer to the same thread because getThreadInfo keeps the
             // order of the ids. CPU and user times are -1 when CPU time measurement is disabled.
             tinfo.append(threadData.getThreadCpuTime(threadIds[i])+"%");
             tinfo.append(threadData.getThreadUserTime(threadIds[i])+"%");
             tinfo.append(info[i].isInNative()+"");

             // The key uses the array index, not the thread id, so skipped threads leave gaps in
             // the numbering.
             thread_Data.put("ThreadData"+i, tinfo.toString());

             StackTraceElement[] sElements = info[i].getStackTrace();
             RopeBuffer sinfo = new RopeBuffer();
             // Frames are joined with "//" with no trailing separator, e.g.
             // "a.B.run():12//a.C.main():5".
             for (int j = 0; j < sElements.length; j++) {
                 StackTraceElement stackTraceElement = sElements[j];
                 sinfo.append(stackTraceElement.getClassName()+".");
                 sinfo.append(stackTraceElement.getMethodName()+"():");
                 // The line number is negative when it is unknown or the method is native.
                 sinfo.append(stackTraceElement.getLineNumber());
                 if(j != (sElements.length -1)) {
                    sinfo.append("//");
                 }
             }
             if(sElements.length == 0) {
                 sinfo.append("Stack Trace//Not Available");
             }
             // Stack traces are keyed by thread id, unlike ThreadData, which is keyed by index.
             stackTrace.put(info[i].getThreadId()+"",sinfo.toString());

         }

         } catch(Exception e) {
            // Even after a failure, the thread data and stack trace maps are still appended with
            // whatever was collected.
            e.printStackTrace();
         }

         // add data to proplist collection
         propList.add(thread_Data);
         propList.add(stackTrace);

      return propList;
   }
   
}
