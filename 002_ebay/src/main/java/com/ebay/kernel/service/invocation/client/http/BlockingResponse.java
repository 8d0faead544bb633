/*
 * Reads one HTTP response synchronously from a socket stream and exposes its status, headers and
 * body. The package first calls readHeaders, which parses the status line and headers through an
 * HttpResponseHandler. It then calls readBody, which asks the ReaderSelector for a BodyReader and
 * reads the whole body into a byte array; with a zip selector it also keeps the unpacked directory
 * tree. Header getters delegate to the handler, getBody turns the stored bytes into text using the
 * request's response encoding, and the request status is set from outside.
 */
package com.ebay.kernel.service.invocation.client.http;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.client.exception.MessageId;
import com.ebay.kernel.service.invocation.client.exception.ProcessingException;
import com.ebay.kernel.service.invocation.transport.http.HttpResponseHandler;
import com.ebay.kernel.service.invocation.transport.http.NVPair;
import com.ebay.kernel.service.invocation.transport.http.ZipReaderSelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;

public class BlockingResponse implements Response
{
    /**
     * Chooses the BodyReader in readBody; when it is a ZipReaderSelector it also supplies the
     * unpacked content.
     */
    private final ReaderSelector m_selector;
    private String m_currentURL = null;
    private final InputStream m_inputStream;
    private final HttpResponseHandler m_handler;
    private final String m_encoding;
    /**
     * True only when the request asked for gzip, as worked out in the constructor.
     */
    private final boolean m_accept_gzip;
    /**
     * Whole body after readBody; null before that and after deallocateContent.
     */
    private byte[] m_rawData = null;
    private DirectoryContent m_zipContent = null;

    /**
     * Stays SUCCESS until setRequestStatus changes it.
     */
    private HttpStatusEnum m_requestStatus = HttpStatusEnum.SUCCESS;

    public static final String MSG_PREFIX = BlockingResponse.class.getName() + ": ";

    // logger
    private static final Logger m_logger = Logger.getInstance(BlockingResponse.class);

    /**
     * Constructor
     * @param request http request
     * @param ips socket stream
     * @param selector selector
     */
    BlockingResponse(Request request, InputStream ips, ReaderSelector selector)
    {
        m_inputStream = ips;
        m_handler = new HttpResponseHandler(request.getMethod(), ips);
        m_currentURL = request.getURL();
        m_encoding = request.getResponseEncoding();
        m_selector = selector;

        // Takes the first Accept-Encoding header, matched without regard to case; the flag is true
        // only for a value equal to gzip, so a value of gzip, deflate leaves it false.
        String ae = null; // default is no "Accept-Encoding" in the request headers
        NVPair[] headers = request.getHeaders();
        for (int i = 0; headers != null && i < headers.length; ++i)
        {
            String key = headers[i].getName();
            if (key.equalsIgnoreCase("accept-encoding"))
            {
                ae = headers[i].getValue();
                break;
            }
        }
        m_accept_gzip = "gzip".equalsIgnoreCase(ae);
    }

    /**
     * @return status
     * @see Response#getStatusCode()
     */
    public int getStatusCode()
    {
        return m_handler.getStatusCode();
    }

    /**
     * @return message
     * @see Response#getMessage()
     */
    public String getMessage()
    {
        return m_handler.getReason();
    }

    /**
     * @return type
     * @see Response#getContentType()
     */
    public String getContentType()
    {
        return m_handler.getHeader("content-type");
    }
    
    public int getContentLength()
    {
        return m_handler.getContentLength();
    }
    
    public boolean isChunked()
    {
        return m_handler.isChunked();
    }
    
    public boolean isGzipped() {
        // A gzip body counts only if the request also asked for gzip.
        return m_accept_gzip && m_handler.isGzipped();
    }

    /**
     * @return location
     * @see Response#getRedirectURL()
     */
    public String getRedirectURL()
    {
        return m_handler.getHeader("location");
    }

    /**
     * @return URL
     */
    public String getCurrentURL()
    {
        return m_currentURL;
    }

    /**
     * @return challenge
     * @see Response#getChallenge()
     */
    public String getChallenge()
    {
        return m_handler.getHeader("WWW-Authenticate");
    }

    /**
     * @return connection header
     */
    public String getConnectionHeader()
    {
        return m_handler.getHeader("Connection");
    }

    /**
     * @return entity tag
     * @see Response#getEtag()
     */
    public String getEtag()
    {
        return m_handler.getHeader("etag");
    }

    /** 
     * @return last-modified
     * @see Response#getLastModified()
     */
    public String getLastModified()
    {
        return m_handler.getHeader("last-modified");
    }

    public String getHeader(String name)
    {
        return m_handler.getHeader(name);
    }

    public byte[] getRawData()
    {
        // Returns the stored array itself, not a copy.
        return m_rawData;
    }

    /**
     * @see com.ebay.kernel.service.invocation.client.http.Response#deallocateContent()
     */
    public void deallocateContent()
    {
        m_rawData = null;
    }

    /**
     * @return body
     * @see Response#getBody()
     */
    public String getBody()
    {
        // Null before readBody or after deallocateContent.
        if (m_rawData == null)
        {
            return null;
        }
        if (m_encoding != null)
        {
            try
            {
                return new String(m_rawData, m_encoding);
            }
            catch (UnsupportedEncodingException e)
            {
                // An unknown encoding is logged, and the bytes are then decoded with the platform
                // default charset below instead.
                m_logger.log(LogLevel.ERROR, MSG_PREFIX + e);
            }
        }
        return new String(m_rawData);
    }

    public DirectoryContent getZipContent()
    {
        return m_zipContent;
    }

    public void setRequestStatus(HttpStatusEnum status)
    {
        m_requestStatus = status;
    }

    public HttpStatusEnum getRequestStatus()
    {
        return m_requestStatus;
    }

    /**
     * Parses headers
     * @throws IOException throws IOException
     */
    void readHeaders() throws IOException
    {
        // Must run before readBody, because the zip check there reads the content type from the
        // parsed headers.
        m_handler.readHeaders(false);
    }

    void readBody() throws ProcessingException, IOException
    {
        // The reader is picked before the zip check, with this response passed so the selector can
        // inspect it.
        ReaderSelector.BodyReader reader = m_selector.choose(this);
        if (m_selector instanceof ZipReaderSelector)
        {
            String contentType = getContentType();
            // Any content type containing zip in any case passes, such as application/zip; a
            // missing type fails, and the body is then left unread.
            if (contentType == null || contentType.toLowerCase().indexOf("zip") == -1)
            {
                throw new ProcessingException(new Message(MessageId.CONTENT_PROCESSING_FAILURE, 
                                new Object[] { getContentType() + " is not zip content" }));
            }
        }

        m_rawData = reader.readBody(m_inputStream);        
        if (m_selector instanceof ZipReaderSelector)
        {
            // The zip content is taken from the selector only after the reader has consumed the
            // stream.
            m_zipContent = ((ZipReaderSelector)m_selector).getContent();
        }
    }
    
    public Enumeration getHeaders() {
        return m_handler.getHeaders();
    }

    /**
     * @see com.ebay.kernel.service.invocation.client.http.Response#getHeaderNames()
     */
    public Iterator<String> getHeaderNames() {
        return m_handler.getHeaderNames();
    }

    /**
     * @see com.ebay.kernel.service.invocation.client.http.Response#getCookies()
     */
    public Iterator getCookies() {
        return m_handler.getCookies();
    }

}
