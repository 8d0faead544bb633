package com.ebay.kernel.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Gzip implementation of HttpServletRequestWrapper.
 * This allows for a compressed gzip request to be read
 * using the underlying getInputStream/getReader.
 *
 */
public class GZIPRequestWrapper extends HttpServletRequestWrapper {
    
    /* Underlying wrapped servlet stream */
    private ServletInputStream is;
    /* Underlying wrapped reader*/
    private BufferedReader reader;
    
    /**
     * Constructor.
     * Creates the input stream and buffered reader to wrap.
     * 
     * @param request
     * @throws IOException
     */
    public GZIPRequestWrapper(HttpServletRequest request) throws IOException {
        // Both accessors share one decoded stream, so reading through getReader also consumes
        // getInputStream. A caller should use only one.
        super(request);
        is = new GZIPRequestInputStream(request);
        // The reader decodes with the platform default charset, not the request's character
        // encoding.
        reader = new BufferedReader(new InputStreamReader(this.is));
    }

    /**
     * @return the servlet input stream that wraps the request stream
     */
    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Returns the same stream instance on every call.
        return is;
    }

    /**
     * @return the buffered reader that wraps the getInputStream() call
     */
    @Override
    public BufferedReader getReader() throws IOException {
        return reader;
    }
    
}
