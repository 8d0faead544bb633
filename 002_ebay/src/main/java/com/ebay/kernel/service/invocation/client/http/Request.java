package com.ebay.kernel.service.invocation.client.http;

import com.ebay.kernel.service.invocation.client.exception.ProductionException;
import com.ebay.kernel.service.invocation.transport.http.ChunkedOutputStream;
import com.ebay.kernel.service.invocation.transport.http.NVPair;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP/1.1 request to an http or https URL: method, headers, optional body, and the settings
 * the client uses when it sends it and reads the response.
 */
public class Request
{
    private static final String HTTP_VERSION = "1.1";
    private static final byte[] CRLF = { '\r', '\n' };

    private final String m_method;
    private final boolean m_secure;
    private String m_host;
    private int m_port;
    private final String m_file;
    private final RequestBodyWriter m_body;

    private final List<NVPair> m_headers = new ArrayList<NVPair>();
    private String m_authorization;
    private String m_responseEncoding;
    private boolean m_tryGetBodyForServerError = true;
    private List<String> m_redirectionList;
    private int m_lastWriteSize = 0;
    private final List<NVPair> m_parameters = new ArrayList<NVPair>();
    private boolean m_chunkedEncoding = false;
    private int m_chunkSize = DEFAULT_CHUNK_SIZE;
    private long m_maxMemoryFootprint = 0;

    /** Size of the chunks a chunked body is sent in when none is set. */
    public static final int DEFAULT_CHUNK_SIZE = 4096;

    /**
     * A GET request.
     *
     * @throws MalformedURLException if the URL is not an http or https URL
     */
    public Request(String url) throws MalformedURLException
    {
        this("GET", url, null);
    }

    /**
     * @param method the method, e.g. "POST"
     * @param body writes the body; null for a request without body
     * @throws MalformedURLException if the URL is not an http or https URL
     */
    public Request(String method, String url, RequestBodyWriter body) throws MalformedURLException
    {
        // Checked first so a null URL fails with this exception type and a clear message.
        if (url == null)
        {
            throw new MalformedURLException("URL is null");
        }
        URL parsed = new URL(url);
        String protocol = parsed.getProtocol().toLowerCase();
        if (!protocol.equals("http") && !protocol.equals("https"))
        {
            throw new MalformedURLException("Not an http or https URL: " + url);
        }
        if (parsed.getHost() == null || parsed.getHost().length() == 0)
        {
            throw new MalformedURLException("No host in URL: " + url);
        }
        // A null method throws NullPointerException. "post" is stored as "POST", which the
        // POST/PUT check in writeRequest relies on.
        m_method = method.toUpperCase();
        m_secure = protocol.equals("https");
        m_host = parsed.getHost();
        m_port = parsed.getPort() < 0 ? parsed.getDefaultPort() : parsed.getPort();
        String file = parsed.getFile();
        m_file = (file == null || file.length() == 0) ? "/" : file;
        m_body = body;
    }

    public String getMethod()
    {
        return m_method;
    }

    /**
     * @return the HTTP version sent, "1.1"
     */
    public String getHttpVersion()
    {
        return HTTP_VERSION;
    }

    /**
     * @return the full URL, with the host and port after any {@link #resetHost}
     */
    public String getURL()
    {
        StringBuilder sb = new StringBuilder(m_secure ? "https://" : "http://");
        sb.append(m_host);
        if (m_port != defaultPort())
        {
            sb.append(':').append(m_port);
        }
        return sb.append(m_file).toString();
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public boolean isSecure()
    {
        return m_secure;
    }

    /**
     * Sends the request to another host and/or port; a null argument keeps the current value.
     *
     * @throws NumberFormatException if the port is not a number
     */
    public void resetHost(String host, String port)
    {
        // Blank values are ignored like null. The scheme never changes, so the default port stays
        // 80 or 443 after a reset.
        if (host != null && host.trim().length() > 0)
        {
            m_host = host.trim();
        }
        if (port != null && port.trim().length() > 0)
        {
            // No range check is made on the parsed port.
            m_port = Integer.parseInt(port.trim());
        }
    }

    /**
     * Adds a header; a Host header replaces the one built from the URL.
     */
    public void addHeader(String name, String value)
    {
        m_headers.add(new NVPair(name, value));
    }

    /**
     * @return the added headers, in order
     */
    public NVPair[] getHeaders()
    {
        // A copy, so changing the array does not change the headers sent.
        return m_headers.toArray(new NVPair[m_headers.size()]);
    }

    /**
     * @return the value sent in the Authorization header; null for none
     */
    public String getAuthorization()
    {
        return m_authorization;
    }

    public void setAuthorization(String authorization)
    {
        m_authorization = authorization;
    }

    /**
     * @return the charset the response body is decoded with; null for the platform default
     */
    public String getResponseEncoding()
    {
        return m_responseEncoding;
    }

    public void setResponseEncoding(String encoding)
    {
        m_responseEncoding = encoding;
    }

    /**
     * @return true when the body of an error response (400, 500, ...) is read too
     */
    public boolean needTryGetBodyForServerError()
    {
        return m_tryGetBodyForServerError;
    }

    public void setTryGetBodyForServerError(boolean tryGetBody)
    {
        m_tryGetBodyForServerError = tryGetBody;
    }

    /**
     * @return the URLs visited so far by a redirected call; null before the first redirect
     */
    public List<String> getRedirectionList()
    {
        return m_redirectionList;
    }

    public void setRedirectionList(List<String> redirectionList)
    {
        m_redirectionList = redirectionList;
    }

    /**
     * @return the number of bytes the last {@link #writeRequest} wrote
     */
    public int getLastWriteSize()
    {
        return m_lastWriteSize;
    }

    /**
     * Writes the request line, the headers and the body.
     *
     * @param useProxy true when sent to a proxy: the request line then has the full URL
     */
    public void writeRequest(OutputStream out, boolean useProxy) throws IOException, ProductionException
    {
        // Everything goes through the counter, so the last write size covers request line, headers
        // and body, including any chunk framing.
        CountingOutputStream counter = new CountingOutputStream(out);
        StringBuilder head = new StringBuilder(256);
        // A proxy needs the absolute URL; a direct server gets only the path and query.
        head.append(m_method).append(' ').append(useProxy ? getURL() : m_file)
            .append(" HTTP/").append(HTTP_VERSION).append("\r\n");

        // An added Host header, matched case-insensitively, replaces this one; the port is left
        // out when it is the default.
        if (!hasHeader("Host"))
        {
            head.append("Host: ").append(m_host);
            if (m_port != defaultPort())
            {
                head.append(':').append(m_port);
            }
            head.append("\r\n");
        }
        // An added Authorization header wins over the value set with setAuthorization.
        if (m_authorization != null && !hasHeader("Authorization"))
        {
            head.append("Authorization: ").append(m_authorization).append("\r\n");
        }
        for (NVPair header : m_headers)
        {
            // Added headers follow the built ones in order; a null value is sent as an empty
            // value.
            head.append(header.getName()).append(": ")
                .append(header.getValue() == null ? "" : header.getValue()).append("\r\n");
        }
        boolean chunked = false;
        if (m_body != null)
        {
            int length = m_body.contentLength();
            // A negative length means unknown, so the body is chunked. If the caller added
            // Transfer-Encoding, the body is written as is under that header.
            if (length < 0)
            {
                if (!hasHeader("Transfer-Encoding"))
                {
                    head.append("Transfer-Encoding: chunked\r\n");
                    chunked = true;
                }
            }
            else if (!hasHeader("Content-Length"))
            {
                head.append("Content-Length: ").append(length).append("\r\n");
            }
        }
        else if (m_method.equals("POST") || m_method.equals("PUT"))
        {
            // Without this the server could wait for a body that a POST or PUT never sends.
            head.append("Content-Length: 0\r\n");
        }
        // Header text is one byte per char; characters outside ISO-8859-1 become '?'.
        counter.write(head.toString().getBytes("ISO-8859-1"));
        // The empty line ends the header section; the body follows right after it.
        counter.write(CRLF);
        if (m_body != null && chunked)
        {
            ChunkedOutputStream chunkedOut = new ChunkedOutputStream(counter, m_chunkSize);
            m_body.writeBody(chunkedOut);
            chunkedOut.close();
        }
        else if (m_body != null)
        {
            m_body.writeBody(counter);
        }
        counter.flush();
        m_lastWriteSize = counter.m_count;
    }

    /**
     * @return "http://" or "https://"
     */
    public String getProtocol()
    {
        return m_secure ? "https://" : "http://";
    }

    /**
     * @return the body the body writer writes; null for a request without body
     */
    public byte[] getBody() throws IOException, ProductionException
    {
        if (m_body == null)
        {
            return null;
        }
        // Each call runs the body writer again, as writeRequest does too. An unknown (negative)
        // length starts the buffer at 32 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(m_body.contentLength(), 32));
        m_body.writeBody(out);
        return out.toByteArray();
    }

    /**
     * Adds a parameter that the non-blocking client sends in the query string (GET) or as a
     * form-encoded body (a request without body of its own).
     */
    public void addParameter(String name, String value)
    {
        m_parameters.add(new NVPair(name, value));
    }

    /**
     * @return the added parameters, in order
     */
    public List<NVPair> getAllParameters()
    {
        // The list itself, not a copy, so changes to it change the parameters sent.
        return m_parameters;
    }

    /**
     * @return true when the non-blocking client sends the body in chunks that the caller writes
     * after sending, through the future's request output stream
     */
    public boolean isChunkedEncoding()
    {
        return m_chunkedEncoding;
    }

    public void setChunkedEncoding(boolean chunked)
    {
        m_chunkedEncoding = chunked;
    }

    /**
     * @return the size of the chunks of a chunked body
     */
    public int getChunkSize()
    {
        return m_chunkSize;
    }

    public void setChunkSize(int chunkSize)
    {
        m_chunkSize = chunkSize;
    }

    /**
     * @return the most bytes of a chunked body held in memory before the writer waits; 0 for no
     * limit
     */
    public long getMaxMemoryFootprint()
    {
        return m_maxMemoryFootprint;
    }

    public void setMaxMemoryFootprint(long maxMemoryFootprint)
    {
        m_maxMemoryFootprint = maxMemoryFootprint;
    }

    private boolean hasHeader(String name)
    {
        for (NVPair header : m_headers)
        {
            if (header.getName().equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }

    private int defaultPort()
    {
        return m_secure ? 443 : 80;
    }

    /**
     * Counts the bytes written through it; close() does not close the connection.
     */
    private static class CountingOutputStream extends FilterOutputStream
    {
        /**
         * Counted only after the write to out returns, so bytes of a failed write are not counted.
         */
        private int m_count = 0;

        CountingOutputStream(OutputStream out)
        {
            super(out);
        }

        @Override
        public void write(int b) throws IOException
        {
            out.write(b);
            m_count++;
        }

        /**
         * Overridden so an array reaches out in one call instead of FilterOutputStream's
         * byte-by-byte loop; write(byte[]) lands here too.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
            m_count += len;
        }

        /**
         * Only flushes, so closing a wrapper that passes close on leaves the connection open for
         * the response.
         */
        @Override
        public void close() throws IOException
        {
            flush();
        }
    }
}
