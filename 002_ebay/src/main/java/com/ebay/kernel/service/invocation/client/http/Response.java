package com.ebay.kernel.service.invocation.client.http;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * The response to an HTTP request.
 */
public interface Response
{
    public int getStatusCode();

    /**
     * @return the reason phrase of the status line
     */
    public String getMessage();

    public String getContentType();

    /**
     * @return the body length; -1 when unknown
     */
    public int getContentLength();

    /**
     * When the body came chunked, getContentLength may give -1.
     */
    public boolean isChunked();

    /**
     * @return true when the body is gzip encoded and the request accepted gzip
     */
    public boolean isGzipped();

    /**
     * @return the Location header
     */
    public String getRedirectURL();

    /**
     * @return the URL this response answers
     */
    public String getCurrentURL();

    /**
     * @return the WWW-Authenticate header
     */
    public String getChallenge();

    public String getConnectionHeader();

    public String getEtag();

    public String getLastModified();

    public String getHeader(String name);

    public Enumeration getHeaders();

    public Iterator<String> getHeaderNames();

    /**
     * @return the values of the Set-Cookie headers
     */
    public Iterator getCookies();

    /**
     * The body as bytes; deallocateContent drops them, so read them before calling it.
     */
    public byte[] getRawData();

    /**
     * Drops the body bytes.
     */
    public void deallocateContent();

    /**
     * @return the body as text, in the request's response encoding; null when no body was read
     */
    public String getBody();

    /**
     * @return the zip content read by a zip reader; null otherwise
     */
    public DirectoryContent getZipContent();

    /**
     * Status of the request as a whole; setRequestStatus lets the caller record it.
     */
    public HttpStatusEnum getRequestStatus();

    public void setRequestStatus(HttpStatusEnum status);
}
