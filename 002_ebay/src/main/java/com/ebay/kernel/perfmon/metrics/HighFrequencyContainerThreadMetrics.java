package com.ebay.kernel.perfmon.metrics;

import com.ebay.af.common.spi.JmxUtils;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.ebaysf.metrics.annotations.Before;
import org.ebaysf.metrics.annotations.MetricBean;
import org.ebaysf.metrics.annotations.MetricFrequency;
import org.ebaysf.metrics.annotations.TagNames;
import org.ebaysf.metrics.annotations.Valuation;
import org.ebaysf.metrics.core.Domain;
import org.ebaysf.metrics.core.Frequency;

@MetricBean(domain = Domain.KERNEL, name = "perfmon.THREAD")
public class HighFrequencyContainerThreadMetrics {

    /**
     * Attribute names on the GERONIMO_V3 thread pool MBean; the other path uses the two names
     * below.
     */
    private static final String CURRENT_THREADS_BUSY_G3 = "activeCount";
    private static final String CURRENT_THREAD_COUNT_G3 = "poolSize";

    private static final String CURRENT_THREADS_BUSY = "currentThreadsBusy";
    private static final String CURRENT_THREAD_COUNT = "currentThreadCount";

    private Frequency frequency;
    private String[] tagNames;
    /**
     * Evaluated once when the class loads, so a later change in the detected container type does
     * not switch the prefetch path.
     */
    private static boolean isG3 = ContainerTypeEnum.getDetectedContainerType().equals(ContainerTypeEnum.GERONIMO_V3);

    // -1 means no value available
    AtomicLong appserverBusyThreads = new AtomicLong(-1);

    private LowFrequencyContainerThreadMetrics lowFrequencyCompanion;
    private static MBeanServer s_cachedServer = null;
    private static String s_cachedDomainName = null;
    private static boolean isIntlDeployment = "intl".equalsIgnoreCase(AppBuildConfig.getInstance().getDeploymentSlot());
    private static ObjectName threadPoolObjName;

    private static final Logger LOG = Logger.getInstance(HighFrequencyContainerThreadMetrics.class);

    HighFrequencyContainerThreadMetrics(Frequency frequency, String[] tagNames,
                             LowFrequencyContainerThreadMetrics lowFrequencyCompanion) {
        this.frequency = frequency;
        this.tagNames = tagNames;
        this.lowFrequencyCompanion = lowFrequencyCompanion;
    }

    @Valuation(name = "appserverBusyThreads")
	public Long getAppserverBusyThreads() {
		// The -1 sentinel is turned into null, so a failed or missing read is reported as no value
		// instead of -1.
		long value = appserverBusyThreads.get();
		if (value == -1) return null;
		return value;
	}

    @MetricFrequency
    public Frequency getFrequency() {
        return frequency;
    }

    @TagNames
    public String[] getTags() {
        return tagNames;
    }

    @Before
    public void preFetch() {
    	if (isG3) {
    		preFetchG3();
    	} else {
        	preFetchGeronimo();
    	}
    }

	private void preFetchG3() {
		final MBeanServer server = getMBeanServer(ContainerTypeEnum.getDetectedContainerType().getDefaultJmxDomain());
		if (server == null) {
			return;
		}
		try {
			// The pool name is resolved only while it is still null. The pattern's "3.*" value
			// wildcard matches any 3.x rmi-naming module.
			if (threadPoolObjName == null) {
				String wildcardObjName = "geronimo:J2EEServer=geronimo,ServiceModule=org.apache.geronimo.framework/rmi-naming/3.*,name=DefaultThreadPool,*";
				Collection<ObjectInstance> objects = server.queryMBeans(JmxUtils.newObjectName(wildcardObjName), null);
				// More than one match leaves the name unset and the counters untouched, so the
				// next call queries again.
				if (objects == null || objects.size() > 1) {
					// fail to find unique objects
					return;
				}
				for (ObjectInstance obj : objects) {
					threadPoolObjName = obj.getObjectName();
				}
			}
			// both low and high metric are the same in G3, so set the low to be consistent
			lowFrequencyCompanion.setValue(Long.valueOf(String.valueOf(server.getAttribute(threadPoolObjName, CURRENT_THREAD_COUNT_G3))));
			// Attribute values are converted through their string form, so any numeric attribute
			// type is accepted. A non-numeric value throws NumberFormatException and lands in the
			// catch.
			appserverBusyThreads.set(Long.valueOf(String.valueOf(server.getAttribute(threadPoolObjName, CURRENT_THREADS_BUSY_G3))));
		} catch (Exception e) {
			// Only the busy count is reset to -1; the companion keeps whatever value it last
			// received.
			appserverBusyThreads.set(-1);
			if (LOG.isDebugEnabled()) {
				LOG.log(LogLevel.DEBUG, e);
			}
		}
	}

	private String preFetchGeronimo() {
		final MBeanServer server = getMBeanServer("geronimo");
		if (server == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		try {
			if (threadPoolObjName == null) {
				// The "intl" deployment slot uses the pool bound to port 8081; every other slot
				// uses the pool on port 8080.
				if (isIntlDeployment) {
			   		threadPoolObjName = new ObjectName("Geronimo:type=ThreadPool,name=http-0.0.0.0-8081");
				} else {
					threadPoolObjName = new ObjectName("Geronimo:type=ThreadPool,name=http-0.0.0.0-8080");
				}
		    }
			lowFrequencyCompanion.setValue(Long.valueOf(String.valueOf(server.getAttribute(threadPoolObjName, CURRENT_THREAD_COUNT))));
			appserverBusyThreads.set(Long.valueOf(String.valueOf(server.getAttribute(threadPoolObjName, CURRENT_THREADS_BUSY))));
		} catch (Exception e) {
			appserverBusyThreads.set(-1);
			if (LOG.isDebugEnabled()) {
				LOG.log(LogLevel.DEBUG, e);
			}
		}
		return sb.toString();
	}

    /**
     * Get appropriate MBeanServer based on specify Default Domain Name
     */
    private static MBeanServer getMBeanServer(String withDefaultDomain) {
        // The server list is scanned only when the requested domain differs from the cached one.
        // When several servers match, the last one wins. When none match, or the requested domain
        // is null, the previously cached server is returned, which may be null.
        String cachedDomainName = s_cachedDomainName;
        if (withDefaultDomain != null && !withDefaultDomain.equals(cachedDomainName)) {
            for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
                String defaultDomain = server.getDefaultDomain();
                if (defaultDomain.equals(withDefaultDomain)) {
                    s_cachedServer = server;
                    s_cachedDomainName = defaultDomain;
                }
            }
        }
        return s_cachedServer;
    }
}
