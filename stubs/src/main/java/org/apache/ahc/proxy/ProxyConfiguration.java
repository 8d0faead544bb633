/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.ahc.auth.BasicScheme;

/**
 * An HTTP proxy: host and port, optional credentials sent with Basic authentication, and the
 * hosts reached directly (a ';'-separated list; an entry may start or end with '*', e.g.
 * "*.example.com" or "10.*").
 */
public class ProxyConfiguration {

    private final String m_host;
    private final int m_port;
    private String m_user;
    private String m_password;
    private final List<String> m_exclusions = new ArrayList<String>();
    private BasicScheme m_authScheme;

    public ProxyConfiguration(String host, int port) {
        m_host = host;
        m_port = port;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public void setProxyUser(String user) {
        m_user = user;
    }

    public void setProxyPassword(String password) {
        m_password = password;
    }

    public void setExclusionList(String exclusionList) {
        m_exclusions.clear();
        if (exclusionList == null) {
            return;
        }
        for (String entry : exclusionList.split(";")) {
            String e = entry.trim().toLowerCase(Locale.ROOT);
            if (e.length() > 0) {
                m_exclusions.add(e);
            }
        }
    }

    public void setAuthScheme(BasicScheme scheme) {
        m_authScheme = scheme;
    }

    /**
     * @return true when the host is reached through the proxy
     */
    public boolean isProxied(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        for (String e : m_exclusions) {
            if (e.startsWith("*") ? h.endsWith(e.substring(1))
                : e.endsWith("*") ? h.startsWith(e.substring(0, e.length() - 1))
                : h.equals(e)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the Proxy-Authorization header value; null when no scheme or credentials are set
     */
    public String getProxyAuthorization() {
        if (m_authScheme == null || m_user == null) {
            return null;
        }
        return m_authScheme.authenticate(m_user, m_password);
    }
}
