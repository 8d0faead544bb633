package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigBeanBag;
import com.ebay.kernel.bean.configuration.PropagationId;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.service.invocation.report.ServiceInvocationClientCombinedStatus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Configuration of one service that clients (HttpClient, proxies) call: its name and channel
 * status, an optional host and port that replace the ones of the request, async and CAL
 * settings, and the beans of its connection, socket, HTTP and time-limit settings, all in the
 * service's category.
 */
public class SvcInvocationConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    private static final String MARK_DOWN = "MarkDown";
    private static final String MARK_UP = "MarkUp";

    private final String m_svcName;
    public static final BeanPropertyInfo SERVICE_NAME = createBeanPropertyInfo(
        "m_svcName", "SERVICE_NAME", true);

    /**
     * Volatile so calls on other threads see a status change without locking.
     */
    private volatile SvcChannelStatus m_svcStatus;
    public static final BeanPropertyInfo SERVICE_CHANNEL_STATUS = createBeanPropertyInfo(
        "m_svcStatus", "SVC_CHANNEL_STATUS", true);

    private String m_svcHost;
    public static final BeanPropertyInfo SVC_HOST = createBeanPropertyInfo(
        "m_svcHost", "SVC_HOST", true);

    private String m_svcPort;
    public static final BeanPropertyInfo SVC_PORT = createBeanPropertyInfo(
        "m_svcPort", "SVC_PORT", true);

    private boolean m_ignoreConfigedSvcHost;
    public static final BeanPropertyInfo IGNORE_CONFIGED_SVC_HOST = createBeanPropertyInfo(
        "m_ignoreConfigedSvcHost", "IGNORE_CONFIGED_SVC_HOST", true);

    private boolean m_asyncInvocation = false;
    public static final BeanPropertyInfo ASYNC_INVOCATION = createBeanPropertyInfo(
        "m_asyncInvocation", "ASYNC_INVOCATION", true);

    private boolean m_calTransLogDisabled = false;
    public static final BeanPropertyInfo CAL_TRANS_LOG_DISABLED = createBeanPropertyInfo(
        "m_calTransLogDisabled", "CAL_TRANS_LOG_DISABLED", true);

    /** The time the channel status last changed. */
    private volatile long m_stateChangeTime;

    /**
     * Each bean is created once under this object's lock and read without it, hence volatile.
     */
    private volatile ConnectionConfig m_connectionConfig;
    private volatile SocketConfig m_socketConfig;
    private volatile HttpConfig m_httpConfig;
    private volatile LimitedDurationInvocationConfig m_ldiConfig;
    private volatile MuxChannelConfig m_muxChannelConfig;

    static {
        // The service client status page exists once the first service config bean does.
        ServiceInvocationClientCombinedStatus.getInstance();
    }

    /**
     * The host and port of each request are used as they are.
     */
    public SvcInvocationConfig(BeanConfigCategoryInfo category, String svcName,
                               SvcChannelStatus svcStatus)
    {
        this(category, svcName, svcStatus, null, null, true);
    }

    /**
     * The given host and port (either may be null) replace the ones of each request.
     */
    public SvcInvocationConfig(BeanConfigCategoryInfo category, String svcName,
                               SvcChannelStatus svcStatus, String svcHost, String svcPort)
    {
        // Always false here, even when both svcHost and svcPort are null. Only the three-argument
        // constructor gives true.
        this(category, svcName, svcStatus, svcHost, svcPort, false);
    }

    private SvcInvocationConfig(BeanConfigCategoryInfo category, String svcName,
                                SvcChannelStatus svcStatus, String svcHost, String svcPort,
                                boolean ignoreConfigedSvcHost)
    {
        m_svcName = svcName;
        // A null status starts the service marked up.
        m_svcStatus = svcStatus == null ? SvcChannelStatus.MARK_UP : svcStatus;
        // Until the first status change, the state change time is the creation time.
        m_stateChangeTime = System.currentTimeMillis();
        m_svcHost = svcHost;
        m_svcPort = svcPort;
        m_ignoreConfigedSvcHost = ignoreConfigedSvcHost;
        init(category, true);
        // Listeners are added after init, so the veto rules apply only to later changes. A
        // constructor status such as OPS_MARK_DOWN is kept, and it writes no CAL event.
        createVetoableChangeListener();
        createPropertyChangeListener();
    }

    public String getSvcName()
    {
        return m_svcName;
    }

    public SvcChannelStatus getSvcChannelStatus()
    {
        return m_svcStatus;
    }

    /**
     * Changes the channel status. The application may only mark the service down (APP or
     * INITIAL), or mark up a service that is initially marked down; operations changes go
     * through the configuration manager.
     */
    public void setSvcChannelStatus(SvcChannelStatus newStatus)
    {
        // This goes through the veto listener. A null status is always refused. For a
        // bean-originated change, MARK_UP is refused unless the old status is INITIAL_MARK_DOWN,
        // and both OPS statuses are refused.
        changeProperty(SERVICE_CHANNEL_STATUS, m_svcStatus, newStatus);
    }

    /**
     * @return the time in ms the channel status last changed, or the bean was created
     */
    public long getStateChangeTime()
    {
        return m_stateChangeTime;
    }

    public String getSvcHost()
    {
        return m_svcHost;
    }

    public String getSvcPort()
    {
        return m_svcPort;
    }

    /**
     * @return true when the host and port of each request are used as they are
     */
    public boolean isIgnoreConfigedSvcHost()
    {
        return m_ignoreConfigedSvcHost;
    }

    /**
     * @return true when calls with a callback handler run asynchronously on it
     */
    public boolean isAsyncInvocation()
    {
        return m_asyncInvocation;
    }

    public void setAsyncInvocation(boolean async)
    {
        changeProperty(ASYNC_INVOCATION, m_asyncInvocation, async);
    }

    /**
     * @return true when calls write no CAL transaction
     */
    public boolean calTransLogDisabled()
    {
        return m_calTransLogDisabled;
    }

    /**
     * Starts a CAL transaction of the given type, named after the service.
     */
    public CalTransaction startTransaction(String type)
    {
        // calTransLogDisabled() is not consulted here. The type comes from the caller, and the
        // name is always the service name.
        CalTransaction transaction = CalTransactionFactory.create(type);
        transaction.setName(m_svcName);
        return transaction;
    }

    /**
     * Creates the connection bean of the service; later calls return the same bean.
     */
    public synchronized ConnectionConfig createConnectionConfig()
    {
        // The lock makes concurrent first calls share one bean.
        if (m_connectionConfig == null)
        {
            // The bean is created in the service's own category, like every bean made here.
            m_connectionConfig = new ConnectionConfig(getBeanConfigCategoryInfo());
        }
        return m_connectionConfig;
    }

    /**
     * @return the connection bean; null when it was not created
     */
    public ConnectionConfig getConnectionConfig()
    {
        return m_connectionConfig;
    }

    /**
     * Creates the socket bean of the service; a repeat call sets every option on the existing
     * bean.
     */
    public synchronized SocketConfig createSocketConfig(Integer soTimeout, Integer soLinger,
            Integer soRcvBuf, Integer soSndBuf, Boolean tcpNoDelay, Boolean soKeepAlive)
    {
        if (m_socketConfig == null)
        {
            m_socketConfig = new SocketConfig(getBeanConfigCategoryInfo(), soTimeout, soLinger,
                soRcvBuf, soSndBuf, tcpNoDelay, soKeepAlive);
        }
        else
        {
            // A repeat call sets all six options, so a null passed now resets an earlier option to
            // the platform default.
            m_socketConfig.setSoTimeout(soTimeout);
            m_socketConfig.setSoLinger(soLinger);
            m_socketConfig.setSoRcvBuf(soRcvBuf);
            m_socketConfig.setSoSndBuf(soSndBuf);
            m_socketConfig.setTcpNoDelay(tcpNoDelay);
            m_socketConfig.setSoKeepAlive(soKeepAlive);
        }
        return m_socketConfig;
    }

    /**
     * @return the socket bean; null when it was not created
     */
    public SocketConfig getSocketConfig()
    {
        return m_socketConfig;
    }

    /**
     * Creates the HTTP bean of the service; a repeat call sets the flags on the existing bean.
     */
    public synchronized HttpConfig createHttpConfig(boolean followHttpRedirect,
            boolean keepAliveEnabled, boolean proxyEnabled)
    {
        if (m_httpConfig == null)
        {
            m_httpConfig = new HttpConfig(getBeanConfigCategoryInfo(), followHttpRedirect,
                keepAliveEnabled, proxyEnabled);
        }
        else
        {
            // On a repeat call all three flags take the new values.
            m_httpConfig.setFollowHttpRedirect(followHttpRedirect);
            m_httpConfig.setKeepAliveEnabled(keepAliveEnabled);
            m_httpConfig.setProxyEnabled(proxyEnabled);
        }
        return m_httpConfig;
    }

    /**
     * @return the HTTP bean; null when it was not created
     */
    public HttpConfig getHttpConfig()
    {
        return m_httpConfig;
    }

    /**
     * Creates the time-limit bean of the service; later calls return the same bean.
     *
     * @param maxInvocationDuration the time limit in milliseconds
     */
    public synchronized LimitedDurationInvocationConfig createLimitedDurationInvocationConfig(
            boolean enabled, int maxInvocationDuration)
    {
        // A repeat call returns the existing bean unchanged, so enabled and maxInvocationDuration
        // are then ignored.
        if (m_ldiConfig == null)
        {
            m_ldiConfig = new LimitedDurationInvocationConfig(getBeanConfigCategoryInfo(),
                enabled, maxInvocationDuration);
        }
        return m_ldiConfig;
    }

    /**
     * @return the time-limit bean; null when calls have no time limit
     */
    public LimitedDurationInvocationConfig getLimitedDurationInvocationConfig()
    {
        return m_ldiConfig;
    }

    /**
     * Creates the MUX/DEMUX channel bean of the service; later calls return the same bean.
     */
    public synchronized MuxChannelConfig createMuxChannelConfig(int avgConcurrentLoad,
            int msgSizeLimitBytes, boolean ignoreRequestNotFound)
    {
        // As with the time-limit bean, a repeat call ignores its arguments.
        if (m_muxChannelConfig == null)
        {
            m_muxChannelConfig = new MuxChannelConfig(getBeanConfigCategoryInfo(), avgConcurrentLoad,
                msgSizeLimitBytes, ignoreRequestNotFound);
        }
        return m_muxChannelConfig;
    }

    /**
     * @return the MUX/DEMUX channel bean; null when it was not created
     */
    public MuxChannelConfig getMuxChannelConfig()
    {
        return m_muxChannelConfig;
    }

    /**
     * @return every SvcInvocationConfig created so far
     */
    public static List<SvcInvocationConfig> getAllSvcConfig()
    {
        // Each call builds a new list by scanning every bean in ConfigBeanBag. It holds only the
        // beans present at the scan.
        List<SvcInvocationConfig> beanList = new ArrayList<SvcInvocationConfig>();
        for (Iterator i = ConfigBeanBag.getBeans(); i.hasNext();)
        {
            Object bean = i.next();
            if (bean instanceof SvcInvocationConfig)
            {
                beanList.add((SvcInvocationConfig) bean);
            }
        }
        return beanList;
    }

    /**
     * Vetoes changes of the service name, and application changes of the channel status other
     * than marking down or leaving the initial mark down.
     */
    private void createVetoableChangeListener()
    {
        addVetoableChangeListener(new VetoableChangeListener()
        {
            public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
            {
                BeanPropertyInfo info = getBeanPropertyInfo(evt);
                if (info == SERVICE_NAME)
                {
                    // The name is final in this class, and a change is refused whatever its
                    // origin.
                    throw new PropertyVetoException(evt.getPropertyName() + " cannot be changed.", evt);
                }
                if (info == SERVICE_CHANNEL_STATUS)
                {
                    SvcChannelStatus newStatus = (SvcChannelStatus) evt.getNewValue();
                    SvcChannelStatus oldStatus = (SvcChannelStatus) evt.getOldValue();
                    if (newStatus == null)
                    {
                        // Null is refused from any origin; the checks below rely on a non-null
                        // status.
                        throw new PropertyVetoException(evt.getPropertyName() + " cannot be null.", evt);
                    }
                    // The application may set either mark down, or MARK_UP straight out of
                    // INITIAL_MARK_DOWN. For example, APP_MARK_DOWN to MARK_UP is refused for the
                    // application.
                    boolean appAllowed = newStatus == SvcChannelStatus.APP_MARK_DOWN
                        || newStatus == SvcChannelStatus.INITIAL_MARK_DOWN
                        || (newStatus == SvcChannelStatus.MARK_UP
                            && oldStatus == SvcChannelStatus.INITIAL_MARK_DOWN);
                    PropagationId id = (PropagationId) evt.getPropagationId();
                    // Only bean-originated changes are limited. A change without a propagation id,
                    // or one that is not bean-originated, may set any status, the OPS ones
                    // included.
                    if (!appAllowed && id != null && id.isBeanOriginated())
                    {
                        throw new PropertyVetoException("Change SvcChannelStatus to "
                            + newStatus.getName() + " by application is not allowed.", evt);
                    }
                }
            }
        });
    }

    /**
     * Records each channel status change: its time, and a CAL event except for the initial mark
     * down.
     */
    private void createPropertyChangeListener()
    {
        addPropertyChangeListener(SERVICE_CHANNEL_STATUS, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                SvcChannelStatus newStatus = (SvcChannelStatus) evt.getNewValue();
                // Set on every status change, the initial mark down included, so it tells when the
                // current status began.
                m_stateChangeTime = System.currentTimeMillis();
                if (newStatus != SvcChannelStatus.INITIAL_MARK_DOWN)
                {
                    // The event is named after the category id when there is one, else after the
                    // service name.
                    String name = getConfigCategoryId() == null ? m_svcName : getConfigCategoryId();
                    // The type is "MarkUp" only for MARK_UP; every other status, the OPS ones
                    // included, is "MarkDown". The data reads, for example, "APP_MARK_DOWN[2]".
                    CalEvent calEvent = CalEventFactory.create(
                        newStatus == SvcChannelStatus.MARK_UP ? MARK_UP : MARK_DOWN, name, "0",
                        newStatus.getName() + "[" + newStatus.getId() + "]");
                    calEvent.completed();
                }
            }
        });
    }
}
