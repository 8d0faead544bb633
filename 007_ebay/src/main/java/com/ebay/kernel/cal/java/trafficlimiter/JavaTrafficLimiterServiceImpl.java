/*
 * Sends rate-limit checks as UDP datagrams to a remote server and turns each reply into a
 * TrafficLimiterStatus. The constructor resolves the local host and builds a config bean whose
 * stored remote address may replace the one passed in. It then opens a NetworkTransport to the
 * resulting address and starts a response dispatcher, which reads replies through
 * readTrafficLimiterResponse. isRateLimited builds a request and hands it to send, which registers
 * a handler under a fresh request id, sends the bytes and waits up to the configured receive
 * timeout. Once a non-null request exists, a failed send, a timeout and any caught exception all
 * produce a SERVE_OKAY status tagged with a reason string. The instance also listens to its own
 * config bean: address changes replace the transport, and disconnect tears everything down.
 */
package com.ebay.kernel.cal.java.trafficlimiter;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.trafficlimiter.TrafficLimiterServiceHelper;
import com.ebay.kernel.calwrapper.trafficlimiter.TrafficLimiterStatus;
import com.ebay.kernel.calwrapper.trafficlimiter.TrafficLimiterStatusEnum;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.ratelimiter.IPv6EnabledRequest;
import com.ebay.kernel.ratelimiter.IRateLimiterService;
import com.ebay.kernel.ratelimiter.IRequest;
import com.ebay.kernel.ratelimiter.SimpleRequest;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaTrafficLimiterServiceImpl implements IRateLimiterService, VetoableChangeListener, PropertyChangeListener {
	public static final int DEFAULT_PORT = 1300;	
	
	public static final int RESPONSE_PURGE_THRESHHOLD = 100;
	
	public static final int RESPONSE_VERSION = 1196317264;

	public static final String CATEGORY_ID = "com.ebay.kernel.cal.java.trafficlimiter.TrafficLimiterClientConfigBean";	
	
    /**
     * Shared by every instance in the JVM. The first id handed out is 2, because incrementAndGet
     * runs before the first use.
     */
    private static AtomicInteger s_requestIdGenerator = new AtomicInteger(1);

	/**
	 * Only disconnect sets this, to true.
	 */
	private AtomicBoolean m_shutDown = new AtomicBoolean(false);		
	private TrafficLimiterResponseDispatcher m_resDispatcher;
	private TrafficLimiterClientConfigBean m_config;
	private NetworkTransport m_networkTransport;
	private InetAddress m_localAddress;
	
	public JavaTrafficLimiterServiceImpl(final String host) {
		this(host, DEFAULT_PORT);
	}
	
	public JavaTrafficLimiterServiceImpl(final String host, final int port) {
		this(new InetSocketAddress(host, port));
	}
	
	/**
	 * The order matters here: the config bean is built before the resolution check because the
	 * bean may substitute a different address.
	 */
	public JavaTrafficLimiterServiceImpl(InetSocketAddress socketAddress) {

		try
		{
			// The local host address becomes the source address of every request. A lookup failure
			// makes construction fail with a RuntimeException.
			m_localAddress = InetAddress.getLocalHost();
		} 
		catch (UnknownHostException e) 
		{
			throw new RuntimeException(e);
		}
		
		final InetSocketAddress normalizedAddress = initializeConfigBean(socketAddress);
					
		if (normalizedAddress.isUnresolved()) {
			throw new InitializationException("unable to resolve addres for '" + normalizedAddress.toString());
		}
		
		m_networkTransport = new NetworkTransport(normalizedAddress);
				
		// Reads go through this instance's readTrafficLimiterResponse, which looks up
		// m_networkTransport on each call. Reads therefore use the transport created by the latest
		// address change. verifyConnection does nothing.
		m_resDispatcher = new TrafficLimiterResponseDispatcher(
				new TrafficLimiterResponseDispatcher.ITrafficLimiterService(){
					public TrafficLimiterResponse readTrafficLimiterResponse(
							long timeOut) throws IOException {
						return JavaTrafficLimiterServiceImpl.this.readTrafficLimiterResponse(timeOut);
					}

					public void verifyConnection() throws IOException {}
		});
		
	}
	
	/**
	 * If the bean already holds an address other than the passed host:port, that address wins. For
	 * example, with "a:1300" passed and "b:1400" stored, the result is b:1400. If parsing the
	 * stored value throws, for instance when it has no ':', the bean is reset to the passed
	 * address and the passed address is returned.
	 */
	private InetSocketAddress initializeConfigBean(InetSocketAddress socketAddress) {
        InetSocketAddress normalizedAddress = socketAddress;
		try
		{       
            String remoteAddr = socketAddress.getHostName() + ":" + socketAddress.getPort();
            // Create our config instance and add some listeners to it.
            getLogger().log(LogLevel.INFO,"Starting Traffic Limiter Service Config Bean");
            final BeanConfigCategoryInfo catInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CATEGORY_ID, null, "com.ebay.kernel.cal.java.trafficlimiter.TrafficLimiterClientConfig", true, true, null, "Traffic Limiter Client Config", true);
            m_config = new TrafficLimiterClientConfigBean(catInfo, true, remoteAddr, true);
            if(!m_config.getRemoteAddress().equals(remoteAddr))
            {
        		try
                {
                	final String hostAddr= m_config.getRemoteAddress(); 
                	int idx = hostAddr.indexOf(':');
                    String host =hostAddr.substring(0,idx);
                    int port = Integer.parseInt(hostAddr.substring(idx+1));        	    	
        		 	normalizedAddress = new InetSocketAddress(host, port);        		 
                }
                catch (Exception e)
                {
                	m_config.setRemoteAddress(remoteAddr);
                }       	
            }
            

            // The listeners are added only after normalization, so the setRemoteAddress reset
            // above reaches neither listener.
            m_config.addVetoableChangeListener(this);
            m_config.addPropertyChangeListener(this);             
		} 
		catch (ConfigCategoryCreateException ex)
		{
			throw new InitializationException(ex);
		}
        
        return normalizedAddress;
	}

	/**
	 * userId is narrowed to int, which keeps only the low 32 bits. For example, 4294967301 becomes
	 * 5.
	 */
	public TrafficLimiterStatus isRateLimited(int resourceId, String clientIp, String clientForwardIp, boolean isTrustedCookie, int applicationId, long userId)  
    {
		IRequest request = null;
				
		// The IPv6 request takes the client IPs as strings. The simple request converts them to
		// IPv4 form through the helper.
		if(m_config.isIPv6Enabled())
		{			
			request = new IPv6EnabledRequest(TrafficLimiterServiceHelper.convertIPv4InetAddress(m_localAddress), clientIp, clientForwardIp, resourceId, TrafficLimiterServiceHelper.getFlags(isTrustedCookie, clientIp), applicationId, (int)userId);			
		}
		else
		{
			request =  new SimpleRequest(TrafficLimiterServiceHelper.convertIPv4InetAddress(m_localAddress), TrafficLimiterServiceHelper.convertIPv4Address(clientIp), TrafficLimiterServiceHelper.convertIPv4Address(clientForwardIp), resourceId, TrafficLimiterServiceHelper.getFlags(isTrustedCookie, clientIp), applicationId, (int)userId);
		}

        return send(request);
    }
	
	public TrafficLimiterStatus send(final IRequest request){
		if(request == null){            
			getLogger().log(LogLevel.ERROR, "Rate limiter request cannot be null!");            
			return TrafficLimiterStatus.STATUS_INVALID_REQUEST;
		}
		TrafficLimiterStatus tlStatus = null;
		int requestId = s_requestIdGenerator.incrementAndGet();
		final TrafficLimiterResponseHandler responseHandler;
		try
		{
			responseHandler = new TrafficLimiterResponseHandler();
			// The handler is registered before sending, so a reply that arrives immediately after
			// the send already has a handler for its id.
			m_resDispatcher.registerResponseHandler(requestId, responseHandler);

			boolean success = false;			
			try
			{
				// The request id is written into the datagram so the dispatcher can match the
				// reply to the handler registered above.
				success = m_networkTransport.sendBytes(request.toByteBuffer(null, requestId));
			} 
			catch (final IOException e) 
			{
				// This reopens the channel if sendBytes closed it, then rethrows. The outer catch
				// turns the exception into an "error" status.
				m_networkTransport.makeSureConnectionIsEstablished();
				throw e;
			}

			// sendBytes returns false when the address stays unresolved, the channel is missing or
			// closed, the write is short, or a ClosedChannelException is swallowed.
			if (!success)
			{
				// If the channel is gone, it is reopened for the next call and the result is
				// tagged "error". A channel that is still open but failed to send gets the tag
				// "sendFail".
				if (!m_networkTransport.isChannelEstablished()) 
				{
					m_networkTransport.makeSureConnectionIsEstablished();
					// TL returns Serve=0
					tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.SERVE_OKAY, "", false, "error");
				} 
				else
				{
					// we may want to attempt a resend or a queue a few times before
					// giving up
					tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.SERVE_OKAY, "", false, "sendFail");
				}

				getLogger().log(LogLevel.ERROR, "Attempt failed to send a UDP request to the Traffic Limiter server.");
				return tlStatus;
			}

			// This blocks for at most the receive timeout, which is read fresh on every call. Null
			// means no reply arrived in time.
			TrafficLimiterResponse ipCheckResult = responseHandler.checkResponse(m_config.getRecvTimeoutMs());

			if (ipCheckResult == null )
			{
				// TL returns Serve=0
				tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.SERVE_OKAY, "", false, "timedOut");					
				CalEventFactory.create("TL", "timedOut", "0", "").completed();
				// Removes the handler that was registered above under this request id.
				m_resDispatcher.deregisterResponseHandler(requestId, responseHandler);
				return tlStatus;
			}	
			else
				tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.getElseReturn(ipCheckResult.getResult(), TrafficLimiterStatusEnum.INVALID), ipCheckResult.getRuleName(), ipCheckResult.getSplash() > 0, "0");

		}
		catch (Exception e) {
			// TL returns Serve=0
			tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.SERVE_OKAY, "", false, "error");
			getLogger().log(e);
		} 

		return tlStatus;
	}
	
	private Logger s_logger = null;

	/**
	 * The logger is created on first use and reused afterwards.
	 */
	private Logger getLogger() {
		if (s_logger == null) {
			s_logger = Logger.getInstance(JavaTrafficLimiterServiceImpl.class);
		}
		return s_logger;
	}

	/**
	 * Runs before the bean commits a change. An address needs an integer after its first ':' to
	 * pass, so "h:abc" is vetoed. A timeout of 0 is accepted; -1 is vetoed.
	 */
	public void vetoableChange(PropertyChangeEvent evt)
	throws PropertyVetoException
	{
		if (evt.getPropertyName().equalsIgnoreCase(TrafficLimiterClientConfigBean.REMOTE_ADDRESS.getName()))
		{
			try
			{
				final String hostAddr= (String)evt.getNewValue();
				int idx = hostAddr.indexOf(':');
				Integer.parseInt(hostAddr.substring(idx+1));
			} catch (Exception ex)
			{
				throw new PropertyVetoException(ex + "Illegal Format for specifying host address. Try..host:port", evt);
			}
		} else
			if (evt.getPropertyName().equalsIgnoreCase(TrafficLimiterClientConfigBean.RECV_TIMEOUT.getName()))
			{
				final long timeOut = ((Long)evt.getNewValue()).longValue();
				if (timeOut < 0L)
				{
					throw new PropertyVetoException("Time out value should be non negative", evt);
				}
			}
	}

	/**
	 * Runs after the change is committed. A new address closes the old transport and opens a fresh
	 * one to that address. A timeout change is only logged, because send reads the timeout again
	 * on each request.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		getLogger().log(LogLevel.INFO,"Property " + evt.getPropertyName() + " changed from " + evt.getOldValue() + " to " + evt.getNewValue());
		if (evt.getPropertyName().equalsIgnoreCase(TrafficLimiterClientConfigBean.REMOTE_ADDRESS.getName()))
		{
			String hostAddr= (String)evt.getNewValue();
			int idx = hostAddr.indexOf(':');
            String host =hostAddr.substring(0,idx);
            int port = Integer.parseInt(hostAddr.substring(idx+1)); 
			final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
			if (m_networkTransport != null)
			{
				m_networkTransport.disconnect();
			}
			m_networkTransport = new NetworkTransport(remoteAddress);
		}
	}

	/**
	 * The listeners are removed before the transport is closed, so no later property change can
	 * open a new transport.
	 */
	public void disconnect() {
		getLogger().log(LogLevel.INFO,"Closing the Traffic Limiter Response Dispatcher");
		m_resDispatcher.destroy();	
		
		getLogger().log(LogLevel.INFO,"Removing the RemoteAddress property from CAL DR Config Bean");
		m_config.removeVetoableChangeListener(this);
		m_config.removePropertyChangeListener(this);
		m_config.removePropertyFromConfMng(TrafficLimiterClientConfigBean.REMOTE_ADDRESS);
		m_config.removePropertyFromConfMng(TrafficLimiterClientConfigBean.RECV_TIMEOUT);
		
		getLogger().log(LogLevel.INFO,"Closing the TL Client");
		m_networkTransport.disconnect();
		
		m_shutDown.set(true);		
	}

	public TrafficLimiterClientConfigBean getTrafficLimiterClientBean() {
		return m_config;
	}

	/**
	 * Called by the dispatcher. The buffer holds exactly one response, and recvBytes reports true
	 * only once that buffer is full. flip sets the limit to the bytes read so the response
	 * constructor can parse them. The method returns null when nothing arrived.
	 */
	TrafficLimiterResponse readTrafficLimiterResponse(long timeOut) throws IOException {
		TrafficLimiterResponse result = null;
		ByteBuffer buffer = ByteBuffer.allocate(TrafficLimiterResponse.size());
		final boolean receivedAny = m_networkTransport.recvBytes(buffer, timeOut);

		if (receivedAny && (buffer.position() > 0)) {
			buffer.flip();
			result = new TrafficLimiterResponse(buffer);
		} 

		return result;
	}
}
