package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigBeanBag;
import com.ebay.kernel.bean.configuration.PropagationId;
import com.ebay.kernel.bean.configuration.PropertyUpdateStatus;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.cmdrunner.CommandRunnerPropertyBean;
import com.ebay.kernel.service.invocation.SocketConfig;
import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.helper.PersistMarkDownManager;
import com.ebay.kernel.service.invocation.report.ServiceInvocationClientCombinedStatus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Nio service invocation configuration bean business definition.
 *
 */
public class NioSvcInvocationConfig extends BaseConfigBean {

	private static final long serialVersionUID = 998909321519885979L;

    /** Sevice name*/
	private final String m_svcName;
	public static final BeanPropertyInfo SERVICE_NAME = createBeanPropertyInfo("m_svcName", "SERVICE_NAME", true);
	private static final String MARK_DOWN = "MarkDown";
	private static final String MARK_UP = "MarkUp";
	/** Service channel status*/
	private volatile SvcChannelStatus m_svcStatus;
	public static final BeanPropertyInfo SERVICE_CHANNEL_STATUS = createBeanPropertyInfo("m_svcStatus", "SVC_CHANNEL_STATUS", true);
	/** The timestamp when the  m_svcStatus is changed*/
	private volatile long m_stateChangeTime;
	/** The host of the service that user configured */
	private String m_svcHost = null;
	public static final BeanPropertyInfo SVC_HOST = createBeanPropertyInfo("m_svcHost", "SVC_HOST", true);
	/** The port of the service that user configured */
	private String m_svcPort = null;
	public static final BeanPropertyInfo SVC_PORT = createBeanPropertyInfo("m_svcPort", "SVC_PORT", true);
	/** Ignore the host of the service that user configured: */
	private boolean m_ignoreConfigedSvcHost = true;
	public static final BeanPropertyInfo IGNORE_CONFIGED_SVC_HOST = createBeanPropertyInfo("m_ignoreConfigedSvcHost", "IGNORE_CONFIGED_SVC_HOST", true);
	/** The default for m_useEventThreadPool */
	final static boolean DFLT_USE_EVENT_THREAD_POOL = false;
    /** use event thread pool flag*/
	private boolean m_useEventThreadPool = DFLT_USE_EVENT_THREAD_POOL;
	public static final BeanPropertyInfo USE_EVENT_THREAD_POOL = createBeanPropertyInfo("m_useEventThreadPool", "USE_EVENT_THREAD_POOL", true);
	/** NIO event thread pool configuration bean */
	private volatile NioEventThreadPoolConfig m_eventThreadPoolConfig = null;
    /** client configuration completed flag*/
    private volatile boolean m_clientConfigurationCompleted = false;
    /** NIO connection configuration bean */
    private volatile NioConnectionConfig m_connectionConfig = null;
	/** NIO HTTP response configuration bean */
	private volatile NioHttpConfig m_httpConfig = null;
	/** NIO request configuration bean*/
	private volatile SocketConfig m_requestConfig = null;
	/** The default value for CONSECUTIVE_FAILURE_THRESHOLD */
	private static final int DFLT_CONSECUTIVE_FAILURE_THRESHOLD = 30;
	/** it is for marking down the server from client */
	private int m_consecutiveFailureThreshold = DFLT_CONSECUTIVE_FAILURE_THRESHOLD;
	public static final BeanPropertyInfo CONSECUTIVE_FAILURE_THRESHOLD = createBeanPropertyInfo("m_consecutiveFailureThreshold", "CONSECUTIVE_FAILURE_THRESHOLD", true);

	/** The default for flag: use response stream */
	private static final boolean DFLT_USE_RESPONSE_STREAMING = false;
	/** Use response stream */
	private boolean m_useResponseStreaming = DFLT_USE_RESPONSE_STREAMING;
	public static final BeanPropertyInfo USE_RESPONSE_STREAMING = createBeanPropertyInfo("m_useResponseStreaming", "USE_RESPONSE_STREAMING", true);

	/** an empty list constant */
	private static final List<NioSvcInvocationConfig> EMPTY_LIST = new ArrayList<NioSvcInvocationConfig>(0);

	static {
		// Touching these singletons when this class loads makes the client status components exist
		// before any service config bean does.
		NioSvcInvocationClientStatus.getInstance();
		ServiceInvocationClientCombinedStatus.getInstance();
	}

	/**
	 * Constructor should be only called from service invocation service factory. It should be only created under service category.
	 * @param category config category
	 * @param svcName service name
	 * @param svcStatus service channel status
	 * @param useEventThreadPool use event thred pool flag
	 */
	public NioSvcInvocationConfig(BeanConfigCategoryInfo category, String svcName,
			SvcChannelStatus svcStatus, boolean useEventThreadPool) {
		// Passing no host or port leaves the configured host ignored by default, so only the
		// host/port constructor sets the ignore flag to false.
		this(category, svcName, svcStatus, useEventThreadPool, null, null, true);
	}

	/**
	 * Constructor should be only called from service invocation service factory. It should be only created under service category.
	 * @param category config category
	 * @param svcName service name
	 * @param svcStatus service channel status
	 * @param useEventThreadPool use event thred pool flag
	 * @param svcHost the host of the service that user configured
	 * @param svcPort the port of the service that user configured
	 */
	public NioSvcInvocationConfig(BeanConfigCategoryInfo category, String svcName,
			SvcChannelStatus svcStatus, boolean useEventThreadPool, String svcHost, String svcPort) {
		this(category, svcName, svcStatus, useEventThreadPool, svcHost, svcPort, false);
	}

	/**
	 * @param category
	 * @param svcName
	 * @param svcStatus
	 * @param useEventThreadPool
	 * @param svcHost
	 * @param svcPort
	 * @param ignoreConfigedSvcHost
	 */
	private NioSvcInvocationConfig(BeanConfigCategoryInfo category, String svcName,
			SvcChannelStatus svcStatus, boolean useEventThreadPool, String svcHost, String svcPort, boolean ignoreConfigedSvcHost) {
		super();
		this.m_svcName = svcName;
		this.m_svcStatus = svcStatus;
		// The change time starts at construction, so getStateChangeTime is meaningful even if the
		// status never changes.
		this.m_stateChangeTime = System.currentTimeMillis();
		this.m_useEventThreadPool = useEventThreadPool;
		this.m_svcHost = svcHost;
		this.m_svcPort = svcPort;
		this.m_ignoreConfigedSvcHost = ignoreConfigedSvcHost;
		// init must run before the persisted mark down check, because setSvcChannelStatus goes
		// through changeProperty on the registered bean.
		init(category, true);

        // check to see if this service is persist mark down
        if (category != null) {
            // A bean with no category skips the persisted mark down lookup, since there is no
            // category id to look up.
            processPersistMarkDown(category.getCategoryId());
        }

        // create this class' property vetoable listener
        createVetoableChangeListener();

        // then create the property change listener
        if (category != null) {
            // Without a category no property change listener is added, so status changes then
            // neither write CAL events nor update the change time.
            createPropertyChangeListener();
        }
	}

	/**
	 * Constructor should be only called from service invocation service factory.  It should be only created under service category.
	 * @param category config category
	 * @param svcName service name
	 * @param svcStatus service channel status
	 */
	public NioSvcInvocationConfig(BeanConfigCategoryInfo category, String svcName, SvcChannelStatus svcStatus) {
		this(category, svcName, svcStatus, DFLT_USE_EVENT_THREAD_POOL);
	}

	/**
	 * Constructor should be only called from service invocation service factory. It should be only created under service category.
	 * Node: it is only for test.
	 * @param svcName service name
	 */
	public NioSvcInvocationConfig(String svcName) {
		// A bean built this way has no category, so it gets no persisted mark down handling and no
		// property change listener.
		this(null, svcName, SvcChannelStatus.MARK_UP);
	}

	/**
	 * Create event thread pool configuration bean. It it should be only called once.
	 * @param useCmdRunner true to use command runner
	 * @param cmdRunnerProps Command runner properties
	 * @return event thread pool configuration bean
	 * @throws NioAsyncHttpClientException if client configuration
	 * process is completed
	 */
	public NioEventThreadPoolConfig createEventThreadPoolConfig(boolean useCmdRunner, CommandRunnerPropertyBean cmdRunnerProps) {
		// Once client configuration is completed this always throws, even if the pool config
		// already exists.
		if (m_clientConfigurationCompleted) {
			throw new NioAsyncHttpClientException("event thread pool config cannot be created after client initialization has been completed!");
		}
		// only created when the event thread pool is used and not yet created
		if (m_useEventThreadPool && m_eventThreadPoolConfig == null) {
			m_eventThreadPoolConfig = new NioEventThreadPoolConfig(getBeanConfigCategoryInfo(), useCmdRunner, cmdRunnerProps);
		}
		return m_eventThreadPoolConfig;
	}

	public NioEventThreadPoolConfig createEventThreadPoolConfig() {
		return createEventThreadPoolConfig(false, null);
	}

	/**
	 * Create connection configuration bean. For one service, it should be created once only.
	 */
	public NioConnectionConfig createConnectionConfig(int connectionTimeoutInMs, int connectionRetries) {
        // Locking on this keeps two callers from each creating a connection bean; a repeat call
        // updates the existing bean instead of replacing it.
        synchronized(this) {
	  		if (m_connectionConfig == null) {
	  			m_connectionConfig = new NioConnectionConfig(getBeanConfigCategoryInfo(),
	  					connectionTimeoutInMs,
	  					connectionRetries);
	  		} else {
	  			m_connectionConfig.setConnectionTimeoutInMs(connectionTimeoutInMs);
	  			m_connectionConfig.setConnectionRetries(connectionRetries);
	  		}
        }
		return m_connectionConfig;
	}

	public NioConnectionConfig createConnectionConfig() {
		// The defaults are a 1000 ms connection timeout and one retry.
		return createConnectionConfig(1000, 1);
	}

	/**
	 * Create HTTP response configuration bean. For one service, it should be created once only.
	 */
	public NioHttpConfig createHttpConfig(boolean followHttpRedirect,
			boolean keepAliveEnabled, boolean proxyEnabled) {
        synchronized(this) {
	  		if (m_httpConfig == null) {
	  			m_httpConfig = new NioHttpConfig(getBeanConfigCategoryInfo(),
	  					followHttpRedirect,
	  					keepAliveEnabled,
	  					proxyEnabled);
	  		} else {
	  			m_httpConfig.setFollowHttpRedirect(followHttpRedirect);
	  			m_httpConfig.setKeepAliveEnabled(keepAliveEnabled);
	  			m_httpConfig.setProxyEnabled(proxyEnabled);
	  		}
        }
		return m_httpConfig;
	}

	public NioHttpConfig createHttpConfig() {
		// The defaults follow HTTP redirects, enable keep-alive and disable the proxy.
		return createHttpConfig(true, true, false);
	}

	public SocketConfig createRequestConfig(Integer soTimeout, Integer soLinger,
		   Integer soRcvBuf, Integer soSndBuf, Boolean tcpNoDelay, Boolean soKeepAlive)
	{
        // A repeat call overwrites every socket option on the existing bean, including with null
        // arguments.
        synchronized(this) {
	  		if (m_requestConfig == null) {
	  			m_requestConfig = new SocketConfig(getBeanConfigCategoryInfo(),
	  					soTimeout, soLinger, soRcvBuf, soSndBuf, tcpNoDelay, soKeepAlive);
	  		}
	  		else {
	  			m_requestConfig.setSoTimeout(soTimeout);
	  			m_requestConfig.setSoLinger(soLinger);
	  			m_requestConfig.setSoRcvBuf(soRcvBuf);
	  			m_requestConfig.setSoSndBuf(soSndBuf);
	  			m_requestConfig.setTcpNoDelay(tcpNoDelay);
	  			m_requestConfig.setSoKeepAlive(soKeepAlive);
	  		}
        }
		return m_requestConfig;
	}

	/**
	 * Get service name.
	 * @return Service name
	 */
	public String getServiceName() {
		return m_svcName;
	}

	/**
	 * Get service channel status
	 * @return service channel status
	 */
	public SvcChannelStatus getServiceStatus() {
		return m_svcStatus;
	}

	/**
	 * Set service channel status
	 * @param newStatus new status
	 */
	public void setSvcChannelStatus(SvcChannelStatus newStatus) {
		// The change goes through the vetoable listener, which may reject it when it is bean
		// originated.
		changeProperty(SERVICE_CHANNEL_STATUS, m_svcStatus, newStatus);
	}

	/**
	 * Check to see if client configuration process is completed
	 * @return true if it is
	 */
	boolean isClientConfigurationCompleted() {
		return m_clientConfigurationCompleted;
	}

	/**
	 * Set client configuration completed flag.
	 * @param isCompleted true if it is.
	 */
	void setClientConfigurationCompleted(boolean isCompleted) {
		// Once true, createEventThreadPoolConfig throws for this bean.
		m_clientConfigurationCompleted = isCompleted;
	}

	/**
	 * Get the time that the m_svcStatus is changed.
	 * @return - The time
	 */
	public long getStateChangeTime() {
		return m_stateChangeTime;
	}

	/**
	 * Get the connection config bean.
	 * @return the connection config bean. null if it is not created.
	 */
	public NioConnectionConfig getConnectionConfig() {
		return m_connectionConfig;
	}

	/**
	 * Check if thread pool is used for the service.
	 * @return true if thread pool is used, false otherwise.
	 */
	public boolean isUseEventThreadPool() {
		return m_useEventThreadPool;
	}

	public String getSvcHost() {
		return m_svcHost;
	}

	public PropertyUpdateStatus setSvcHost(String host) {
		return changeProperty(SVC_HOST, this.m_svcHost, host);
	}

	public String getSvcPort() {
		return m_svcPort;
	}

	public PropertyUpdateStatus setSvcPort(String port) {
		return changeProperty(SVC_PORT, this.m_svcPort, port);
	}

	public boolean isIgnoreConfigedSvcHost() {
		return m_ignoreConfigedSvcHost;
	}

	public PropertyUpdateStatus setIgnoreConfigedSvcHost(boolean set) {
		return changeProperty(IGNORE_CONFIGED_SVC_HOST, this.m_ignoreConfigedSvcHost, set);
	}

	/**
	 * Get the thread pool config bean.
	 * @return the thread pool config bean. null if it is not created.
	 */
	public NioEventThreadPoolConfig getEventThreadPoolConfig() {
		return m_eventThreadPoolConfig;
	}

	/**
	 * Get the HTTP response config bean
	 * @return the HTTP response config bean. null if it is not created.
	 */
	public NioHttpConfig getHttpConfig() {
		return m_httpConfig;
	}

	/**
	 * Get socket config bean.
	 * @return the socket config bean. null if it is not created.
	 */
	public SocketConfig getRequestConfig() {
		return m_requestConfig;
	}

	/**
	 * Get consecutive failure threshold
	 * @return consecutive failure threshold
	 */
	public int getConsecutiveFailureThreshold() {
		return m_consecutiveFailureThreshold;
	}

	/**
	 * Set consecutive failure threshold
	 * @param newValue new value in consecutive failure threshold
	 */
	public void setConsecutiveFailureThreshold(int newValue) {
		changeProperty(CONSECUTIVE_FAILURE_THRESHOLD, m_consecutiveFailureThreshold, newValue);
	}

	public boolean getUseResponseStreaming() {
		return m_useResponseStreaming;
	}

	public void setUseResponseStreaming(boolean value) {
		changeProperty(USE_RESPONSE_STREAMING, m_useResponseStreaming, value);
	}

	/**
	 * Get all service config bean.
	 * @return a list of service config bean
	 */
	public static List<NioSvcInvocationConfig> getAllSvcConfig() {
		// An empty bag returns the shared empty list, so callers must not modify the returned
		// list.
		if (ConfigBeanBag.size() == 0) {
			return EMPTY_LIST;
		}
		// collect the matching beans into a list
		List<NioSvcInvocationConfig> beanList = new ArrayList<NioSvcInvocationConfig>();
		Iterator i = ConfigBeanBag.getBeans();

		while (i.hasNext()) {
			BaseConfigBean bean = (BaseConfigBean) i.next();

			// only pick up bean that is instance of this class
			if (bean instanceof NioSvcInvocationConfig) {
				beanList.add((NioSvcInvocationConfig)bean);
			}
		}

		return beanList;
	}

    /**
     * Check to see if this service is persist mark down
     * @param categoryId the persist mark down service categoryId
     */
    private void processPersistMarkDown(String categoryId) {
        // check to see if this service is persist mark down
        if (PersistMarkDownManager.isPersistMarkDown(categoryId) == true) {//This category is the persist mark down service
            // This runs before the vetoable listener is added, so the ops status is set without
            // the application veto check.
            setSvcChannelStatus(SvcChannelStatus.OPS_EXTERNAL_PERSIS_MARK_DOWN);
        }
    }


    /**
     * vetoableChange() listener that rejects any change of the service name and the event thread pool flag,
     * and rejects application-originated changes of the service channel status except for the allowed transitions.
     */
    private void createVetoableChangeListener() {
        VetoableChangeListener listener = new VetoableChangeListener() {
            public void vetoableChange(PropertyChangeEvent evt)
                    throws PropertyVetoException {
                // can't just use evt property name comparison below, have to use BeanPropertyInfo.
                BeanPropertyInfo i = BaseConfigBean.getBeanPropertyInfo(evt);

                // The service name and the event thread pool flag are vetoed whatever the origin
                // of the change.
                if (i == SERVICE_NAME ||
                    i == USE_EVENT_THREAD_POOL) {
                    throw new PropertyVetoException(
                            evt.getPropertyName() +
                            " cannot be changed.", evt);
                }

                if (i == SERVICE_CHANNEL_STATUS) {
                    SvcChannelStatus newStatus = (SvcChannelStatus)evt.getNewValue();
                    SvcChannelStatus oldStatus = (SvcChannelStatus)evt.getOldValue();
                    // allowed: initial mark down to mark up, and any change to app or initial mark down
                    if ((newStatus != SvcChannelStatus.MARK_UP || oldStatus != SvcChannelStatus.INITIAL_MARK_DOWN) 
                        && newStatus != SvcChannelStatus.APP_MARK_DOWN
                        && newStatus != SvcChannelStatus.INITIAL_MARK_DOWN) {

                        PropagationId id = (PropagationId)evt.getPropagationId();
                        if (id.isBeanOriginated()) { // if application, prevent change
                              throw new PropertyVetoException(
                            		  "Change SvcChannelStatus to " + newStatus.getName() + " by application is not allowed.", evt);
                        }
                    }
                }
                return;
            }
        };
        addVetoableChangeListener(listener);
    }


    /**
     * propertyChange() listener that reacts to service channel status changes: it maintains the persisted
     * mark down state, records a CAL event for the change and updates the state change time.
     */
    private void createPropertyChangeListener() {
        PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // can't just use evt property name comparison below, have to use BeanPropertyInfo.
                BeanPropertyInfo i = BaseConfigBean.getBeanPropertyInfo(evt);

                if (i == SERVICE_CHANNEL_STATUS) {
                    // deal with sending cal event, along with persisting the category id that is to be
                    // marked down if the new status is ops-related
                    String categoryId = NioSvcInvocationConfig.this.getConfigCategoryId();

                    SvcChannelStatus newStatus = (SvcChannelStatus)evt.getNewValue();

                    // Entering the ops mark down state persists the category id, so
                    // processPersistMarkDown restores it for a bean created later with this
                    // category.
                    if (newStatus == SvcChannelStatus.OPS_EXTERNAL_PERSIS_MARK_DOWN) {
                        PersistMarkDownManager.setPersistMarkDown(categoryId);
                    }
                    else if (newStatus == SvcChannelStatus.MARK_UP) { // if mark up, remove the categoryId from the persisted file
                        SvcChannelStatus oldStatus = (SvcChannelStatus)evt.getOldValue();
                        // The persisted entry is removed only when MARK_UP comes straight from the
                        // ops mark down; a mark up from any other status leaves the file
                        // unchanged.
                        if (oldStatus == SvcChannelStatus.OPS_EXTERNAL_PERSIS_MARK_DOWN) {
                            PersistMarkDownManager.removePersistMarkDown(categoryId);
                        }
                    }
                    // skip CAL logging for initial markdown change
                    if (newStatus != SvcChannelStatus.INITIAL_MARK_DOWN ) {
	                    String type = MARK_DOWN;
	
	                    // Every new status other than MARK_UP, including APP_MARK_DOWN and the ops
	                    // mark down, is logged as a MarkDown event.
	                    if (newStatus == SvcChannelStatus.MARK_UP) {
	                        type = MARK_UP;
	                    }

	                    CalEvent calEvent = CalEventFactory.create(type,
	                                                               categoryId,
	                                                               "0",
	                                                               newStatus.getName() + "[" + newStatus.getId() + "]");
	
	                    calEvent.completed();
	                }
                    // The change time is updated for every status change, including
                    // INITIAL_MARK_DOWN changes that write no CAL event.
                    NioSvcInvocationConfig.this.m_stateChangeTime = System.currentTimeMillis();
                }
            }
        };
        addPropertyChangeListener(listener);
    }
}
