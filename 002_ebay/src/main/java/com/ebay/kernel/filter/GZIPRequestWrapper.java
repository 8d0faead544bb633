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
     * Creates the input stream to wrap; the buffered reader is made on first use.
     * 
     * @param request
     * @throws IOException
     */
    public GZIPRequestWrapper(HttpServletRequest request) throws IOException {
        // Both accessors share one decoded stream, so reading through getReader also consumes
        // getInputStream. A caller should use only one.
        super(request);
        is = new GZIPRequestInputStream(request);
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
        if (reader == null) {
            // The reader decodes with the request's character encoding, or the platform default
            // charset when none is declared.
            String enc = getCharacterEncoding();
            reader = new BufferedReader(enc == null ? new InputStreamReader(this.is) : new InputStreamReader(this.is, enc));
        }
        return reader;
    }
    
}
