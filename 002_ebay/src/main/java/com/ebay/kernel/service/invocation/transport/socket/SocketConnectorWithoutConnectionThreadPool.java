package com.ebay.kernel.service.invocation.transport.socket;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.ConnectionConfig;
import com.ebay.kernel.service.invocation.ProxyConfig;
import com.ebay.kernel.service.invocation.SocketConfig;
import com.ebay.kernel.service.invocation.SslConfig;
import com.ebay.kernel.service.invocation.transport.MaxActiveThreadExceededException;
import com.ebay.kernel.service.invocation.transport.MessageId;
import com.ebay.kernel.socketintercept.SocketInterceptor;
import com.ebay.kernel.socketintercept.SocketThreadContext;
import com.ebay.kernel.util.ObjectFactory;
import com.ebay.kernel.util.ObjectFactoryException;
import com.ebay.kernel.util.ThreadSLABlackListMgr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Class to get connections to server.
 */
public class SocketConnectorWithoutConnectionThreadPool implements ISocketConnector {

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
    public SocketConnectorWithoutConnectionThreadPool(ConnectionConfig connectConfig, SocketConfig socketConfig) {
        m_socketConfig = socketConfig;
        if (socketConfig != null && socketConfig.getSslConfig() != null) {
            m_sslWrapper = getSslProvider(socketConfig);
            m_sslWrapper.setVerbose(socketConfig.getSslConfig().isVerbose());
        }
        m_connectConfig = connectConfig;
        // This listener does nothing, because this connector never uses a thread pool.
        m_connectConfig.addPropertyChangeListener(ConnectionConfig.USE_SHARED_THREAD_POOL, new ConnectPoolTypeChangeListener());
    }
	
	/**
	 * Get connection thread pool name
	 *
	 * @return connection thread pool name
	 */	
	public String getPoolName() {
		return "No Connection Thread Pool";
	}	
	
	/**
	 * Gets size of the connection thread pool
	 *
	 * @return size of the connection thread pool
	 */
	public int getPoolSize() {
		return 0;
	}
	
	/**
	 * Gets number of the maximum active connection threads
	 *
	 * @return number of the maximum active connection threads
	 */
	public int getMaxActiveThreads() {
		return 0;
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
	 * @throws MaxActiveThreadExceededException  Maximum active connection threads exceeded, Won't be thrown for current implementation.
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
		// With getNumRetry() = 2 this allows up to three attempts. Timeouts and thread-limit
		// errors use up a retry and are thrown again once retries run out.
		int connRetry = m_connectConfig.getNumRetry();
		do {		    
			try {

				runner = connectWithoutConnectionThread(host, port, localAddr, localPort, 
					 				 isSecure, proxyConfig, m_connectConfig.getConnectTimeout());

				// The count is reduced only when connectWithoutConnectionThread returns normally.
				// When it throws, the catch blocks reduce it instead, so each attempt counts once.
				connRetry--;

				// This loop stops early only on a connected socket. An attempt that failed with an
				// IOException is retried until the count runs out.
				if(null != runner && null != runner.m_socket && runner.m_socket.isConnected() ) {
					break;
				}

			} catch (SocketConnectTimeoutException sctoe) {
				//ignore the connect timeout and continue the retries.
				if ( --connRetry < 0) {
					throw sctoe;
				}
			}  catch (MaxActiveThreadExceededException maete) {
				//ignore MaxActiveThreadExceededException and continue the retries
				if ( --connRetry < 0) {
					throw maete;
				}				
			} catch (Exception e) {
				//something happened can't be handled by retry mechanism, just break the retry loop
				break;				
			}
		} while (connRetry >= 0);		
	
		// All connection retries have failed.
		if (null == runner || runner.m_ioException != null || runner.m_socket == null) {
			Message msg = new Message(MessageId.CONN_FAILURE, Args.with(host, port, m_connectConfig.getNumRetry()));
			throw new SocketConnectException(msg, runner != null ? runner.m_ioException : null);
		}
		return runner.m_socket;
	}

	/**
	 * Shutdown socket connector
	 *
	 */
	public void shutdown() {
		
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
	 * Initiaize and run the runner without ConnectionThread.
	 */
	private Runner connectWithoutConnectionThread(
			String host,
			int port,
			InetAddress localAddr,
			int localPort,
			boolean isSecure,
			ProxyConfig proxyConfig,
			int connTimeout)
			
		throws SocketConnectTimeoutException, MaxActiveThreadExceededException {
		
		ThreadSLABlackListMgr.getInstance().checkThreadSLA(Thread.currentThread(), "Socket_Connection");
		
		boolean useInterceptor = false;
		if(m_connectConfig.isAllowSocketInterceptor()) {
		    SocketThreadContext activeContext = SocketInterceptor.getActiveThreadContext();
		    if (activeContext != null) {
		        useInterceptor = true;
		    }
		}
		
		Runner runner = null;

		if (useInterceptor) {
			// When an interceptor is active the runner is built without a timeout, so
			// m_connTimeout stays 0 and the connect blocks until it completes.
			runner = new Runner(host, port, localAddr, localPort, 
							    isSecure, proxyConfig);
		} else {
			runner = new Runner(host, port, localAddr, localPort, 
							    isSecure, proxyConfig, connTimeout);
		}
	
		// The connect runs on the caller's thread, so the timeout is enforced only by the socket
		// connect itself and not by a separate wait.
		runner.run();		

		// A SocketTimeoutException, or a result with neither a socket nor an error, is reported as
		// a timeout so that getSocket can retry it.
		if (runner.m_socketTimeoutException != null || 
				(runner.m_ioException == null && runner.m_socket == null)) {
			Message msg = new Message(MessageId.CONN_TIMEOUT, Args.with(host, port, connTimeout));
			runner.m_closeSocket = true;
			runner.closeSocket();
			throw new SocketConnectTimeoutException(msg, null);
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
		private int m_connTimeout = 0;
		private SocketTimeoutException m_socketTimeoutException = null;

		private Runner(String host, int port,
				       InetAddress localAddr, int localPort,
				       boolean isSecure, ProxyConfig proxyConfig) {
			m_host = host;
			m_port = port;
			m_localAddr = localAddr;
			m_localPort = localPort;
			m_isSecure = isSecure;
			m_proxyConfig = proxyConfig;
		}

		private Runner(String host, int port,
			       InetAddress localAddr, int localPort,
			       boolean isSecure, ProxyConfig proxyConfig,
				   int connTimeout) {
			this(host, port, localAddr, localPort, isSecure, proxyConfig);
	
			m_connTimeout = connTimeout;
		}

	    /**
	     * Implement Runnable.run()
	     */
		public void run() {
			try {                
				if (m_isSecure) {
					if (m_sslWrapper == null) {
						m_ioException = new SslConfigException("No SslWrapper Available.");
					}
					else {
						m_socket = m_sslWrapper.createSocket(m_host, m_port, m_proxyConfig, m_connTimeout);
					}
				} else {                    
					if (m_proxyConfig != null && m_proxyConfig.getProxyHost() != null) {
						int proxyPort = 80;
						String proxyPortStr = m_proxyConfig.getProxyPort();
						if (proxyPortStr!=null) proxyPort= Integer.parseInt(proxyPortStr);
						m_socket = connectWithTimeout(m_proxyConfig.getProxyHost(), proxyPort, m_localAddr, m_localPort, m_connTimeout);
					} else {
						m_socket = connectWithTimeout(m_host, m_port, m_localAddr, m_localPort, m_connTimeout);
					}
				    SocketHelper.setSocketOptions(m_socket, m_socketConfig);  
				}
                if (m_closeSocket) {
        		   closeSocket();
                }
			} catch (SocketTimeoutException stoe) {
				m_socketTimeoutException = stoe;
			} catch (IOException e) {
				m_ioException = e;
			} catch (Throwable t) {
			    Logger.getInstance(SocketConnectorWithoutConnectionThreadPool.class).log(LogLevel.WARN, t);
				m_ioException = new UnexpectedIOException(t.getMessage());
			}
		}
	    
		private void closeSocket() {
			if (m_socket == null) {
				return;				
			}
			synchronized (m_socket) {
				if (m_closeSocket) {
					try { m_socket.close(); } catch (Exception e) { /* no obligation to care */ }
				}
				m_closeSocket = false;
			}
		}
		
	} // end of Runner class
	
	static class UnexpectedIOException extends IOException {
		private static final long serialVersionUID = -1L;

		UnexpectedIOException(String message) {
			super(message);
		}
	}
	
	static class SslConfigException extends IOException {
		private static final long serialVersionUID = -1L;

		SslConfigException(String message) {
			super(message);
		}
	}
	
	/**
	 * Performs a possibly blocking create a socket connection. The connection is attempted within the
	 * specified timeout value.
	 * 
	 * @param host           The host name or IP address
	 * @param port           The port number
	 * @param localAddr      Local address to connect from
	 * @param localPort      Local port to connect from
	 * @param connTimeout    The timeout for DNS lookup and Socket connection, in milliseconds.
	 * @return Socket        The socket object or null.
	 * @throws IOException   I/O error or timeout.
	 */
	static Socket connectWithTimeout( String host, int port, InetAddress localAddr, int localPort, int connTimeout )
		throws IOException {
		// getAllByName throws UnknownHostException when the name cannot be resolved. That is an
		// IOException, so it is not treated as a timeout.
		InetAddress[] addr_list = InetAddress.getAllByName(host);
		for ( int idx = 0; idx < addr_list.length; idx++ ) {
			try {
				Socket skt = null;
				if(localAddr == null) {
					skt = createSocket( addr_list[idx], port, connTimeout );
				} else {
					skt = createSocket( addr_list[idx], port, localAddr, localPort, connTimeout );
				}
				return skt;
			} catch ( IOException e ) {
				// Each resolved address is tried in order, and only the error from the last one is
				// thrown. The timeout applies to each address separately, so two addresses can
				// take up to twice connTimeout.
				if ( idx < (addr_list.length-1) ) {
					continue;
				} else {
					throw( e );
				}
			}
		}
		// This line is reached only when the name resolves to no addresses, and the caller then
		// sees a null socket.
		return null;
		
	}

	/**
	 * Creates a socket to the specificed address and port
	 * 
	 * @param address 	The host name or IP address
	 * @param port 		The port number
	 * @param connTimeout   The timeout for DNS lookup and Socket connection, in milliseconds.
	 * @return Socket 	The socket object or null.
	 * @throws IOException 	I/O error or timeout.
	 */
	private static Socket createSocket( InetAddress address, int port, int connTimeout )
		throws IOException {
		// A local address of port 0 binds to the wildcard address and lets the system pick a free
		// port.
		return createSocket( (address != null) ? new InetSocketAddress(address, port) : null,
							new InetSocketAddress(0),
							connTimeout);
	}
	
	/**
	 * Creates a socket to the specificed address and port while binding to the local address & port specified
	 * 
	 * @param address 		The host name or IP address
	 * @param port 			The port number
	 * @param localAddr    	The local InetAddress to bind to
	 * @param localPort    	The localPort to bind to
	 * @param connTimeout   The timeout for DNS lookup and Socket connection, in milliseconds.
	 * @return Socket 		The socket object or null.
	 * @throws IOException 	I/O error or timeout.
	 */
	private static Socket createSocket(InetAddress address, int port,
									   InetAddress localAddr, int localPort, 
									   int connTimeout)
		throws IOException {
		return createSocket( (address != null) ? new InetSocketAddress(address, port) : null,
							 (localAddr != null) ? new InetSocketAddress(localAddr, localPort) : null,
							 connTimeout);
		
	}
	
	private static Socket createSocket(InetSocketAddress address, InetSocketAddress localAddr, int connTimeout)
		throws IOException {
        Socket s = null;
        try {
	        s = new Socket();
	        // If there is no local address, we'll bind to the all hosts on an ephemeral port
	        if ( localAddr == null ) {
	        	localAddr = new InetSocketAddress(0);
	        }
	        // First bind to the specified local address
	        s.bind(localAddr);
	        // A timeout of 0 or less means connect without a time limit.
	        if ( connTimeout > 0 ) {
	        	s.connect(address, connTimeout);
	        } else {
	        	s.connect(address);
	        }
	        return s;
        } catch (IOException e) {
            if (s != null) {
            	// The socket is closed on a bind or connect failure so that the file descriptor is
            	// not leaked.
            	s.close();
            }
            throw e;
        }
	}
	
	private SslWrapper getSslProvider(SocketConfig socketConfig) {
		SslConfig sslConfig = socketConfig.getSslConfig();
		return SslProviderFactory.getInstance().create(sslConfig.getSslProviderType().getImplClassName(), socketConfig);
	}
	
	class ConnectPoolTypeChangeListener implements PropertyChangeListener {
		
		private ConnectPoolTypeChangeListener() {}
		
		public void propertyChange(PropertyChangeEvent evt) {
			return;
		}
		
	}
	private static class SslProviderFactory extends ObjectFactory {
		private static SslProviderFactory s_instance = null;
		private static final Class[] _argTypes = new Class[] {SocketConfig.class};
		
		static SslProviderFactory getInstance() {
			// This lazy creation is not synchronized, so threads that run it at the same time may
			// each build their own factory.
			if (s_instance == null) {
				s_instance = new SslProviderFactory();
			}
			return s_instance;
		}
		
		private SslWrapper create(String sslProviderClassName, SocketConfig socketConfig) {
			try {
				Object[] argValues = { socketConfig };
				return (SslWrapper) create(sslProviderClassName, _argTypes, argValues);
			}
			catch (ObjectFactoryException e) {
				Message msg = new Message(MessageId.SSL_PROVIDER_CREATE_ERROR, new String[] {sslProviderClassName});
				Throwable cause = e.getCause();
				// When the error comes from reflection, the exception the provider's constructor
				// threw is reported instead of the reflection wrapper.
				if (cause instanceof InvocationTargetException) {
					throw new SslProviderException(msg, ((InvocationTargetException) cause).getTargetException());
				}
				else {
					throw new SslProviderException(msg, cause);
				}
			}
		}
	}
}
