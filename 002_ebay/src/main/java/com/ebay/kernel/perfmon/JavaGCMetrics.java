package com.ebay.kernel.perfmon;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Singleton that reports GC collector data as '&'-separated key=value pairs. Extra metrics are
 * read by reflection from the bean's runtime class.
 */
public class JavaGCMetrics implements IJMXMetrics {
    //Array of GC mx bean objects introspected and collected.
    private final List<GarbageCollectorMXBean> gC_List;

    //Singleton
    private static JavaGCMetrics m_gCBean = new JavaGCMetrics();

    //Flag to check whether the GC beans expose all required metrics methods
    private boolean isCorrectJDkVersion;

    /** The class logger. */
    private Logger m_logger = null;
        
    /**
     * Constructor. Gets a list of all available "GarbageCollectorMXBeans".
     */
    private JavaGCMetrics() {
        gC_List = ManagementFactory.getGarbageCollectorMXBeans();
        m_logger = Logger.getInstance(JavaGCMetrics.class);
        // This must follow the logger assignment, because the check logs through m_logger when a
        // method is missing.
        isCorrectJDkVersion = checkJDKVersion();
    }
    
    /**
     * Gets the single instance of this class. Useful in obtaining the metrics.
     * 
     * @return the JavaGCMetrics object
     */
    public static JavaGCMetrics getInstance()
    {
        return m_gCBean;
    }

    public String getGCData() {
        StringBuilder sb = new StringBuilder("");
        getGCData(sb);
        return sb.toString();
    }
    
    
    /**
     * iterate through our List of GC Mx Bean objects and append this data to the passed StringBuilder object 
     * @param sb the builder to append the data to
     * @return the content of the builder
     */
    public String getGCData(StringBuilder sb) {
        // If the method check failed, nothing is appended and the builder is returned as passed
        // in.
        if (isCorrectJDkVersion){
            sb.append("totalCollectors=").append(gC_List.size()).append('&');
            for (GarbageCollectorMXBean bean : gC_List) {
                sb.append("gcollector=").append(bean.getName());
                sb.append("&totalgccount=").append(bean.getCollectionCount());
                sb.append("&memused=").append(getMetrics(bean, GCMetricsMethodNames.MemoryUsed.getName()));
                sb.append("&memfreed=").append(getMetrics(bean, GCMetricsMethodNames.TotalMemoryFreed.getName()));
                sb.append("&totcompacts=").append(getMetrics(bean, GCMetricsMethodNames.TotalCompacts.getName()));
                // Every collector entry ends with '&', for example
                // "totalCollectors=1&gcollector=X&...&totcompacts=0&".
                sb.append('&');
            }
        }      
        return sb.toString();
    }

    /**
     * Returns 0 on any failure: a missing method, a non-Long result (cast fails) or a null result
     * (unboxing fails).
     */
    private long getMetrics(GarbageCollectorMXBean bean, String methodName) {
      long retVal = 0;
      try {
          Class<?> c = bean.getClass();
          Method m =  c.getMethod(methodName, DEFAULT_CLASS_PARAMS);
          Object o = m.invoke(bean, DEFAULT_OBJECT_PARAMS);
          retVal = (Long) o;
      } catch (Exception e) {
          if (m_logger.isLogEnabled(LogLevel.WARN))
              m_logger.log(LogLevel.WARN,  
                  "Error while collecting Low freq GC metrics from OOMHearbeatHelper. These metrics are available only with jdk 1.6 SR6 or higher.", e);                
      }
      return retVal;
    }
    
    private boolean checkJDKVersion() {
        // Only the first bean's class is probed, and the result applies to every collector. A null
        // or empty list disables output.
        if (gC_List != null && !gC_List.isEmpty()) {
            // check for each required method
            Class<?> firstGCBeanClass = gC_List.get(0).getClass();
            for (GCMetricsMethodNames methodName : GCMetricsMethodNames.values()) {
                try {
                    firstGCBeanClass.getMethod(methodName.getName(), DEFAULT_CLASS_PARAMS);
                } catch (Exception e) {
                    m_logger.log(LogLevel.FINE,
                            "Error while checking for the method " + methodName.getName()
                                    + " in the current JDK.", e);
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

}
