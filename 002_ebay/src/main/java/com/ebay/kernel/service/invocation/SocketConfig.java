package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

/**
 * Socket options of a service's connections, its SSL configuration and its redirect limit.
 * A null option leaves the platform default.
 */
public class SocketConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    /** Redirect limit of a bean that was not given one. */
    static final int DEFAULT_REDIRECTION_LIMIT = 6;

    private Integer m_soTimeout;
    public static final BeanPropertyInfo SO_TIMEOUT = createBeanPropertyInfo(
        "m_soTimeout", "SO_TIMEOUT", true);

    private Integer m_soLinger;
    public static final BeanPropertyInfo SO_LINGER = createBeanPropertyInfo(
        "m_soLinger", "SO_LINGER", true);

    private Integer m_soRcvBuf;
    public static final BeanPropertyInfo SO_RCVBUF = createBeanPropertyInfo(
        "m_soRcvBuf", "SO_RCVBUF", true);

    private Integer m_soSndBuf;
    public static final BeanPropertyInfo SO_SNDBUF = createBeanPropertyInfo(
        "m_soSndBuf", "SO_SNDBUF", true);

    private Boolean m_tcpNoDelay;
    public static final BeanPropertyInfo TCP_NODELAY = createBeanPropertyInfo(
        "m_tcpNoDelay", "TCP_NODELAY", true);

    private Boolean m_soKeepAlive;
    public static final BeanPropertyInfo SO_KEEPALIVE = createBeanPropertyInfo(
        "m_soKeepAlive", "SO_KEEPALIVE", true);

    /**
     * This is not a constructor argument. Every bean starts at 6, which is the first URL plus up
     * to 5 redirects.
     */
    private int m_redirectionLimit = DEFAULT_REDIRECTION_LIMIT;
    public static final BeanPropertyInfo REDIRECTION_LIMIT = createBeanPropertyInfo(
        "m_redirectionLimit", "REDIRECTION_LIMIT", true);

    /**
     * This is not a bean property, unlike the fields above; only setSslConfig changes it. It is
     * volatile so that connections opened on other threads after that call see the new value.
     */
    private volatile SslConfig m_sslConfig;

    /**
     * @param soTimeout read timeout in milliseconds
     * @param soLinger linger time in seconds
     */
    public SocketConfig(BeanConfigCategoryInfo category, Integer soTimeout, Integer soLinger,
                        Integer soRcvBuf, Integer soSndBuf, Boolean tcpNoDelay, Boolean soKeepAlive)
    {
        // The options are assigned directly, before init. The setters below go through
        // changeProperty instead.
        m_soTimeout = soTimeout;
        m_soLinger = soLinger;
        m_soRcvBuf = soRcvBuf;
        m_soSndBuf = soSndBuf;
        m_tcpNoDelay = tcpNoDelay;
        m_soKeepAlive = soKeepAlive;
        init(category, true);
    }

    public Integer getSoTimeout()
    {
        return m_soTimeout;
    }

    public void setSoTimeout(Integer soTimeout)
    {
        // The field is not assigned here: changeProperty gets the property, the old value and the
        // new one. A null value returns the option to the platform default.
        changeProperty(SO_TIMEOUT, m_soTimeout, soTimeout);
    }

    public Integer getSoLinger()
    {
        return m_soLinger;
    }

    public void setSoLinger(Integer soLinger)
    {
        changeProperty(SO_LINGER, m_soLinger, soLinger);
    }

    public Integer getSoRcvBuf()
    {
        return m_soRcvBuf;
    }

    public void setSoRcvBuf(Integer soRcvBuf)
    {
        changeProperty(SO_RCVBUF, m_soRcvBuf, soRcvBuf);
    }

    public Integer getSoSndBuf()
    {
        return m_soSndBuf;
    }

    public void setSoSndBuf(Integer soSndBuf)
    {
        changeProperty(SO_SNDBUF, m_soSndBuf, soSndBuf);
    }

    public Boolean getTcpNoDelay()
    {
        return m_tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean tcpNoDelay)
    {
        changeProperty(TCP_NODELAY, m_tcpNoDelay, tcpNoDelay);
    }

    public Boolean getSoKeepAlive()
    {
        return m_soKeepAlive;
    }

    public void setSoKeepAlive(Boolean soKeepAlive)
    {
        changeProperty(SO_KEEPALIVE, m_soKeepAlive, soKeepAlive);
    }

    /**
     * @return the most URLs a redirected call may visit, the first one included; 0 or less for
     * no limit
     */
    public int getRedirectionLimit()
    {
        return m_redirectionLimit;
    }

    /**
     * @return the SSL configuration of secure connections; null when the service has none
     */
    public SslConfig getSslConfig()
    {
        return m_sslConfig;
    }

    /**
     * Sets the SSL configuration used for secure connections opened after this call.
     */
    public void setSslConfig(SslConfig sslConfig)
    {
        m_sslConfig = sslConfig;
    }
}
