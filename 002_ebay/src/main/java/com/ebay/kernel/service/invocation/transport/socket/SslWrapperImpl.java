/*
 * Builds SSL client sockets for a host and port. It first opens a plain TCP connection, either
 * straight to the host or through an HTTP CONNECT tunnel from SocketHelper when a proxy host is
 * set, and applies the configured socket options. It then layers the SslConfig socket factory over
 * that connection with autoClose true, runs the handshake and checks the host name against the
 * peer certificate's CN. The constructor calls initSsl once, and createSocket and getSSLContext
 * rely on that. When a handshake fails for lack of a shared cipher suite, the enabled suites are
 * logged before the exception is rethrown.
 */
package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.service.invocation.ProxyConfig;
import com.ebay.kernel.service.invocation.SocketConfig;
import com.ebay.kernel.service.invocation.SslConfig;
import com.ebay.kernel.util.RopeBuffer;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

/**
 * SslWrapper implementation that creates SSL sockets from the
 * socket factory of the configured SslConfig, directly or
 * through an http proxy.
 */
public class SslWrapperImpl implements SslWrapper
{
   /**
    * Created lazily by getLogger and shared by every instance.
    */
   private static Logger s_logger = null;

   private SocketConfig m_socketConfig;
   private SslConfig    m_sslConfig;
   private boolean      m_verbose = false;

   /**
    * Matches the single SocketConfig argument type that SslProviderFactory uses to build this
    * class by reflection; initSsl runs only when an SslConfig is present, and its exceptions reach
    * the caller.
    */
   SslWrapperImpl( SocketConfig socketConfig ) throws GeneralSecurityException, IOException
   {
      m_socketConfig = socketConfig;
      m_sslConfig = socketConfig.getSslConfig();
      if (m_sslConfig != null)
      {
         m_sslConfig.initSsl();
      }
   }

   /**
    * Only passed on as the verbose argument of SocketHelper.getProxiedSocket.
    */
   public void setVerbose(boolean set)
   {
      m_verbose = set;
   }

   /**
    * Create a SSL enhanced socket connection. 
    * @param host
    * @param port
    * @param proxyConfig proxy configuration
    * @param connTimeout connection timeout in milliseconds
    * @return SSLSocket the secured socket object
    * @throws IOException if there was a problem creating the SSL socket.
    *
    */
   public Socket createSocket(String host, 
                              int port, 
                              ProxyConfig proxyConfig,
                              int connTimeout) throws IOException
   {
      // Declared outside the try so the SSLException handler can read its enabled cipher suites;
      // it stays null if the failure comes before the SSL socket is built.
      SSLSocket sslSocket = null;
      
      // Proxy configured?
      try 
      {     
         // A proxy counts as configured only when it has a host; a port with no host falls through
         // to the direct branch.
         if (proxyConfig != null && proxyConfig.getProxyHost() != null)
         {
            if (getLogger().isLogEnabled(LogLevel.FINE))
            {
               getLogger().log(LogLevel.FINE,
                               "Sun JSSE provider " + host + ":" + port);
            }

            // Get the http proxy port. Default to 80, if not specified
            int proxyPort = 80;
            // The port is held as a string, so "8080" parses to 8080; a non-numeric value throws
            // NumberFormatException, which is not an SSLException and skips the cipher logging.
            if (proxyConfig.getProxyPort() != null)
            {
               proxyPort = Integer.parseInt( proxyConfig.getProxyPort() );
            }
            
            // The returned socket is already tunnelled, because the proxy answered the CONNECT
            // request with a 2xx status, so bytes written from here on reach host:port.
            Socket socket = SocketHelper.getProxiedSocket(host, 
                                                          port, 
                                                          proxyConfig.getProxyHost(), 
                                                          proxyPort,
                                                          connTimeout,
                                                          m_verbose);
            // On this branch, options are applied only to the plain tunnel socket; the SSL socket
            // layered over it is not configured again.
            SocketHelper.setSocketOptions(socket, m_socketConfig);
      
            // Now let's negotiate SSL over the proxied (plain) socket.
            sslSocket = (SSLSocket)m_sslConfig.getSocketFactory().
               createSocket(socket, host, port, true);
          
            // The handshake runs explicitly here so that the peer certificates are available to
            // verifyHostname before the socket is returned.
            sslSocket.startHandshake();
            verifyHostname( host, sslSocket );

            return sslSocket;
         } 
         else 
         {
            // Layer SSL over a directly connected plain socket.
            Socket socket = SocketHelper.connectWithTimeout(host, 
                                                            port,
                                                            connTimeout);
            // Options are set on the plain socket before wrapping and again on the SSL layer after
            // it.
            SocketHelper.setSocketOptions(socket, m_socketConfig);
             
            sslSocket = (SSLSocket)m_sslConfig.getSocketFactory().
               createSocket(socket, host, port, true);
                     
            SocketHelper.setSocketOptions(sslSocket, m_socketConfig);

            sslSocket.startHandshake();
            verifyHostname( host, sslSocket );
         }

         return sslSocket;
      }
      catch( SSLException sslexception )
      {
         // Only the no-common-cipher case adds logging; every SSLException is rethrown unchanged.
         if(isNoCipherSuitesException(sslexception))
         {
            RopeBuffer rbuf = new RopeBuffer("Enabled CipherSuites :");

            if(sslSocket != null)
            {
               String[] enabledCiphers = sslSocket.getEnabledCipherSuites();
               for(int i = 0; i < enabledCiphers.length; i++)
               {
                  rbuf.append(enabledCiphers[i]).append(",");
               }
            }

            getLogger().log(LogLevel.ERROR,rbuf.toString());
         }
         throw sslexception;
      }
   }

   /**
    * Returns null when the SocketConfig carried no SslConfig.
    */
   public SSLContext getSSLContext()
   {
      return ((m_sslConfig == null) ? null : m_sslConfig.getSSLContext());
   }

   /**
    * Checks that hostname in URL equals the CN field of the server returned certificate.
    * A mismatch is only logged unless the config asks to log it as an error.
    */
    private void verifyHostname( String host, SSLSocket socket ) throws SSLPeerUnverifiedException, IOException
    {
        // Verification is opt-in: when it is off, nothing is checked, logged or recorded.
        if( !m_sslConfig.getVerifyHostname() )
        {
            return;
        }

        if( getLogger().isLogEnabled(LogLevel.INFO) )
        {
            getLogger().log( LogLevel.INFO, "Checking hostname="+host+" against returned certificate" );
        }

        Certificate[] certs = socket.getSession().getPeerCertificates();
        // The first entry is the peer's own certificate; the entries after it form its chain.
        X509Certificate cert = (X509Certificate) certs[0];

        if( getLogger().isLogEnabled(LogLevel.INFO) )
        {
            getLogger().log( LogLevel.INFO, "SubjectDN="+cert.getSubjectDN() );
        }

        String cn = null;
        boolean match = false;

        try
        {
            // X500Principal.getName() returns string in RFC 2253 format. This does all the
            // the DN parsing properly, eg: "oid.1.2.3=a\+b\=c\,d,..."
            X500Principal princ = cert.getSubjectX500Principal();
            StringTokenizer st = new StringTokenizer( princ.getName(), "," );
            cn = st.nextToken();
            // Case-insensitive prefix test; with no CN attribute, nextToken throws
            // NoSuchElementException, which is caught below and leaves match false.
            while( !cn.regionMatches( true, 0, "CN=", 0, 3 ) )
            {
                cn = st.nextToken();
            }
            cn = cn.substring( 3 );

            if( getLogger().isLogEnabled(LogLevel.INFO) )
            {
                getLogger().log( LogLevel.INFO, "Got server cert CN="+cn );
            }
            match = cn.equalsIgnoreCase( host );
        }
        catch( Throwable t )
        {
	        getLogger().log( LogLevel.WARN, "Problems accessing X500Name", t );
	    }

        // Each mismatch records a CAL event; getLogAsError then chooses between throwing
        // SSLPeerUnverifiedException and logging a warning.
        if( !match )
        {
            String msg = "SSL: Verify of hostname="+host+" failed. Server returned certificate with CN="+cn+"\n" +
                         "THIS IS A WARNING ONLY, WILL NOT CAUSE CODE FAILURE";
            CalEvent ce = CalEventFactory.create( "SSL", "VERIFY_HOSTNAME_FAILURE_"+host+"_"+cn, "0", msg );
            ce.completed();
            if( m_sslConfig.getLogAsError() )
            {
                throw new SSLPeerUnverifiedException( msg );
            }
            else
            {
                getLogger().log( LogLevel.WARN, msg );
            }
        }
    }

   /**
    * Searches the concatenated stack trace frames of the exception, not its message, for the
    * phrase.
    */
   private boolean isNoCipherSuitesException(SSLException exception)
   {
      StringBuilder sb = new StringBuilder();

      for(StackTraceElement st_element : exception.getStackTrace())
      {
        sb.append(st_element.toString());
      }

      return sb.indexOf("no cipher suites in common") >= 0;
   }

    /**
     * Creates the logger on first use.
     */
    private static Logger getLogger()
    {
        if( s_logger == null )
        {
            s_logger = Logger.getInstance( SslWrapperImpl.class );
        }
        return s_logger;
    }

}
