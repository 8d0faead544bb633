/*
 * Sends a fixed byte array as the request body, held as given, and reports its length as the
 * content length.
 */
package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.service.invocation.client.http.RequestBodyWriter;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayBodyWriter implements RequestBodyWriter
{
   public ByteArrayBodyWriter(byte[] value)
   {
      m_value = value;
   }
   
   public int contentLength()
   {
      return m_value.length;
   }
   
   public void writeBody(OutputStream out) throws IOException
   {
      out.write(m_value);
   }
   
   /**
    * Returns the raw body bytes.
    */
   public byte[] getBytes()
   {
      // Returns the stored array, not a copy.
      return m_value;
   }
   
   private final byte[] m_value;
}
