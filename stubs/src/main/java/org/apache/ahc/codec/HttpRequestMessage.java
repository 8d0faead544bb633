/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.codec;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.ahc.AsyncHttpClientCallback;
import org.apache.ahc.proxy.ProxyConfiguration;
import org.apache.ahc.util.NameValuePair;

/**
 * One request to send with AsyncHttpClient: URL, method, headers, parameters, body, and how
 * it is sent (time out, redirects, proxy, SSL) and how its response is delivered (whole, or
 * streamed to the callback or to a stream the caller pulls from).
 */
public class HttpRequestMessage {

    public static final int DEFAULT_REDIRECTION_MAX_SIZE = 10;

    private URL m_url;
    private final AsyncHttpClientCallback m_callback;
    private String m_method = "GET";
    private final List<NameValuePair> m_headers = new ArrayList<NameValuePair>();
    private final Map<String, String> m_parameters = new LinkedHashMap<String, String>();
    private String m_userAgent;
    private ByteArrayOutputStream m_content;
    private boolean m_streamResponse;
    private boolean m_pullStreamResponse;
    private boolean m_requestChunked;
    private int m_chunkSize = 4096;
    private long m_maxMemoryFootprint;
    private int m_redirectionMaxSize = DEFAULT_REDIRECTION_MAX_SIZE;
    private int m_timeOut;
    private SSLContext m_sslContext;
    private boolean m_followRedirects = true;
    private ProxyConfiguration m_proxyConfiguration;

    public HttpRequestMessage(URL url, AsyncHttpClientCallback callback) {
        m_url = url;
        m_callback = callback;
    }

    /**
     * @return the URL; after a followed redirect, the URL redirected to
     */
    public URL getUrl() {
        return m_url;
    }

    public void setUrl(URL url) {
        m_url = url;
    }

    public AsyncHttpClientCallback getCallback() {
        return m_callback;
    }

    public String getRequestMethod() {
        return m_method;
    }

    public void setRequestMethod(String method) {
        m_method = method == null ? "GET" : method.toUpperCase();
    }

    public void addHeader(String name, String value) {
        m_headers.add(new NameValuePair(name, value));
    }

    public List<NameValuePair> getHeaders() {
        return m_headers;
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

    /**
     * Sets a parameter, replacing one of the same name.
     */
    public void setParameter(String name, String value) {
        m_parameters.put(name, value);
    }

    public Map<String, String> getParameters() {
        return m_parameters;
    }

    public String getUserAgent() {
        return m_userAgent;
    }

    public void setUserAgent(String userAgent) {
        m_userAgent = userAgent;
    }

    /**
     * Appends to the body.
     */
    public void addContent(byte[] content) {
        if (m_content == null) {
            m_content = new ByteArrayOutputStream(content.length);
        }
        m_content.write(content, 0, content.length);
    }

    /**
     * @return the body; null for none
     */
    public byte[] getContent() {
        return m_content == null ? null : m_content.toByteArray();
    }

    public boolean isStreamResponse() {
        return m_streamResponse;
    }

    /**
     * @param stream true to hand the body over in parts as it arrives instead of whole
     */
    public void setStreamResponse(boolean stream) {
        m_streamResponse = stream;
    }

    public boolean isPullStreamResponse() {
        return m_pullStreamResponse;
    }

    /**
     * @param pull true for a streamed body read by the caller from the future's stream; false
     * for one handed to the callback's onResponseData
     */
    public void setPullStreamResponse(boolean pull) {
        m_pullStreamResponse = pull;
    }

    public boolean isRequestChunked() {
        return m_requestChunked;
    }

    /**
     * @param chunked true to send the body in chunks that the caller writes after sending,
     * through the future's request output stream
     */
    public void setRequestChunked(boolean chunked) {
        m_requestChunked = chunked;
    }

    public int getChunkSize() {
        return m_chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        m_chunkSize = chunkSize > 0 ? chunkSize : 4096;
    }

    public long getMaxMemoryFootprint() {
        return m_maxMemoryFootprint;
    }

    /**
     * @param max the most bytes of a chunked body waiting to be sent before the writer waits;
     * 0 or less for no limit
     */
    public void setMaxMemoryFootprint(long max) {
        m_maxMemoryFootprint = max;
    }

    public int getRedirectionMaxSize() {
        return m_redirectionMaxSize;
    }

    public void setRedirectionMaxSize(int max) {
        m_redirectionMaxSize = max;
    }

    /**
     * @return the time in ms the whole request may take; 0 for no limit
     */
    public int getTimeOut() {
        return m_timeOut;
    }

    public void setTimeOut(int timeOutMs) {
        m_timeOut = timeOutMs;
    }

    public SSLContext getSSLContext() {
        return m_sslContext;
    }

    public void setSSLContext(SSLContext sslContext) {
        m_sslContext = sslContext;
    }

    public boolean isFollowRedirects() {
        return m_followRedirects;
    }

    public void setFollowRedirects(boolean follow) {
        m_followRedirects = follow;
    }

    public ProxyConfiguration getProxyConfiguration() {
        return m_proxyConfiguration;
    }

    public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        m_proxyConfiguration = proxyConfiguration;
    }
}
