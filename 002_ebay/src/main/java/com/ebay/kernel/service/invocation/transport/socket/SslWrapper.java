package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.service.invocation.ProxyConfig;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * An SSL provider: opens handshaken SSL sockets, directly or through an HTTP proxy tunnel.
 * Implementations have a constructor taking the SocketConfig whose SslConfig they use.
 */
public interface SslWrapper
{
   public void setVerbose(boolean set);

   /**
    * @param proxyConfig the proxy to tunnel through; null or without host for a direct connection
    * @param connTimeout TCP connect timeout in milliseconds
    */
   public Socket createSocket(String host, int port, ProxyConfig proxyConfig, int connTimeout)
      throws IOException;

   public SSLContext getSSLContext();
}
