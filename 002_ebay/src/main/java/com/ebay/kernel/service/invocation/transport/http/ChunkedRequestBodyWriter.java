/*
 * Wraps another body writer so that its output passes through a ChunkedOutputStream with the given
 * buffer size.
 */
package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.service.invocation.client.exception.ProductionException;
import com.ebay.kernel.service.invocation.client.http.RequestBodyWriter;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkedRequestBodyWriter implements RequestBodyWriter
{
   private final RequestBodyWriter m_clientWriter;
   private final int m_bufferSize;

   public ChunkedRequestBodyWriter(RequestBodyWriter clientWriter, int bufferSize)
   {
      m_clientWriter = clientWriter;
      m_bufferSize = bufferSize;
   }

   public int contentLength()
   {
      // Returns -1 instead of a length, because the size is known only after the wrapped writer
      // runs.
      return -1;
   }

   public void writeBody(OutputStream out) throws ProductionException, IOException
   {
      OutputStream chunkedOut = new ChunkedOutputStream(out, m_bufferSize);
      // The wrapped writer sees only the chunking stream.
      m_clientWriter.writeBody(chunkedOut);
   }
}
