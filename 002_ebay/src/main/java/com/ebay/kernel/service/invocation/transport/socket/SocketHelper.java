package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.service.invocation.SocketConfig;
import com.ebay.kernel.util.RopeBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The helper class is a collection of static methods to help
 * create and configure Socket connections.
 */
public class SocketHelper
{
   /**
    * This method will set the SocketOptions on a Socket.
    * It will not complain on any exceptions.
    * @param socket a connected socket.
    * @param config socket configuration object
    */
   public static void setSocketOptions(Socket socket, SocketConfig config)
   {
      // A null socket or null config makes this a no-op. Each option is applied only when its
      // config value is non-null, so unset values keep the socket's defaults.
      if (config == null || socket == null) return;

      // An IOException from any setter stops the remaining options, while those already applied
      // stay in effect.
      try
      {
         if (config.getSoKeepAlive() != null)
         {
            socket.setKeepAlive(config.getSoKeepAlive());
         }
         if (config.getSoLinger() != null)
         {
            // A non-null linger value always turns SO_LINGER on; it is never switched off here.
            socket.setSoLinger(true, config.getSoLinger());
         }
         if (config.getSoRcvBuf() != null)
         {
            socket.setReceiveBufferSize(config.getSoRcvBuf());
         }
         if (config.getSoSndBuf() != null)
         {
            socket.setSendBufferSize(config.getSoSndBuf());
         }
         if (config.getSoTimeout() != null)
         {
            socket.setSoTimeout(config.getSoTimeout());
         }
         if (config.getTcpNoDelay() != null)
         {
            socket.setTcpNoDelay(config.getTcpNoDelay());
         }
      }
      catch (IOException ioExp)
      {
         //ignore setting options on non-socket connected
      }
   }

   /**
    * This method will connect to a host address with a
    * connection timeout.
    * @param host hostname
    * @param port port number
    * @param connTimeout connection timeout in milliseconds
    * @return socket the connected Socket object
    * @throws IOException  if an io error occurs
    */
   public static Socket connectWithTimeout(String host, int port, int connTimeout)
           throws IOException
   {
      // Delegates with a null local address and local port -1, so the local side is left to the
      // five-argument overload.
      return connectWithTimeout(host, port, null, -1, connTimeout);
   }

   /**
    * This method will connect to a host address with a
    * connection timeout.
    * @param host hostname
    * @param port port number
    * @param localAddress local address for client side of connection
    * @param localPort local source port for the client side of the connection
    * @param connTimeout connection timeout in milliseconds
    * @return socket the connected Socket object
    * @throws IOException if an io error occurs
    */
   public static Socket connectWithTimeout(String host, int port,
                                           InetAddress localAddress, int localPort,
                                           int connTimeout)
           throws IOException
   {
      return SocketConnectorWithoutConnectionThreadPool.connectWithTimeout(
              host, port, localAddress, localPort, connTimeout);
   }

   /**
    * This method will connect to a host address through an http web proxy.
    * @param host   the target host to connect to
    * @param port   the target port number
    * @param proxyHost proxy host
    * @param proxyPort proxy port number
    * @param connTimeout connection timeout in milliseconds
    * @param verbose Verbose logging?
    * @return socket the connected Socket object
    * @throws IOException
    */
   public static Socket getProxiedSocket(String host, int port,
                                         String proxyHost, int proxyPort,
                                         int connTimeout, boolean verbose) throws IOException
   {
      Socket socket = null;
      OutputStream out = null;
      InputStream in = null;

      try
      {
         // The TCP connection goes to the proxy; the target host and port appear only inside the
         // CONNECT request.
         socket = connectWithTimeout(proxyHost, proxyPort, connTimeout);

         // Write the CONNECT message
         RopeBuffer rb = new RopeBuffer();
         // Example: host h, port 443 through proxy p:8080 gives "CONNECT h:443 HTTP/1.0\r\nVia:
         // 1.0 p:8080\r\nHost: h:443\r\n\r\n". The blank line ends the request.
         rb.append("CONNECT ").append(host).append(":").append(port);
         rb.append(" HTTP/1.0\r\n").append("Via: 1.0 ").append(proxyHost);
         rb.append(":").append(proxyPort).append("\r\n").append("Host: ");
         rb.append(host).append(":").append(port).append("\r\n\r\n");

         String request = rb.toString();
         out = socket.getOutputStream();
         out.write(request.getBytes("UTF-8"));

         // read response headers
         in = socket.getInputStream();
         // Only the first line is checked. Reading the headers through the blank line leaves the
         // stream at the start of the tunnelled bytes. "HTTP/1.0 200 Connection established"
         // passes, and "HTTP/1.0 407 ..." throws.
         String statusLine = readResponseHeaders(in).split("\n", 2)[0].trim();
         String[] statusParts = statusLine.split("\\s+");
         // A reply that does not start with "HTTP" is not rejected here, and the socket is
         // returned.
         if (statusLine.startsWith("HTTP") &&
                 (statusParts.length < 2 || !statusParts[1].startsWith("2")))
         {
            throw new IOException("Proxy CONNECT request failed: " + statusLine);
         }

      }
      catch (IOException ioe)
      {
         // Close errors are swallowed so that the original IOException reaches the caller.
         if (out != null)
         {
            try
            {
               out.close();
            }
            catch (Exception e)
            {
               out = null;
            }
         }
         if (in != null)
         {
            try
            {
               in.close();
            }
            catch (Exception e)
            {
               in = null;
            }
         }
         throw ioe;
      }

      return socket;
   }

   /**
    * Read all the HTTP response headers.
    *
    * @param inp Input stream.
    * @return String containing the headers in lines delimited with '\n'.
    */
   private static String readResponseHeaders(InputStream inp) throws IOException
   {
      // Exactly seven bytes are read for the version check, enough for "HTTP/1." or "HTTP 20". The
      // first byte is the first non-whitespace byte.
      byte[] buf = new byte[7];
      int buf_pos = 0;
      StringBuilder hdrs = new StringBuilder(400);
      int c;

      // Read Version. Skip leading whitespace
      while (true)
      {
         c = inp.read();
         if (c == -1)
         {
            throw new IOException("Encountered premature EOF while reading Version");
         }
         else if (!Character.isWhitespace((char) c))
         {
            buf[0] = (byte) c;
            buf_pos = 1;
            break;
         }
      }

      // Read rest of Version(eg: HTTP/1.0, HTTP 200 Connected)
      while (buf_pos < buf.length)
      {
         // A single read may return fewer bytes than asked, so this loops until all seven have
         // arrived.
         int got = inp.read(buf, buf_pos, buf.length - buf_pos);
         if (got == -1)
         {
            throw new IOException("Encountered premature EOF while reading Version");
         }
         else
         {
            buf_pos += got;
         }
      }
      for (int idx = 0; idx < buf.length; idx++)
      {
         hdrs.append((char) buf[idx]);
      }

      // Read rest of Status line and the headers up to the empty line
      if (hdrs.toString().startsWith("HTTP/") ||
              hdrs.toString().startsWith("HTTP "))
      {
         readLines(inp, hdrs);
      }

      return hdrs.toString();
   }

   /**
    * Appends the rest of the status line and the headers to hdrs, up to the empty line. A CR is
    * held back and written only when a byte other than LF follows it, so each CRLF ends up as a
    * single '\n'. EOF before the empty line throws.
    */
   private static void readLines(InputStream inp, StringBuilder hdrs) throws IOException
   {
      boolean newLine = true;
      boolean got_cr = false;
      int b; 

      for (;;)
      {
         b = inp.read();
         switch (b)
         {

            // A '\n' directly after a line end, with or without CR, is the empty line and is not
            // appended.
            case '\n':
               if (newLine)
               {
                  // Empty line ends the headers
                  return;
               }
               hdrs.append('\n');
               newLine = true;
               got_cr = false;
               continue;

            case -1: throw new IOException("Encountered premature EOF while reading " +
                    "headers:\n" + hdrs);

               // We skip white-space from new-line

            case ' ':
            case '\t':
               // A leading space or tab overwrites the preceding '\n' with one space, which joins
               // the continuation to the previous line. Later whitespace on that line is kept
               // because newLine is now false.
               if (newLine)
               {
                  // For continuation lines, Replace CR/LF and white-space with
                  // one space. Downstream parsing is expected to trim().
                  // Replace previously appended \n
                  hdrs.setCharAt(hdrs.length() - 1, ' ');
                  newLine = false;
                  continue;
               }
               // Spaces inside a line are kept as they are.
               break;

            case '\r':
               got_cr = true;
               continue;

            default:
               break;

         } // end switch (b)

         // A CR that was not followed by LF is kept as part of the line.
         if (got_cr)
         {
            hdrs.append('\r');
            got_cr = false;
         }
         // Bytes are taken as single-byte characters.
         hdrs.append((char) (b & 0xFF));
         newLine = false;

      } // end for (;;)
   }
}
