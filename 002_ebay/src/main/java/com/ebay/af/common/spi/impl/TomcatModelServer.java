package com.ebay.af.common.spi.impl;

import com.ebay.af.common.spi.JmxUtils;
import com.ebay.af.common.spi.SpiConfigBean;
import com.ebay.af.common.spi.SpiException;
import com.ebay.af.common.spi.SpiRuntimeException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * TomcatModelServer is a view or model of all of the Tomcat services in this
 * host server. It is the singleton object for all SPI operations on the Tomcat server.
 *   <br/>   
 * One of the invariants of this model is that the instances of the model components
 * ({@link TomcatModelService},{@link TomcatModelThreadPool} and {@link TomcatModelGlobalRequestProcessor}) do not change.
 * Only their state will change.
 *    <br/>
 */
public class TomcatModelServer {
    /** Logger */
    private static final Logger s_logger = Logger.getInstance(TomcatModelServer.class);
    /**
     * Fixed at construction by load(); later MBean registrations change the contents of these
     * services, never the array itself.
     */
    private TomcatModelService[] m_services;
    /**
     * Keyed by JMX domain so lifecycle notifications, which carry only an ObjectName, can be
     * routed to the owning service; a second service in the same domain replaces the first here.
     */
    private Map<String, TomcatModelService> m_serviceMappedByDomain = new HashMap<String, TomcatModelService>();
    private MBeanServer m_mBeanServer; //The mbean server of the detected container's default JMX domain.

    /** Constants for JMX properties	 */
    private static final String TYPE = "type";
    private static final String THREAD_POOL = "ThreadPool";
    private static final String GLOBAL_REQUEST_PROCESSOR = "GlobalRequestProcessor";
    private static final String REQUEST_PROCESSOR = "RequestProcessor";
    private static final String WORKER = "worker";

    /** Singleton    */
    private static TomcatModelServer s_singleton;
    /** lastRefresh    */
    private long m_lastRefresh = 0;

    /**
     * Synchronized so only one model is ever built; every call also attempts a refresh, which is
     * throttled by the configured interval.
     */
    public static synchronized TomcatModelServer getInstance() {
        if (s_singleton == null)
            s_singleton = load();
        // Runs on each getInstance call, but shouldRefresh usually returns false between
        // intervals, so this is cheap.
        s_singleton.refresh();
        return s_singleton;
    }

    /**
     * The lifecycle listener is registered at the end, after the domain map is filled, because
     * notifications are routed through that map.
     */
    private TomcatModelServer(MBeanServer mBeanServer,
                              TomcatModelService[] services) {
        m_mBeanServer = mBeanServer;
        m_services = services;
        for (int i = 0; i < m_services.length; i++) {
            m_serviceMappedByDomain.put(services[i].getDomain(), services[i]);
        }

        // implement the lifecycle
        implementLifecycle();
    }

    /**
     * Refresh the data for this cached model.
     */
    void refresh() {
        // The first call always refreshes because m_lastRefresh starts at 0, so the elapsed time
        // is the full epoch time.
        final long currTime = System.currentTimeMillis();
        if (!shouldRefresh(currTime))
            return;

        // The timestamp is set before the services refresh, so a failed refresh still waits a full
        // interval before it is retried.
        m_lastRefresh = currTime;
        int i = 0;
        // The first SpiException stops the loop; services after the failing one are not refreshed
        // in this round, and the error is only logged.
        try {
            for (; i < m_services.length; i++) {
                m_services[i].refresh();
            }
        } catch (SpiException spi) {
            s_logger.log(LogLevel.ERROR, spi);
        }
    }

    private boolean shouldRefresh(final long currTime) {
        // Example: with an interval of 5000 ms, a last refresh at 10000 and a current time of
        // 14999, elapsed is 4999, so no refresh happens.
        final long elapsed = currTime - m_lastRefresh;

        // Refresh only if it is time. Otherwise, just
        // rely on the lifecycle methods to fill in data
        if (elapsed >= SpiConfigBean.getInstance().getSpiRefreshInterval())
            return true;
        else
            return false;
    }

    /**
     * Get the TomcatModelService for this specified domain
     */
    public TomcatModelService getByDomain(String domain) {
        // Returns null for a domain with no discovered service; every caller checks for this and
        // ignores the notification.
        return m_serviceMappedByDomain.get(domain);
    }

    /**
     * Discovery failures are wrapped in an unchecked SpiRuntimeException, so getInstance leaves
     * the singleton null and the next call tries again.
     */
    public static TomcatModelServer load() throws SpiRuntimeException {
        // Get this platform's AS MBeanServer.
        final MBeanServer server = JmxUtils.getMBeanServer(
                ContainerTypeEnum.getDetectedContainerType().getDefaultJmxDomain());

        // Get this platform's tomcat services
        try {
            final TomcatModelService[] services = TomcatModelService.discoverTomcatServices(server);
            final TomcatModelServer model = new TomcatModelServer(server, services);
            return model;
        }
        catch (SpiException spi) {
            throw new SpiRuntimeException(spi);
        }
    }


    /**
     * Returns a copy so callers cannot replace entries in the fixed service array; the service
     * objects themselves are shared.
     */
    public TomcatModelService[] getServices() {
        if (m_services == null)
            return new TomcatModelService[0];

        final int size = m_services.length;
        final TomcatModelService[] copy = new TomcatModelService[size];
        System.arraycopy(m_services, 0, copy, 0, size);
        return copy;
    }


    /**
     * This method instantiates a NotificationListener on this MBeanServer's
     * delegator. This allows notification for when the ThreadPool,
     * GlobalRequestProcessor and RequestProcessor MBeans are registered and unregistered.
     */
    private void implementLifecycle()
            throws SpiRuntimeException {
        // register a listener so the model follows MBean registration and unregistration
        final String SUBJECT = "JMImplementation:type=MBeanServerDelegate";
        // Registration and unregistration notifications for every MBean are emitted by the
        // MBeanServerDelegate, so the listener is attached to it.
        final ObjectName objListener = JmxUtils.newObjectName(SUBJECT);
        final NotificationListener lifecycleListener =
                makeNotificationListener();
        final NotificationFilter filter = makeFilter();
        try {
            m_mBeanServer.addNotificationListener(objListener,
                    lifecycleListener,
                    filter,
                    null);
        }
        catch (InstanceNotFoundException infe) {
            // A missing delegate makes construction fail, and load() does not catch this
            // exception.
            throw new SpiRuntimeException(infe);
        }
    }

    private NotificationFilter makeFilter() {
        final NotificationFilter filter = new NotificationFilter() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isNotificationEnabled(final Notification notif) {
                // The filter runs before the listener, so the listener only sees the three MBean
                // types handled below.
                String notifType = notif.getType();
                if (notifType == null)
                    return false;

                // we are filtering for types registered and unregistered
                if (!(notifType.equals(MBeanServerNotification.REGISTRATION_NOTIFICATION)
                        || notifType.equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION)))
                    return false;

                // only send notifications for certain objectNames
                ObjectName objName = null;
                // Any notification that is not an MBeanServerNotification has no MBean name and is
                // rejected.
                if (notif instanceof MBeanServerNotification) {
                    final MBeanServerNotification msn = (MBeanServerNotification) notif;
                    objName = msn.getMBeanName();
                }
                if (objName == null)
                    return false;

                final String type = objName.getKeyProperty(TYPE);
                // This guarantees a non-null type property, so addNotify and removeNotify can call
                // equals on it without a null check.
                return (type != null && ((type.equals(THREAD_POOL) || type.equals(GLOBAL_REQUEST_PROCESSOR)) || type.equals(REQUEST_PROCESSOR)));
            }
        };
        return filter;
    }

    private NotificationListener makeNotificationListener() {
        final NotificationListener lifecycleListener = new NotificationListener() {
            @Override
            public void handleNotification(final Notification notif,
                                           final Object callback) {
                // These checks repeat the filter's checks, so the listener stays safe even if it
                // is registered without the filter.
                if (notif == null) return;
                if (notif instanceof MBeanServerNotification) {
                    final String notifType = notif.getType();
                    if (notifType == null)
                        return;
                    ObjectName objName = ((MBeanServerNotification) notif).getMBeanName();
                    if (objName == null)
                        return;

                    if (notifType.equals(MBeanServerNotification.REGISTRATION_NOTIFICATION))
                        addNotify(objName);
                    else if (notifType.equals(MBeanServerNotification.UNREGISTRATION_NOTIFICATION))
                        removeNotify(objName);
                }
            }
        };
        return lifecycleListener;
    }

    /**
     * Relies on the filter: the type property is non-null and is one of the three handled values;
     * any other value is ignored.
     */
    private void addNotify(final ObjectName objectName) {
        String type = objectName.getKeyProperty(TYPE);
        if (type.equals(THREAD_POOL))
            addThreadPool(objectName);
        else if (type.equals(GLOBAL_REQUEST_PROCESSOR))
            addGlobalRequestProcessor(objectName);
        else if (type.equals(REQUEST_PROCESSOR))
            requestProcessorAdded(objectName);
    }

    /**
     * Relies on the same filter guarantee as addNotify.
     */
    private void removeNotify(final ObjectName objectName) {
        String type = objectName.getKeyProperty(TYPE);
        if (type.equals(THREAD_POOL))
            removeThreadPool(objectName);
        else if (type.equals(GLOBAL_REQUEST_PROCESSOR))
            removeGlobalRequestProcessor(objectName);
        else if (type.equals(REQUEST_PROCESSOR))
            requestProcessorRemoved(objectName);
    }

    /**
     * Add a new ThreadPool using the unique key property from
     * the input object name.
     */
    private void addThreadPool(final ObjectName objName) {
        // The debug check avoids building the canonical-name string when debug output is off.
        if (s_logger.isDebugEnabled())
            s_logger.debug("addThreadPool(" + objName.getCanonicalName() + ")");
        final String domain = objName.getDomain();
        // An MBean in a domain with no discovered service is ignored.
        final TomcatModelService service = getByDomain(domain);
        if (service != null)
            service.addThreadPool(objName);
    }

    /**
     * Remove a ThreadPool using the unique key property from
     * the input object name.
     */
    private void removeThreadPool(final ObjectName objName) {
        if (s_logger.isDebugEnabled())
            s_logger.debug("removeThreadPool(" + objName.getCanonicalName() + ")");
        final String domain = objName.getDomain();
        final TomcatModelService service = getByDomain(domain);
        if (service != null)
            service.removeThreadPool(objName);
    }

    /**
     * Add a new GlobalRequestProcessor using the unique key property from
     * the input object name.
     */
    private void addGlobalRequestProcessor(final ObjectName objName) {
        if (s_logger.isDebugEnabled())
            s_logger.debug("addGlobalRequestProcessor(" + objName.getCanonicalName() + ")");
        final String domain = objName.getDomain();
        final TomcatModelService service = getByDomain(domain);
        if (service != null)
            service.addGlobalRequestProcessor(objName);
    }

    /**
     * Remove a GlobalRequestProcessor using the unique key property from
     * the input object name.
     */
    private void removeGlobalRequestProcessor(final ObjectName objName) {
        if (s_logger.isDebugEnabled())
            s_logger.debug("removeGlobalRequestProcessor(" + objName.getCanonicalName() + ")");
        final String domain = objName.getDomain();
        final TomcatModelService service = getByDomain(domain);
        if (service != null)
            service.removeGlobalRequestProcessor(objName);
    }

    /**
     * Add a new Request Processor by updating the number of request
     * processors of the matching GlobalRequestProcessor.
     */
    private void requestProcessorAdded(final ObjectName objName) {
        final String domain = objName.getDomain();
        final TomcatModelService service = getByDomain(domain);
        if (s_logger.isDebugEnabled())
            s_logger.debug("requestProcessorAdded(" + objName.getCanonicalName() + ")");
        if (service != null) {
            // Request processors are matched to their global processor through the worker key
            // property, normalized the same way as the name key used when global processors are
            // stored.
            final String name = Util.fixConnectorName(objName.getKeyProperty(WORKER));
            final TomcatModelGlobalRequestProcessor grp = service.getGlobalRequestProcessor(name);
            // Unlike removal, a missing match on addition is logged as a warning.
            if (grp != null)
                grp.processorAdded();
            else
                s_logger.log(LogLevel.WARN, "GlobalRequestProcessor with name='" + name + "' could not be located");
        }
    }

    /**
     * Remove a Request Processor by updating the number of request
     * processors of the matching GlobalRequestProcessor.
     */
    private void requestProcessorRemoved(final ObjectName objName) {
        final String domain = objName.getDomain();
        final TomcatModelService service = getByDomain(domain);
        if (s_logger.isDebugEnabled())
            s_logger.debug("requestProcessorRemoved(" + objName.getCanonicalName() + ")");
        if (service != null) {
            final String name = Util.fixConnectorName(objName.getKeyProperty(WORKER));
            final TomcatModelGlobalRequestProcessor grp = service.getGlobalRequestProcessor(name);
            // A missing match on removal is ignored without logging, since the global processor
            // may already have been removed.
            if (grp != null)
                grp.processorRemoved();
        }
    }
    
    /**
     * Only checks that a container type was detected; it does not query any MBeans.
     */
    public static boolean isTomcatModelServiceAvailable() {

        if (ContainerTypeEnum.UNKNOWN.equals(ContainerTypeEnum.getDetectedContainerType())) {
            return false;
        }
        
        return true;
    }


}
