package com.ebay.kernel.service.invocation.transport.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the status line and headers of an HTTP response from a stream, leaving the stream at
 * the start of the body, and answers questions about them. Interim 1xx responses are skipped.
 */
public class HttpResponseHandler
{
   private final String m_method;
   private final InputStream m_input;

   private String m_version;
   private int m_statusCode = -1;
   private String m_reason;

   /** All header lines in arrival order. */
   private final List<NVPair> m_headers = new ArrayList<NVPair>();
   /** Header values by lower-cased name, in arrival order of the names. */
   private final Map<String, List<String>> m_headerValues = new LinkedHashMap<String, List<String>>();
   /** The header names as first received, by lower-cased name. */
   private final Map<String, String> m_headerNames = new LinkedHashMap<String, String>();

   /**
    * @param method the request method; a HEAD response has no body
    * @param input the connection's input stream, positioned at the response
    */
   public HttpResponseHandler(String method, InputStream input)
   {
      m_method = method;
      m_input = input;
   }

   /**
    * Reads the status line and the headers.
    *
    * @param strict true to fail on a header line without ':'; false to skip such lines
    * @throws IOException if the stream ends early or the status line is not HTTP
    */
   public void readHeaders(boolean strict) throws IOException
   {
      // Repeats until the status is not 1xx, e.g. a 100 Continue followed by a 200.
      do
      {
         // Cleared each round, so headers of a skipped 1xx response do not mix with the final
         // ones.
         m_headers.clear();
         m_headerValues.clear();
         m_headerNames.clear();
         readStatusLine();
         String line;
         String last = null;
         List<String> lines = new ArrayList<String>();
         while ((line = readLine()).length() > 0)
         {
            // A line starting with a space or tab continues the previous header. If there is no
            // previous header, it is taken as a header line of its own.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null)
            {
               // folded continuation of the previous header
               last = last + " " + line.trim();
               lines.set(lines.size() - 1, last);
               continue;
            }
            last = line;
            lines.add(line);
         }
         for (String header : lines)
         {
            int idx = header.indexOf(':');
            // idx 0 means an empty name, handled like a missing colon.
            if (idx <= 0)
            {
               if (strict)
               {
                  throw new IOException("Malformed response header: " + header);
               }
               continue;
            }
            // Split at the first colon only: "X-A: b:c" gives the value "b:c".
            addHeader(header.substring(0, idx).trim(), header.substring(idx + 1).trim());
         }
      }
      while (m_statusCode >= 100 && m_statusCode < 200);
   }

   private void addHeader(String name, String value)
   {
      String key = name.toLowerCase();
      m_headers.add(new NVPair(name, value));
      List<String> values = m_headerValues.get(key);
      if (values == null)
      {
         values = new ArrayList<String>(1);
         m_headerValues.put(key, values);
         m_headerNames.put(key, name);
      }
      values.add(value);
   }

   private void readStatusLine() throws IOException
   {
      String line;
      do
      {
         // Blank lines before the status line are skipped.
         line = readLine();
      }
      while (line.length() == 0);

      if (!line.startsWith("HTTP/"))
      {
         throw new IOException("Invalid HTTP status line: " + line);
      }
      int sp1 = line.indexOf(' ');
      if (sp1 < 0)
      {
         throw new IOException("Invalid HTTP status line: " + line);
      }
      // "HTTP/1.1 200 OK" gives version "1.1", code "200", reason "OK".
      m_version = line.substring(5, sp1);
      int sp2 = line.indexOf(' ', sp1 + 1);
      // A status line without a reason is accepted, and the reason is then "".
      String code = sp2 < 0 ? line.substring(sp1 + 1) : line.substring(sp1 + 1, sp2);
      try
      {
         m_statusCode = Integer.parseInt(code.trim());
      }
      catch (NumberFormatException e)
      {
         throw new IOException("Invalid HTTP status code in: " + line);
      }
      m_reason = sp2 < 0 ? "" : line.substring(sp2 + 1).trim();
   }

   private String readLine() throws IOException
   {
      StringBuilder sb = new StringBuilder(64);
      int b;
      while ((b = m_input.read()) != '\n')
      {
         if (b == -1)
         {
            throw new EOFException("Encountered premature EOF while reading response headers");
         }
         // Each byte becomes one char (ISO-8859-1); no charset decoding.
         sb.append((char) (b & 0xFF));
      }
      int len = sb.length();
      // Lines may end in LF alone; a trailing CR is dropped.
      if (len > 0 && sb.charAt(len - 1) == '\r')
      {
         sb.setLength(len - 1);
      }
      return sb.toString();
   }

   /**
    * @return the HTTP version of the response, e.g. "1.1"
    */
   public String getVersion()
   {
      return m_version;
   }

   public int getStatusCode()
   {
      return m_statusCode;
   }

   public String getReason()
   {
      return m_reason;
   }

   /**
    * @return the first value of the header (name compared ignoring case); null when absent
    */
   public String getHeader(String name)
   {
      List<String> values = m_headerValues.get(name.toLowerCase());
      // A list is only created when a value is added, so it is never empty.
      return values == null ? null : values.get(0);
   }

   /**
    * @return every header as an {@link NVPair}, in arrival order
    */
   public Enumeration getHeaders()
   {
      return Collections.enumeration(m_headers);
   }

   /**
    * @return the names of the headers, each once, as first received
    */
   public Iterator<String> getHeaderNames()
   {
      // A read-only view; remove through the iterator throws.
      return Collections.unmodifiableCollection(m_headerNames.values()).iterator();
   }

   /**
    * @return the values of the Set-Cookie headers
    */
   public Iterator getCookies()
   {
      List<String> values = m_headerValues.get("set-cookie");
      List<String> cookies = values == null ? Collections.<String>emptyList() : values;
      return Collections.unmodifiableList(cookies).iterator();
   }

   /**
    * @return the body length: 0 when the response has no body (HEAD, 1xx, 204, 304), the
    * Content-Length when given, else -1 (chunked, or delimited by the connection's close)
    */
   public int getContentLength()
   {
      if (!hasBody())
      {
         return 0;
      }
      // Chunked wins over any Content-Length.
      if (isChunked())
      {
         return -1;
      }
      String length = getHeader("content-length");
      if (length == null)
      {
         return -1;
      }
      try
      {
         return Integer.parseInt(length.trim());
      }
      catch (NumberFormatException e)
      {
         // An unparsable length is handled like a missing one.
         return -1;
      }
   }

   /**
    * @return true when the body is sent in the chunked transfer coding
    */
   public boolean isChunked()
   {
      if (!hasBody())
      {
         return false;
      }
      String te = getHeader("transfer-encoding");
      // Matches "chunked" anywhere in the value, e.g. "gzip, chunked".
      return te != null && te.toLowerCase().indexOf("chunked") >= 0;
   }

   private boolean hasBody()
   {
      // HEAD, 204, 304 and 1xx responses have no body, whatever their headers say.
      return !("HEAD".equalsIgnoreCase(m_method) || m_statusCode == 204 || m_statusCode == 304
               || (m_statusCode >= 100 && m_statusCode < 200));
   }

   /**
    * @return true when the body is gzip encoded
    */
   public boolean isGzipped()
   {
      String ce = getHeader("content-encoding");
      // Both the standard and the "x-" name are accepted, ignoring case and surrounding spaces.
      return ce != null && (ce.trim().equalsIgnoreCase("gzip") || ce.trim().equalsIgnoreCase("x-gzip"));
   }
}
