/*
 * Compresses the body once at construction, so contentLength gives the compressed size and each
 * writeBody sends the same bytes.
 */
package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.service.invocation.client.http.RequestBodyWriter;
import com.ebay.kernel.util.GzipUtils;

import java.io.IOException;
import java.io.OutputStream;

public class GzipBodyWriter implements RequestBodyWriter
{
   public GzipBodyWriter(byte[] value) throws IOException
   {
      m_value = GzipUtils.compress(value);
   }
   
   public int contentLength()
   {
      return m_value.length;
   }
   
   public void writeBody(OutputStream out) throws IOException
   {
      out.write(m_value);
   }
   
   private final byte[] m_value;
}
