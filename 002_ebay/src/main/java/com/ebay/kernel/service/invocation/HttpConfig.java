package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

/**
 * HTTP settings of a service: whether redirects are followed, whether connections are kept
 * alive (with the limits of its {@link KeepAliveConfig}), and whether its {@link ProxyConfig}
 * is used.
 */
public class HttpConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    private boolean m_followHttpRedirect;
    public static final BeanPropertyInfo FOLLOW_HTTP_REDIRECT = createBeanPropertyInfo(
        "m_followHttpRedirect", "FOLLOW_HTTP_REDIRECT", true);

    private boolean m_keepAliveEnabled;
    public static final BeanPropertyInfo KEEP_ALIVE_ENABLED = createBeanPropertyInfo(
        "m_keepAliveEnabled", "KEEP_ALIVE_ENABLED", true);

    private boolean m_proxyEnabled;
    public static final BeanPropertyInfo PROXY_ENABLED = createBeanPropertyInfo(
        "m_proxyEnabled", "PROXY_ENABLED", true);

    private final KeepAliveConfig m_keepAliveConfig;
    /**
     * Volatile because getProxyConfig is not synchronized; it lets that reader see a proxy once
     * createProxyConfig has stored it.
     */
    private volatile ProxyConfig m_proxyConfig;

    public HttpConfig(BeanConfigCategoryInfo category, boolean followHttpRedirect,
                      boolean keepAliveEnabled, boolean proxyEnabled)
    {
        m_followHttpRedirect = followHttpRedirect;
        m_keepAliveEnabled = keepAliveEnabled;
        m_proxyEnabled = proxyEnabled;
        init(category, true);
        // Built with the same category, so the keep-alive properties live beside these in one
        // category.
        m_keepAliveConfig = new KeepAliveConfig(category);
    }

    public boolean isFollowHttpRedirect()
    {
        return m_followHttpRedirect;
    }

    public void setFollowHttpRedirect(boolean follow)
    {
        changeProperty(FOLLOW_HTTP_REDIRECT, m_followHttpRedirect, follow);
    }

    public boolean isKeepAliveEnabled()
    {
        return m_keepAliveEnabled;
    }

    public void setKeepAliveEnabled(boolean enabled)
    {
        changeProperty(KEEP_ALIVE_ENABLED, m_keepAliveEnabled, enabled);
    }

    /**
     * This flag and the proxy are independent: true here with no proxy created still leaves
     * getProxyConfig returning null.
     */
    public boolean isProxyEnabled()
    {
        return m_proxyEnabled;
    }

    public void setProxyEnabled(boolean enabled)
    {
        changeProperty(PROXY_ENABLED, m_proxyEnabled, enabled);
    }

    public KeepAliveConfig getKeepAliveConfig()
    {
        return m_keepAliveConfig;
    }

    /**
     * @return the proxy; null when none was created
     */
    public ProxyConfig getProxyConfig()
    {
        return m_proxyConfig;
    }

    /**
     * Creates the proxy of the service, in the category of this bean. For one service, it should
     * be created once only.
     *
     * @see ProxyConfig#ProxyConfig(BeanConfigCategoryInfo, String, String, String, String, String)
     */
    public synchronized ProxyConfig createProxyConfig(String proxyHost, String proxyPort,
            String proxyUser, String proxyPassword, String nonProxyHosts)
    {
        // Only the first call creates the proxy; later calls return it and ignore their arguments,
        // even when these differ.
        if (m_proxyConfig == null)
        {
            m_proxyConfig = new ProxyConfig(getBeanConfigCategoryInfo(), proxyHost, proxyPort,
                proxyUser, proxyPassword, nonProxyHosts);
        }
        return m_proxyConfig;
    }
}
