/*
 * Chooses how to read an HTTP response body from its headers, and each reader returns the whole
 * body as one byte array. Chunked encoding wins first, with gzipped chunked bodies decoded into
 * bytes and then gunzipped. Gzip alone streams through a GZIPInputStream to end of input.
 * Otherwise a known content length bounds the read, and without one the body runs to end of
 * stream.
 */
package com.ebay.kernel.service.invocation.transport.http;

import com.ebay.kernel.service.invocation.client.exception.ProcessingException;
import com.ebay.kernel.service.invocation.client.http.ReaderSelector;
import com.ebay.kernel.service.invocation.client.http.Response;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Internal read selector
 */
public class BulkReadSelector implements ReaderSelector
{
   /**
    * The default reader selector
    */
   public static final ReaderSelector DEFAULT_SELECTOR = new BulkReadSelector();
   
    @Override
    public BodyReader choose(Response handler)
    {
        // Chunked encoding is checked before the length, so any content length is ignored here.
        if (handler.isChunked())
        {
            return (handler.isGzipped() ? CHUNKED_ZIPPED_READER
                    : CHUNKED_READER);
        }
        // Gzip without chunking reads to EOF and ignores the content length.
        if (handler.isGzipped())
        {
            return ZIPPED_READER;
        }

        int bodyLength = handler.getContentLength();
        // A length of 0 gives a reader that returns an empty array without reading.
        if (bodyLength >= 0)
        {
            return new KnownSizeReader(bodyLength);
        } else
        {
            // This handles the case where the server is using "close" as a
            // message delimiter.
            return TO_EOF_READER;
        }
    }

   /**
    * Collects the stream in 4096-byte blocks until read returns -1.
    */
   private static final ReaderSelector.BodyReader TO_EOF_READER =
       new ReaderSelector.BodyReader()
      {
         @Override
         public byte[] readBody(InputStream is) throws IOException
         {
             byte[] result = null;
             int len = 0;
             List<byte[]> bufs = new LinkedList<byte[]>();
             try
             {
                 while (true)
                 {
                     int rcvd = 0;
                     byte[] data = new byte[4096];
                     int count;
                     while (true)
                     {
                         // A read may return fewer bytes, so this loops until the block is full or
                         // EOF.
                         count = is.read(data, rcvd, data.length - rcvd);
                         if (count > 0)
                         {
                             rcvd += count;
                         }

                         if (count == -1 || rcvd >= data.length)
                         {
                             break;
                         }
                     }

                     len += rcvd;
                     // The last partial block is trimmed; 10000 bytes become blocks of 4096, 4096
                     // and 1808.
                     if (rcvd != data.length)
                     {
                         data = Util.resizeArray(data, rcvd);
                     }

                     bufs.add(data);
                     if (count == -1)
                     {
                         break;
                     }
                 }
             }
             finally
             {
                 // Concatenates the blocks in order into one array of exactly len bytes.
                 result = new byte[len];
                 int off = 0;
                 for (byte[] buf : bufs)
                 {
                     System.arraycopy(buf, 0, result, off, buf.length);
                     off += buf.length;
                 }
             }
             return result;
         }
      };

      /**
       * Reads hex size lines and chunk data, each chunk followed by CRLF, until a size of 0, then
       * skips trailer lines up to the empty line.
       */
      private static final ReaderSelector.BodyReader CHUNKED_READER = new ReaderSelector.BodyReader()
      {
         @Override
         public byte[] readBody(InputStream is) throws IOException
         {
             byte[] result = null;
             int len = 0;
             List<byte[]> bufs = new LinkedList<byte[]>();
             try
             {
                 int chunkSize = readChunkSize(is);
                 while (chunkSize > 0)
                 {
                     // Keeps the running total within int range before adding the chunk.
                     if (len > Integer.MAX_VALUE - chunkSize)
                     {
                        throw new IOException("Chunked body too large");
                     }
                     int remaining = chunkSize;
                     while (remaining > 0)
                     {
                        // Buffers are at most 4096 bytes; a chunk of size 2710 hex (10000) fills
                        // 4096, 4096 and 1808.
                        byte[] buf = new byte[Math.min(remaining, 4096)];
                        int off = 0;
                        while (off < buf.length)
                        {
                           int rcvd = is.read(buf, off, buf.length - off);
                           // End of stream inside chunk data is an error, unlike the EOF reader.
                           if (rcvd < 0)
                           {
                              throw new EOFException("Expected chunk data missing");
                           }
                           off += rcvd;
                        }
                        bufs.add(buf);
                        len += buf.length;
                        remaining -= buf.length;
                     }
                     
                     // Chunk data must be followed directly by CRLF.
                     int cr = is.read();
                     int lf = is.read();
                     if (!(cr == '\r' && lf == '\n')) {
                         throw new IOException("Expected but did not recieve empty line, received: "+cr+lf);
                     }
                     chunkSize = readChunkSize(is);
                 }
                 
                 // Trailer header lines are read and discarded until the empty line.
                 StringBuilder sb = readLine(is);
                 while (sb.length() > 0)
                 {
                     sb = readLine(is);
                 }   
             }
             finally
             {
                 result = new byte[len];
                 int off = 0;
                 for (byte[] buf : bufs)
                 {
                     System.arraycopy(buf, 0, result, off, buf.length);
                     off += buf.length;
                 }
             }
             return result;
         }
      };
      /**
       * Read number of hexadecimal characters from the given stream and 
       * calculate the chunksize.
       * Ignores any chunk extension details
       * @param inp
       * @throws IOException
       */
      static int readChunkSize(InputStream inp) throws IOException
      {
         // Example: "1a;ext" gives 1, then 1*16+10=26, and ';' stops the parse.
         int len = 0;
         final int RADIX = 16;
         StringBuilder sb = readLine(inp);
         for (int i = 0; i < sb.length(); i++)
         {
            char c = sb.charAt(i);
            int d = Character.digit(c, RADIX);
            if (d >= 0)
            {
               // Rejects a digit that would push the value past Integer.MAX_VALUE.
               if (len > (Integer.MAX_VALUE - d) / RADIX)
               {
                  throw new IOException("Chunk size too large");
               }
               len = len * RADIX + d;
            }
            else if (i == 0)
            {
               // The first character must be a hex digit, so an empty line fails here.
               throw new EOFException("Expected chunk size missing");
            }
            else
            {
               // Anything after the digits, such as an extension or a space, is ignored.
               break;
            }
         }
         return len;
      }
      
      /**
       * Read a single line and strip off the trailing CRLF.
       * @param inp
       * @throws IOException
       */
      static StringBuilder readLine(InputStream inp) throws IOException
      {
         // Each byte is cast straight to a char.
         StringBuilder buf = new StringBuilder(16);
         boolean got_cr = false;
         while (true)
         {
             int b = inp.read();
             switch(b)
             {
             // EOF anywhere, even mid-line, throws.
             case -1:
                throw new EOFException("Encountered premature EOF while " +
                                        "reading headers:\n");
             case '\r':
                // A CR is held back until the next byte shows whether it ends the line.
                got_cr = true;
                break;
             case '\n':
                // Only CRLF ends a line; a bare LF is kept as text.
                if (got_cr)
                {
                   got_cr = false;
                   return buf;
                }
                else
                {
                   buf.append((char)b);
                }
                break;
             default:
                // Normal character
                if (got_cr)
                {
                    // A CR not followed by LF is put back into the text.
                    buf.append('\r');
                    got_cr = false;
                }
                buf.append((char)b);
             }
         }        
      }
      
      private static final ReaderSelector.BodyReader CHUNKED_ZIPPED_READER = new ReaderSelector.BodyReader()
      {
         @Override
         public byte[] readBody(InputStream is) throws IOException,
               ProcessingException
         {
            // The whole decoded chunked body is buffered before decompression.
            byte[] b = CHUNKED_READER.readBody(is);
            is = new ByteArrayInputStream(b);
            return TO_EOF_READER.readBody(new GZIPInputStream(is));
         }
      };

      private static final ReaderSelector.BodyReader ZIPPED_READER = new ReaderSelector.BodyReader()
      {
         @Override
         public byte[] readBody(InputStream is) throws IOException,
               ProcessingException
         {
            // The gzip stream is read to its end through the EOF reader.
            return TO_EOF_READER.readBody(new GZIPInputStream(is));
         }
      };
      
      /**
       * Reads at most m_size bytes, starting with a buffer of up to 4096 that doubles, capped at
       * m_size; 10000 grows 4096, 8192, 10000.
       */
      private static class KnownSizeReader implements ReaderSelector.BodyReader
      {
         private final int m_size;

         KnownSizeReader(int size)
         {
            m_size = size;
         }

         @Override
         public byte[] readBody(InputStream is) throws IOException
         {
            int rcvd = 0;
            byte[] data = new byte[Math.min(m_size, 4096)];
            try
            {
                while (rcvd < m_size)
                {
                    if (rcvd >= data.length)
                    {
                        data = Arrays.copyOf(data,
                            (int)Math.min((long)m_size, 2L * data.length));
                    }
                    int count = is.read(data, rcvd, data.length - rcvd);
                    // Early EOF returns what arrived, without an error.
                    if (count == -1)
                    {
                        break;
                    }
                    if (count > 0)
                    {
                        rcvd += count;
                    }
                }
            }
            finally
            {
                // Trims the buffer to the bytes actually received.
                data = Util.resizeArray(data, rcvd);
            }

            return data;
         }
      };

      /**
       * Singleton
       */
      private BulkReadSelector()
      {
      }
}
