package com.ebay.kernel.service.invocation.client.http;

import com.ebay.kernel.service.invocation.client.exception.ProcessingException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Chooses, from the headers of a response, how its body is read.
 */
public interface ReaderSelector
{
    /**
     * @param response a response whose headers have been read
     */
    public BodyReader choose(Response response);

    /**
     * Reads a response body from the connection.
     */
    public interface BodyReader
    {
        /**
         * @return the body bytes; may be null when the reader keeps the content elsewhere
         */
        public byte[] readBody(InputStream is) throws IOException, ProcessingException;
    }
}
