/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.codec;

import java.util.ArrayList;
import java.util.List;

import org.apache.ahc.util.NameValuePair;

/**
 * A response read by AsyncHttpClient: status, headers in the order received, and the body
 * (none for a streamed response).
 */
public class HttpResponseMessage {

    private final int m_statusCode;
    private final String m_statusMessage;
    private final List<NameValuePair> m_headers;
    private volatile byte[] m_content;

    public HttpResponseMessage(int statusCode, String statusMessage, List<NameValuePair> headers) {
        m_statusCode = statusCode;
        m_statusMessage = statusMessage;
        m_headers = headers;
    }

    public int getStatusCode() {
        return m_statusCode;
    }

    public String getStatusMessage() {
        return m_statusMessage;
    }

    public List<NameValuePair> getHeaders() {
        return m_headers;
    }

    /**
     * @return the values of every header of that name (any case), in order; empty for none
     */
    public String[] getHeaders(String name) {
        List<String> values = new ArrayList<String>();
        for (NameValuePair h : m_headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                values.add(h.getValue());
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * @return the value of the first header of that name (any case); null for none
     */
    public String getHeader(String name) {
        for (NameValuePair h : m_headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h.getValue();
            }
        }
        return null;
    }

    public String getConnection() {
        return getHeader("Connection");
    }

    /**
     * @return the Content-Length header; -1 when absent or not a number
     */
    public int getContentLength() {
        String value = getHeader("Content-Length");
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getLocation() {
        return getHeader("Location");
    }

    /**
     * @return the body; null for a streamed response, or after clearContent
     */
    public byte[] getContent() {
        return m_content;
    }

    public void setContent(byte[] content) {
        m_content = content;
    }

    /**
     * Drops the body to free its memory.
     */
    public void clearContent() {
        m_content = null;
    }
}
