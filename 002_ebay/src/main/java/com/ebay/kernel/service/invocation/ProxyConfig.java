package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringTokenizer;

/**
 * The HTTP proxy of a service: its host and port, its credentials, and the hosts reached
 * without it.
 */
public class ProxyConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    private String m_proxyHost;
    public static final BeanPropertyInfo PROXY_HOST = createBeanPropertyInfo(
        "m_proxyHost", "PROXY_HOST", true);

    private String m_proxyPort;
    public static final BeanPropertyInfo PROXY_PORT = createBeanPropertyInfo(
        "m_proxyPort", "PROXY_PORT", true);

    private String m_proxyUser;
    public static final BeanPropertyInfo PROXY_USER = createBeanPropertyInfo(
        "m_proxyUser", "PROXY_USER", true);

    private String m_proxyPassword;
    public static final BeanPropertyInfo PROXY_PASSWORD = createBeanPropertyInfo(
        "m_proxyPassword", "PROXY_PASSWORD", true);

    private String m_nonProxyHosts;
    public static final BeanPropertyInfo NON_PROXY_HOSTS = createBeanPropertyInfo(
        "m_nonProxyHosts", "NON_PROXY_HOSTS", true);

    /**
     * @param proxyPort the port; null for 80
     * @param proxyUser the user; null when the proxy needs no authorization
     * @param nonProxyHosts host names reached without the proxy, separated by '|' or ','; an
     * entry may start or end with '*'
     */
    public ProxyConfig(BeanConfigCategoryInfo category, String proxyHost, String proxyPort,
                       String proxyUser, String proxyPassword, String nonProxyHosts)
    {
        m_proxyHost = proxyHost;
        m_proxyPort = proxyPort;
        m_proxyUser = proxyUser;
        m_proxyPassword = proxyPassword;
        m_nonProxyHosts = nonProxyHosts;
        init(category, true);
    }

    public String getProxyHost()
    {
        return m_proxyHost;
    }

    public String getProxyPort()
    {
        return m_proxyPort;
    }

    public String getProxyUser()
    {
        return m_proxyUser;
    }

    public String getProxyPassword()
    {
        return m_proxyPassword;
    }

    public String getNonProxyHosts()
    {
        return m_nonProxyHosts;
    }

    /**
     * @return the value of a Proxy-Authorization header ("Basic ..."); null when no user is set
     */
    public String getAuthorization()
    {
        // An empty user counts as none: no header is built, even when a password is set.
        if (m_proxyUser == null || m_proxyUser.length() == 0)
        {
            return null;
        }
        String userAndPassword = m_proxyUser + ":" + (m_proxyPassword == null ? "" : m_proxyPassword);
        // The pair is encoded as ISO-8859-1, so characters outside it become '?'. A null password
        // is sent as empty: user "bob" gives "bob:", then "Basic Ym9iOg==".
        return "Basic " + Base64.getEncoder().encodeToString(
            userAndPassword.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * @return true when a proxy host is set and the host is not one of the non-proxy hosts
     */
    public boolean needProxy(String host)
    {
        // Without a proxy host nothing is proxied, whatever the non-proxy list holds.
        if (m_proxyHost == null || m_proxyHost.length() == 0)
        {
            return false;
        }
        // With a proxy host set, a null host or a null list always means the proxy is used.
        if (host == null || m_nonProxyHosts == null)
        {
            return true;
        }
        String target = host.toLowerCase();
        // Entries are split on '|' and ','. Matching ignores case, and the first entry that
        // matches bypasses the proxy.
        StringTokenizer st = new StringTokenizer(m_nonProxyHosts, "|,");
        while (st.hasMoreTokens())
        {
            String pattern = st.nextToken().trim().toLowerCase();
            if (pattern.length() == 0)
            {
                continue;
            }
            // A leading '*' matches by suffix: "*.example.com" matches "api.example.com". A lone
            // "*" leaves an empty suffix and so matches every host.
            if (pattern.startsWith("*"))
            {
                if (target.endsWith(pattern.substring(1)))
                {
                    return false;
                }
            }
            else if (pattern.endsWith("*"))
            {
                if (target.startsWith(pattern.substring(0, pattern.length() - 1)))
                {
                    return false;
                }
            }
            else if (target.equals(pattern))
            {
                return false;
            }
        }
        return true;
    }
}
