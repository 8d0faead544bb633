package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.service.invocation.ProxyConfig;
import com.ebay.kernel.service.invocation.transport.MaxActiveThreadExceededException;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Opens TCP (or SSL) connections to a server with a connect timeout and retries.
 */
public interface ISocketConnector
{
   public String getPoolName();

   public int getPoolSize();

   public int getMaxActiveThreads();

   /**
    * @return TCP connect timeout in milliseconds
    */
   public int getConnectTimeout();

   /**
    * Connects to host:port, directly or through the proxy, over SSL when isSecure is set.
    */
   public Socket getSocket(String host, int port, InetAddress localAddr, int localPort,
                           boolean isSecure, ProxyConfig proxyConfig)
      throws SocketConnectException, SocketConnectTimeoutException, MaxActiveThreadExceededException;

   public void shutdown();
}
