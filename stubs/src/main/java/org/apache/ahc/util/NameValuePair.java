/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.util;

/**
 * A header or parameter: name and value.
 */
public class NameValuePair {

    private final String m_name;
    private final String m_value;

    public NameValuePair(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    @Override
    public String toString() {
        return m_name + ": " + m_value;
    }
}
