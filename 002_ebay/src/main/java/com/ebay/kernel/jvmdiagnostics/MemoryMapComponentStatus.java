/*
 * Builds a diagnostic snapshot of the running VM as a list of up to three string maps: VM name,
 * vendor and version; heap figures from Runtime; and usage of the memory pools whose names appear
 * in one of two fixed lookup tables. getProperties refills those tables through the shared
 * singleton, then picks one table by the VM name prefix, so only pools it lists are reported and
 * an unrecognized VM yields an empty pool map. Any exception during collection is printed, and the
 * list is returned with whatever maps were added before it.
 */
package com.ebay.kernel.jvmdiagnostics;

import com.ebay.kernel.component.ComponentStatus;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Component status reporting VM details, JVM memory and memory pool usage
 *
 */
public class MemoryMapComponentStatus implements ComponentStatus
{
   //-----------------------------------------------------------------------------------
   //                      PRIVATE PRIMITIVES
   //-----------------------------------------------------------------------------------

   
   /** Human readable description of the component status */
   private static final String COMPONENT_STATUS = "Created";
   
   /** singleton instance */
   private static MemoryMapComponentStatus s_instance = null;
   
   /**
    * Instance initialized to a version of Runtime
    */
    private Runtime rt;

    /** Map of Sun VM memory pools */
    private Map<String, String> map_sun_pools = new HashMap<String, String>();

    /** Map of IBM VM memory pools */
    private Map<String, String> map_ibm_pools = new HashMap<String, String>();

    //-----------------------------------------------------------------------------------
    //                      PRIVATE MEMBERS
    //-----------------------------------------------------------------------------------

    /**
     * Instantiate component no one else
     */
   private MemoryMapComponentStatus() {
   }

   //-----------------------------------------------------------------------------------
   //                      PUBLIC INTERFACES
   //-----------------------------------------------------------------------------------

   
    /**
     * Returns the singleton instance of this class.
     * @return singleton instance of this class
     */
   public static MemoryMapComponentStatus getInstance() {
      // Lazily creates the only instance; _initialize_Pools writes through s_instance, so this
      // must run before getProperties is used.
      if(s_instance == null) {
         s_instance = new MemoryMapComponentStatus();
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
      return "MemoryMap";
   }

   /**
    * {@inheritDoc}
    */
   public String getStatus() {
      return COMPONENT_STATUS;
   }

   /** Initializes the diff VM memory pools */
   private void _initialize_Pools() {

      // sun memory pool names
      s_instance.map_sun_pools.put("Code Cache", "CodeCache");
      // Keys are the pool names reported by the pool MXBeans; values are the short keys written
      // into the pool map.
      s_instance.map_sun_pools.put("Eden Space", "EdenSpace");
      s_instance.map_sun_pools.put("Survivor Space", "SurvivorSpace");
      s_instance.map_sun_pools.put("Tenured Gen", "TenuredGen");
      s_instance.map_sun_pools.put("Perm Gen", "PermGen");

      // IBM memory pools :)
      s_instance.map_ibm_pools.put("JIT code cache", "JITCodeCache");
      s_instance.map_ibm_pools.put("Java heap", "JavaHeap");
      s_instance.map_ibm_pools.put("miscellaneous non-heap storage", "MiscHeapStorage");
      s_instance.map_ibm_pools.put("JIT data cache", "JITDataCache");
      s_instance.map_ibm_pools.put("class storage", "ClassStorage");

   }
   
   /**
    * {@inheritDoc}
    */
   public List getProperties() {
      // initialize memory pool maps
      _initialize_Pools();
      // Result order is fixed: VM details, then runtime memory, then pools; callers can read them
      // by position.
      List<Map<String,String>> propList = new ArrayList<Map<String,String>>();
      Map<String, String> vmData = new HashMap<String, String>();
      Map<String, String> jvmData = new HashMap<String, String>();
      Map<String, String> mPools = new HashMap<String, String>();
      try {
    	  
         // get runtime mxbean
         RuntimeMXBean vmDetails = ManagementFactory.getRuntimeMXBean();
         vmData.put("Name",vmDetails.getVmName());
         vmData.put("Vendor",vmDetails.getVmVendor());
         vmData.put("Version",vmDetails.getVmVersion());

         propList.add(vmData);

         rt = Runtime.getRuntime();
         jvmData.put("MaxMemory",rt.maxMemory()+"");
         jvmData.put("TotMemory",rt.totalMemory()+"");
         jvmData.put("FreeMemory",rt.freeMemory()+"");
         // Used memory is derived, e.g. total 256 and free 100 gives 156.
         jvmData.put("UsedMemory",(rt.totalMemory() - rt.freeMemory())+"");

         // If anything below throws, the list ends here with only the two maps added so far.
         propList.add(jvmData);

         // get memory pool mxbeans
         List<MemoryPoolMXBean> system_mpools = ManagementFactory.getMemoryPoolMXBeans();

         // Chosen by VM name prefix; with neither prefix the empty map leaves the pool map empty.
         Map<String,String> map_poolNames = null;

         /* hardwired if statments for vm discrimination */
         if(vmDetails.getVmName().startsWith("Sun")) {
            map_poolNames = map_sun_pools;
         }
         else if(vmDetails.getVmName().startsWith("IBM")) {
            map_poolNames = map_ibm_pools;
         }
         else {
            // unknown VM: no pool names to report
            map_poolNames = new HashMap<String, String>();
         }

         // Each MXBean pool is compared against every table key; keys are distinct, so at most one
         // matches and adds one entry.
         for(MemoryPoolMXBean sunVMPool : system_mpools)
         {
             MemoryUsage usage = sunVMPool.getUsage();
             Set<String> keys = map_poolNames.keySet();
             StringBuilder buffer = new StringBuilder();
             for(String pool : keys) {
                 if(sunVMPool.getName().equals(pool)) {
                    
                     // A max of -1 means undefined, so 0 is written in its place to keep five
                     // numeric fields.
                     if(usage.getMax() != -1) {
                        buffer.append(usage.getMax()).append("//");
                     }
                     else {
                        buffer.append(0).append("//");
                     }

                     // The value reads max//init//committed//used//free, where free is committed
                     // minus used; e.g. max 5000, init 1000, committed 3000, used 2000 gives
                     // "5000//1000//3000//2000//1000".
                     buffer.append(usage.getInit()).append("//");
                     buffer.append(usage.getCommitted()).append("//");
                     buffer.append(usage.getUsed()).append("//");
                     buffer.append(usage.getCommitted() - usage.getUsed()).append("");
 	                 // Entries are keyed by the short name from the table, not the pool name from
 	                 // the MXBean.
 	                 mPools.put(map_poolNames.get(pool), buffer.toString());
 	                 // Clears the buffer so a later match in the same pass starts empty.
 	                 buffer.setLength(0);
                 }
             }
         }
    	     
         propList.add(mPools);

      } catch(Exception e) {
               System.out.println("SampleImpl");
               e.printStackTrace();
      }

      // Never null; on failure it may hold fewer than three maps.
      return propList;
   }
   
}
