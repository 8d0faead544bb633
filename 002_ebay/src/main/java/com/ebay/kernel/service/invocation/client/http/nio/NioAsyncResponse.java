/*
 * Adapts a finished asynchronous HTTP response message, together with the request message that
 * produced it, to the component Response interface. The constructor copies the response headers
 * into a name-to-value map, derives a coarse HttpStatusEnum from the numeric status code and
 * captures all Set-Cookie values. Most getters then either read that map or delegate straight to
 * the wrapped message. getBody decodes the body on each call, using the charset named in
 * Content-Type or falling back to ISO-8859-1. Callers may replace the derived status through
 * setRequestStatus.
 */
package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.service.invocation.client.http.DirectoryContent;
import com.ebay.kernel.service.invocation.client.http.HttpStatusEnum;
import com.ebay.kernel.service.invocation.client.http.Response;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ahc.codec.HttpRequestMessage;
import org.apache.ahc.codec.HttpResponseMessage;
import org.apache.ahc.util.NameValuePair;

/**
 * This class wraps the AHC <code>HttpResponseMessage</code> class and exposes
 * it through the HTTP component <code>Response</code> interface.
 * 
 */
public class NioAsyncResponse implements Response
{
    /**
     * Prepended to logged messages so that errors name this class.
     */
    public static final String MSG_PREFIX =
        NioAsyncResponse.class.getName() + ": ";

    private static final Logger s_logger =
        Logger.getInstance(NioAsyncResponse.class);

    private final HttpRequestMessage m_request;
    private final HttpResponseMessage m_response;
    /**
     * Keys are the header names exactly as received, and HashMap lookups are case-sensitive.
     * "etag" and "last-modified" are looked up ignoring case.
     */
    private final Map<String, String> m_headers;
    /**
     * The initial SUCCESS is replaced in the constructor by the status derived from the code.
     */
    private HttpStatusEnum m_requestStatus = HttpStatusEnum.SUCCESS;
    /**
     * Keeps every Set-Cookie value separately, because the header map holds only one value per
     * name.
     */
    private final List<String> m_setCookieHeaders;

    public static final String CHARSET = "charset=";
    public static final String DEFAULT_CHARSET = "ISO-8859-1";
    public static final String CHUNKED = "chunked";
    public static final String GZIP = "gzip";
    public static final String XGZIP = "x-gzip";

    /**
     * Package-private; the response must already carry its headers and status code, since both are
     * read here once and never refreshed.
     */
    NioAsyncResponse(HttpRequestMessage request, HttpResponseMessage response)
    {
        m_request = request;
        m_response = response;

        m_headers = new HashMap<String, String>();

        List<NameValuePair> headers = m_response.getHeaders();
        for (NameValuePair header : headers)
        {
            // A name that appears more than once keeps the value of its last occurrence in the
            // list.
            m_headers.put(header.getName(), header.getValue());
        }

        // Must run after m_response is assigned, because it reads the status code from it.
        m_requestStatus = determineHttpStatus();
        
        String[] setCookieHeaders = m_response.getHeaders("Set-Cookie");
        // Produces a fixed-size list backed by the returned array.
        m_setCookieHeaders = Arrays.asList(setCookieHeaders);
    }

    public String getBody()
    {
        byte[] content = m_response.getContent();
        // Returns null when the message holds no content, for example after deallocateContent.
        if (content == null)
        {
            return null;
        }

        String contentType = getContentType();
        // The charset is everything after "charset=" to the end of the value, e.g. "text/html;
        // charset=UTF-8" gives "UTF-8"; the match is case-sensitive, and a null Content-Type or no
        // match selects ISO-8859-1.
        int start = contentType == null ? -1 : contentType.indexOf(CHARSET);
        String csn = start != -1 ? contentType.substring(start
            + CHARSET.length()) : DEFAULT_CHARSET;

        try
        {
            return new String(content, csn);
        }
        catch (UnsupportedEncodingException e)
        {
            // An unsupported charset name is logged as an error, and decoding is retried with
            // ISO-8859-1 instead of failing.
            s_logger.log(LogLevel.ERROR, MSG_PREFIX + e);
        }

        try
        {
            return new String(content, DEFAULT_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            // ISO-8859-1 is always supported, so this is not expected.
        }

        return null;
    }

    public String getChallenge()
    {
        // The lookup is case-sensitive, so only this exact spelling matches.
        return m_headers.get("WWW-Authenticate");
    }

    public String getConnectionHeader()
    {
        return m_response.getConnection();
    }

    public int getContentLength()
    {
        return m_response.getContentLength();
    }

    public String getContentType()
    {
        return m_response.getContentType();
    }

    public Iterator<String> getCookies()
    {        
        // Yields the Set-Cookie values in the order the wrapped message returned them; remove on
        // this iterator throws, because the backing list is fixed-size.
        return m_setCookieHeaders.iterator();
    }

    public String getCurrentURL()
    {
        return m_request.getUrl().toString();
    }

    public String getEtag()
    {
        return getHeaderIgnoreCase("etag");
    }

    public String getHeader(String name)
    {
        return m_headers.get(name);
    }

    public Enumeration getHeaders()
    {
        // Always throws; use getHeaderNames and getHeader for header access.
        throw new UnsupportedOperationException("Enumeration is lame");
    }

    public Iterator<String> getHeaderNames()
    {
        // The view cannot be modified, so remove on the iterator throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(m_headers.keySet()).iterator();
    }

    public String getLastModified()
    {
        return getHeaderIgnoreCase("last-modified");
    }
    
    public String getMessage()
    {
        return m_response.getStatusMessage();
    }
    
    public byte[] getRawData()
    {
        return m_response.getContent();
    }

    public void deallocateContent()
    {
        m_response.clearContent();
    }
    
    public String getRedirectURL()
    {
        return m_response.getLocation();
    }
    
    public HttpStatusEnum getRequestStatus()
    {
        // Returns the status derived at construction unless setRequestStatus has replaced it.
        return m_requestStatus;
    }
    
    public int getStatusCode()
    {
        return m_response.getStatusCode();
    }

    public DirectoryContent getZipContent()
    {
        throw new UnsupportedOperationException(
            "getZipContent() is not supported on NioAsyncHttpClient");
    }

    public boolean isChunked()
    {
        // The header name lookup is exact-case, while the value is compared ignoring case, so
        // "Chunked" also counts.
        String teHeader = m_headers.get("Transfer-Encoding");
        return CHUNKED.equalsIgnoreCase(teHeader);
    }

    public boolean isGzipped()
    {
        String ceHeader = m_headers.get("Content-Encoding");
        // True for gzip or x-gzip in any letter case, false when the header is absent.
        return GZIP.equalsIgnoreCase(ceHeader)
            || XGZIP.equalsIgnoreCase(ceHeader);
    }

    private String getHeaderIgnoreCase(String name)
    {
        // This is a linear scan, and when several names differ only in case, whichever the HashMap
        // iteration reaches first wins; it returns null when none match.
        for (Map.Entry<String, String> entry : m_headers.entrySet())
        {
            if (name.equalsIgnoreCase(entry.getKey()))
            {
                return entry.getValue();
            }
        }
        return null;
    }

    public void setRequestStatus(HttpStatusEnum status)
    {
        m_requestStatus = status;
    }
    
    /**
     * Codes 200, 201, 202 and 204 give SUCCESS, 301 and 302 give HTTP_REDIRECT, 304 gives
     * HTTP_NOT_MODIFIED, 400 gives HTTP_BAD_REQUEST, 500 gives HTTP_INTERNAL_ERROR, and any other
     * code, e.g. 404 or 503, gives UNKNOWN.
     */
    private HttpStatusEnum determineHttpStatus()
    {
        switch (getStatusCode())
        {
            case 200:
                return HttpStatusEnum.SUCCESS;
                
            case 201:
            case 202:
            case 204:
                return HttpStatusEnum.SUCCESS;
    
            case 301:
            case 302:
                return HttpStatusEnum.HTTP_REDIRECT;
                
            case 304:
                return HttpStatusEnum.HTTP_NOT_MODIFIED;
                
            case 400:
                return HttpStatusEnum.HTTP_BAD_REQUEST;
                
            case 500:
                return HttpStatusEnum.HTTP_INTERNAL_ERROR;
                
            default:
                return HttpStatusEnum.UNKNOWN;
        }
    }
}
