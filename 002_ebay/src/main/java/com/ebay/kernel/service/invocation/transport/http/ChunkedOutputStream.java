package com.ebay.kernel.service.invocation.transport.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes what it is given in the HTTP chunked transfer coding: the data is buffered and sent as
 * one chunk each time the buffer is full or flushed. close() sends the rest and the last (empty)
 * chunk, and leaves the underlying stream open.
 */
public class ChunkedOutputStream extends FilterOutputStream
{
   private static final byte[] CRLF = { '\r', '\n' };
   private static final byte[] LAST_CHUNK = { '0', '\r', '\n', '\r', '\n' };

   private final byte[] m_buffer;
   private int m_count = 0;
   private boolean m_closed = false;

   /**
    * @param bufferSize the largest chunk sent
    */
   public ChunkedOutputStream(OutputStream out, int bufferSize)
   {
      super(out);
      if (bufferSize < 1)
      {
         throw new IllegalArgumentException("Chunk buffer size must be at least 1: " + bufferSize);
      }
      m_buffer = new byte[bufferSize];
   }

   @Override
   public void write(int b) throws IOException
   {
      ensureOpen();
      // A full buffer is sent only when more data comes, so the last chunk waits for flush or
      // close.
      if (m_count == m_buffer.length)
      {
         writeChunk();
      }
      m_buffer[m_count++] = (byte) b;
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException
   {
      ensureOpen();
      while (len > 0)
      {
         if (m_count == m_buffer.length)
         {
            writeChunk();
         }
         int n = Math.min(len, m_buffer.length - m_count);
         System.arraycopy(b, off, m_buffer, m_count, n);
         m_count += n;
         off += n;
         len -= n;
      }
   }

   @Override
   public void flush() throws IOException
   {
      ensureOpen();
      writeChunk();
      out.flush();
   }

   @Override
   public void close() throws IOException
   {
      if (m_closed)
      {
         return;
      }
      writeChunk();
      // Ends the body; no trailers are sent.
      out.write(LAST_CHUNK);
      out.flush();
      // Set only after the writes, so a close that threw can be called again.
      m_closed = true;
   }

   private void writeChunk() throws IOException
   {
      // A chunk of size 0 would end the body, so an empty buffer sends nothing.
      if (m_count == 0)
      {
         return;
      }
      // The size is written in hex: 4096 bytes go out as "1000".
      out.write(Integer.toHexString(m_count).getBytes("US-ASCII"));
      out.write(CRLF);
      out.write(m_buffer, 0, m_count);
      out.write(CRLF);
      m_count = 0;
   }

   private void ensureOpen() throws IOException
   {
      if (m_closed)
      {
         throw new IOException("Chunked stream is closed");
      }
   }
}
