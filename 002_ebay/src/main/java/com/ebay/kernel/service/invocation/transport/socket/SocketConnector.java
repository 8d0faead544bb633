package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.ConnectionConfig;
import com.ebay.kernel.service.invocation.ProxyConfig;
import com.ebay.kernel.service.invocation.SocketConfig;
import com.ebay.kernel.service.invocation.SslConfig;
import com.ebay.kernel.service.invocation.transport.ConnectionThread;
import com.ebay.kernel.service.invocation.transport.ConnectionThreadPool;
import com.ebay.kernel.service.invocation.transport.MaxActiveThreadExceededException;
import com.ebay.kernel.service.invocation.transport.MessageId;
import com.ebay.kernel.socketintercept.SocketInterceptor;
import com.ebay.kernel.socketintercept.SocketThreadContext;
import com.ebay.kernel.util.ThreadSLABlackListMgr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Class to get connections to server.
 */
public class SocketConnector implements ISocketConnector {

	/** Connection thread pool used to execute connection threads */
	private ConnectionThreadPool m_connectionThreadPool;

	/** ConnectionConfig object */
	private ConnectionConfig m_connectConfig;

	/** SocketConfig object */
	private SocketConfig m_socketConfig = null;
	
	/** SslWrapper object */
	private SslWrapper m_sslWrapper = null;
	
	/**
	 * Constructor
	 * 
	 * @param connectConfig  ConnectionConfig reference
	 * @param socketConfig   SocketConfig reference
	 */
	public SocketConnector(ConnectionConfig connectConfig, 
			               SocketConfig socketConfig) {
		
		m_socketConfig = socketConfig;
		// The SSL wrapper is built only when an SslConfig is present; otherwise secure requests
		// fail later in Runner.run with SslConfigException.
		if (socketConfig != null && socketConfig.getSslConfig() != null) {
			m_sslWrapper = getSslProvider(socketConfig);
			m_sslWrapper.setVerbose(socketConfig.getSslConfig().isVerbose());
		}
		
		m_connectConfig = connectConfig;
        // The listener is registered before the pool is chosen, so a later switch of the
        // shared-pool setting replaces m_connectionThreadPool at run time.
        m_connectConfig.addPropertyChangeListener(ConnectionConfig.USE_SHARED_THREAD_POOL,
     		                                      new ConnectPoolTypeChangeListener());
		if ( connectConfig.isUseDefaultThreadPool() ) {
			m_connectionThreadPool = ConnectionThreadPool.getDefaultPool();
		} else {
			m_connectionThreadPool = new ConnectionThreadPool(connectConfig);
		}

	}
	
	/**
	 * Get connection thread pool name
	 *
	 * @return connection thread pool name
	 */	
	public String getPoolName() {
		return m_connectionThreadPool.getPoolName();
	}	
	
	/**
	 * Gets size of the connection thread pool
	 *
	 * @return size of the connection thread pool
	 */
	public int getPoolSize() {
		return m_connectionThreadPool.getPoolSize();
	}
	
	/**
	 * Gets number of the maximum active connection threads
	 *
	 * @return number of the maximum active connection threads
	 */
	public int getMaxActiveThreads() {
		return m_connectionThreadPool.getMaxActiveThreads();
	}
	
	/**
	 * Gets TCP layer connection timeout value in millisecond
	 * 
	 * @return TCP layer connection timeout value in millisecond
	 */
	public int getConnectTimeout() {
		return m_connectConfig.getConnectTimeout();
	}
	
	/**
	 * Gets TCP layer socket connection.
	 * 
	 * @param  host         Server hostname or IP address
	 * @param  port         Server port number
	 * @param  isSecure     Whether we establish secure TCP connection
	 * @return Socket reference
	 * @throws SocketConnectException         Error occurred when connecting to server 
	 * @throws SocketConnectTimeoutException  Connect operation timed out
	 * @throws MaxActiveThreadExceededException  Maximum active connection threads exceeded
	 */
	public Socket getSocket(
			String host,
			int port,
			InetAddress localAddr,
			int localPort,
			boolean isSecure,
			ProxyConfig proxyConfig)
		throws SocketConnectException, SocketConnectTimeoutException, MaxActiveThreadExceededException {
		
		Runner runner = null;
		// With getNumRetry() = 2 the loop makes up to three attempts: the first plus two retries.
		int connRetry = m_connectConfig.getNumRetry();
		do {		    
		    runner = connect(host, port, localAddr, localPort, 
		    				 isSecure, proxyConfig, m_connectConfig.getConnectTimeout());
		    connRetry--;
		} while (runner.m_ioException != null && connRetry >= 0);		
		// All connection retries have failed.
		if (runner.m_ioException != null || runner.m_socket == null) {
			Message msg = new Message(MessageId.CONN_FAILURE, Args.with(host, port, m_connectConfig.getNumRetry()));
			throw new SocketConnectException(msg, runner.m_ioException);
		}
		return runner.m_socket;
	}

	/**
	 * Shutdown socket connector
	 *
	 */
	public void shutdown() {
		// The shared default pool is left running because other connectors may still use it; only
		// a private pool is shut down.
		if ( !m_connectConfig.isUseDefaultThreadPool() ) {
			m_connectionThreadPool.shutdown();
		}
	}

	/**
	 * Shutdown socket connector when be GCed.
	 *
	 */
	@Override
	protected void finalize() {
		shutdown();
	}

	/**
	 * Runs one connection attempt on a pool thread, or inline when a socket
	 * interceptor is active, and waits up to the connect timeout for the result.
	 */
	private Runner connect(
			String host,
			int port,
			InetAddress localAddr,
			int localPort,
			boolean isSecure,
			ProxyConfig proxyConfig,
			int connTimeout
			)
		throws SocketConnectTimeoutException, MaxActiveThreadExceededException {
		
    	// This will throw the exception if the thread is allocated for 
    	// network connection.
    	ThreadSLABlackListMgr.getInstance().checkThreadSLA(Thread.currentThread(), 
    		    "Socket_Connection");		

		Runner runner = new Runner(host, port, localAddr, localPort, isSecure, proxyConfig, connTimeout);
		ConnectionThread thread = null;
		
		boolean useInterceptor = false;
		// An active interceptor context belongs to the calling thread, so the connect must run
		// inline on that thread rather than on a pool thread.
		if(m_connectConfig.isAllowSocketInterceptor()) {
		    SocketThreadContext activeContext = SocketInterceptor.getActiveThreadContext();
		    if (activeContext != null) {
		        useInterceptor = true;
		    }
		}
		if(! useInterceptor) {
		    // This may throw MaxActiveThreadExceededException before the runner is handed over.
		    thread = m_connectionThreadPool.getThread();
		}
		// The lock is taken before setRunner so the worker cannot call notify on the runner before
		// this thread is waiting.
		synchronized (runner) {
		    if(! useInterceptor) {
		        thread.setRunner(runner);
		        for (int i = 0; i < 2; i++) {
		            try {
		                // The timeout is split into two waits so a wakeup without a result still
		                // leaves a second wait; with 3000 ms each wait is 1500 ms. A timeout of 0
		                // or 1 gives wait(0), which waits with no time limit.
		                runner.wait(connTimeout / 2);
		            }
		            catch (InterruptedException e) {
		                // Okay
		            }
		            if (runner.m_socket != null || runner.m_ioException != null) {
		                break;
		            }
		        }
		    } else {
	            runner.run();
		    }
			if (runner.m_ioException == null && runner.m_socket == null) {
				Message msg = new Message(MessageId.CONN_TIMEOUT, Args.with(host, port, connTimeout));
				// The worker may still finish connecting later; the flag tells run() to close that
				// late socket instead of leaking it.
				runner.m_closeSocket = true;
				// This closes a socket that was set after the last check but before this point.
				runner.closeSocket();
				throw new SocketConnectTimeoutException(msg, null);
			}
		}
		return runner;
	}
	
	/**
	 * Runner class runs logic to open a connection to a server.
	 * We have encapsulated this as an inner class so that it is able to 
	 * pass information back to this object.
	 */
	private class Runner implements Runnable {
		// target host name or IP address
		private String m_host = null;
		// target connection port
		private int m_port = -1;
		// local host IP address
		private InetAddress m_localAddr = null;
		// local connection port
		private int m_localPort = -1;
		// true for secure connection
		private boolean m_isSecure = false;
	    // proxy information
		private ProxyConfig m_proxyConfig = null;
		// socket connected to target host
		private Socket m_socket = null;
		// host connection exception occurred
		private IOException m_ioException = null;
		// whether to close socket connection.			
		private boolean m_closeSocket = false;
		private int m_connTimeout;

		private Runner(String host, int port,
				       InetAddress localAddr, int localPort,
				       boolean isSecure, ProxyConfig proxyConfig, int connTimeout) {
			m_host = host;
			m_port = port;
			m_localAddr = localAddr;
			m_localPort = localPort;
			m_isSecure = isSecure;
			m_proxyConfig = proxyConfig;
			m_connTimeout = connTimeout;
		}

	    /**
	     * Implement Runnable.run()
	     */
		public void run() {
			try {                
				if (m_isSecure) {
					if (m_sslWrapper == null) {
						// No exception is thrown here; the failure is recorded so getSocket
						// reports it like any other connect error.
						m_ioException = new SslConfigException("No SslWrapper Available.");
					}
					else {
						m_socket = m_sslWrapper.createSocket(m_host, m_port, m_proxyConfig, m_connTimeout);
					}
				} else {                    
					if (m_proxyConfig != null && m_proxyConfig.getProxyHost() != null) {
						// The proxy port defaults to 80 when none is configured; a value that is
						// not a number throws NumberFormatException, which the Throwable branch
						// below records.
						int proxyPort = 80;
						String proxyPortStr = m_proxyConfig.getProxyPort();
						if (proxyPortStr!=null) proxyPort= Integer.parseInt(proxyPortStr);
						m_socket = SocketHelper.connectWithTimeout(m_proxyConfig.getProxyHost(), proxyPort, m_localAddr, m_localPort, m_connTimeout);
					} else {
						m_socket = SocketHelper.connectWithTimeout(m_host, m_port, m_localAddr, m_localPort, m_connTimeout);
					}
				    SocketHelper.setSocketOptions(m_socket, m_socketConfig);  
				}
                // This covers the case where the waiting thread gave up while this connect was
                // still running.
                if (m_closeSocket) {
        		   closeSocket();
                }
			} catch (IOException e) {
				m_ioException = e;
			} catch (Throwable t) {
			    // Any non-IO failure is wrapped as an IOException so that getSocket treats it like
			    // a connect error, and so it is retried.
			    Logger.getInstance(SocketConnector.class).log(LogLevel.WARN, t);
				m_ioException = new UnexpectedIOException(t.getMessage());
			}
		}
	    
		private void closeSocket() {
			if (m_socket == null) {
				return;				
			}
			// Locking on the socket keeps the waiting thread and the worker from both closing it.
			// The flag is cleared so the socket is closed at most once.
			synchronized (m_socket) {
				if (m_closeSocket) {
					try { m_socket.close(); } catch (Exception e) { /* no obligation to care */ }
				}
				m_closeSocket = false;
			}
		}
		
	} // end of Runner class
	
	static class UnexpectedIOException extends IOException {
		UnexpectedIOException(String message) {
			super(message);
		}
	}
	
	static class SslConfigException extends IOException {
		SslConfigException(String message) {
			super(message);
		}
	}
	
	private SslWrapper getSslProvider(SocketConfig socketConfig) {
		SslConfig sslConfig = socketConfig.getSslConfig();
		return SslProviderFactory.getInstance().create(sslConfig.getSslProviderType().getImplClassName(), socketConfig);
	}
	
	class ConnectPoolTypeChangeListener implements PropertyChangeListener {
		
		private ConnectPoolTypeChangeListener() {}
		
		public void propertyChange(PropertyChangeEvent evt) {
			if ( m_connectConfig.isUseDefaultThreadPool() ) {
				// The old reference is kept so the previous pool is shut down only after the new
				// one is in place. When switching away from the default pool, the old shared pool
				// is left running.
				ConnectionThreadPool current = m_connectionThreadPool;
				m_connectionThreadPool = ConnectionThreadPool.getDefaultPool();
				current.shutdown();
			} else {
				m_connectionThreadPool = new ConnectionThreadPool(m_connectConfig);
			}
		}
		
	}			
}
