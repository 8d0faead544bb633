package com.ebay.kernel.service.invocation.client.http;

import com.ebay.kernel.service.invocation.client.exception.ProductionException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Produces the body of a request.
 */
public interface RequestBodyWriter
{
    /**
     * @return the body length in bytes; -1 when unknown, then the body is sent chunked
     */
    public int contentLength();

    /**
     * Writes the body to the connection.
     */
    public void writeBody(OutputStream out) throws ProductionException, IOException;
}
