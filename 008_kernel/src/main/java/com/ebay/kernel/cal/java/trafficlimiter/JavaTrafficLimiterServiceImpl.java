/*
 * Sends rate-limit requests to a remote server and maps each reply to a TrafficLimiterStatus. Each
 * request gets an id and a response handler registered with a dispatcher, which reads replies
 * through readTrafficLimiterResponse and matches them to waiting handlers. send then waits up to
 * the configured receive timeout. Every failure path (send error, closed channel, timeout,
 * exception) returns SERVE_OKAY with a reason tag, so callers are served rather than blocked. A
 * config bean holds the remote address and receive timeout. This class vetoes malformed values and
 * rebuilds the network transport when the address changes. The constructor runs in a fixed order:
 * local address, config bean (which may override the target), transport, dispatcher.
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

/**
 * JavaTrafficLimiterServiceImpl is the implementation for the method
 * isRateLimited.
 *
 */
public class JavaTrafficLimiterServiceImpl implements IRateLimiterService,
        VetoableChangeListener, PropertyChangeListener {

    /**
     * Port used by the single-argument constructor.
     */
    public static final int DEFAULT_PORT = 1300;

    public static final int RESPONSE_PURGE_THRESHHOLD = 100;

    public static final int RESPONSE_VERSION = 0x474E5A50;

    // Responsible for generating requestId.
    private static AtomicInteger s_requestIdGenerator = new AtomicInteger(1);

    // this configuration category id
    public static final String CATEGORY_ID = "com.ebay.kernel.cal.java.trafficlimiter.TrafficLimiterClientConfigBean";

    /**
     * Built last in the constructor because its callback reads from m_networkTransport.
     */
    private TrafficLimiterResponseDispatcher m_resDispatcher;

    private AtomicBoolean m_shutDown = new AtomicBoolean(false);
    private TrafficLimiterClientConfigBean m_config;

    private NetworkTransport m_networkTransport;
    /**
     * The local host's address packed into an int and included as the first field of every
     * request.
     */
    private int m_localAddressAsInt;

    public JavaTrafficLimiterServiceImpl(String host) {
        this(host, DEFAULT_PORT);
    }

    public JavaTrafficLimiterServiceImpl(String host, int port) {
        this(new InetSocketAddress(host, port));
    }

    /**
     * Fails with RuntimeException if the local host cannot be resolved. Fails with
     * InitializationException if the address in effect after the config bean is applied cannot be
     * resolved.
     */
    public JavaTrafficLimiterServiceImpl(InetSocketAddress socketAddress) {
        try {
            InetAddress localAddress = InetAddress.getLocalHost();
            m_localAddressAsInt = TrafficLimiterServiceHelper
                    .convertInetAddress(localAddress);
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }

        // The config bean may hold a stored remote address that takes precedence over the one
        // passed in.
        socketAddress = initializeConfigBean(socketAddress);
        if (socketAddress.isUnresolved()) {
            throw new InitializationException("unable to resolve addres for '"
                    + socketAddress.toString());
        }

        m_networkTransport = new NetworkTransport(socketAddress);

        m_resDispatcher = new TrafficLimiterResponseDispatcher(
                new TrafficLimiterResponseDispatcher.ITrafficLimiterService() {
                    public TrafficLimiterResponse readTrafficLimiterResponse(long timeout) throws IOException {
                        return JavaTrafficLimiterServiceImpl.this.readTrafficLimiterResponse(timeout);
                    }
                    public void verifyConnection() throws IOException {
                        // intentionally a no-op
                    }
                });
    }

    /**
     * Builds "host:port" from the given address and creates the config bean with it. If the bean
     * reports a different value, that value is split at its first colon, so "somehost:1400"
     * becomes host "somehost" and port 1400. Listeners are attached only afterwards, so the
     * fallback setRemoteAddress call is not vetoed or handled by this class. Only
     * ConfigCategoryCreateException is wrapped; other exceptions propagate.
     */
    private InetSocketAddress initializeConfigBean(InetSocketAddress socketAddress) {
        InetSocketAddress normalizedAddress = socketAddress;
        try {
            String remoteAddr = socketAddress.getHostName() + ":" + socketAddress.getPort();
            getLogger().log(LogLevel.INFO,"Starting Traffic Limiter Service Config Bean");
            BeanConfigCategoryInfo catInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
                    CATEGORY_ID,
                    null,
                    "com.ebay.kernel.cal.java.trafficlimiter.TrafficLimiterClientConfig",
                    true,
                    true,
                    null,
                    "Traffic Limiter Client Config",
                    true);
            m_config = new TrafficLimiterClientConfigBean(catInfo, true, remoteAddr);
            if (!m_config.getRemoteAddress().equals(remoteAddr)) {
                try {
                    String hostAddr = m_config.getRemoteAddress();
                    int idx = hostAddr.indexOf(':');
                    // A stored value without a colon gives idx of -1, so substring throws and the
                    // catch restores the given address.
                    String host = hostAddr.substring(0, idx);
                    int port = Integer.parseInt(hostAddr.substring(idx + 1));
                    normalizedAddress = new InetSocketAddress(host, port);
                } catch (Exception e) {
                    // fall back to the given address
                    m_config.setRemoteAddress(remoteAddr);
                }
            }
            m_config.addVetoableChangeListener(this);
            m_config.addPropertyChangeListener(this);
        } catch (ConfigCategoryCreateException ex) {
            throw new InitializationException(ex);
        }
        return normalizedAddress;
    }

    @Override
    public TrafficLimiterStatus isRateLimited(int resourceId, String clientIp, String clientForwardIp,
                                       boolean isTrustedCookie, int applicationId, long userId) {

        // userId is narrowed to int by the cast, so values above Integer.MAX_VALUE wrap around.
        IRequest request = new SimpleRequest(m_localAddressAsInt,
                TrafficLimiterServiceHelper.convertIpAddress(clientIp),
                TrafficLimiterServiceHelper.convertIpAddress(clientForwardIp),
                resourceId,
                TrafficLimiterServiceHelper.getFlags(isTrustedCookie, clientIp),
                applicationId,
                (int)userId);

        return send(request);
    }

    @Override
    public TrafficLimiterStatus send(IRequest request) {

        if (request == null) {
            getLogger().log(LogLevel.ERROR, "Rate limiter request cannot be null!");
            return TrafficLimiterStatus.STATUS_INVALID_REQUEST;
        }

        TrafficLimiterStatus tlStatus = null;

        // generate a request id
        int requestId = s_requestIdGenerator.incrementAndGet();
        try {
            // get the listener
            TrafficLimiterResponseHandler responseHandler = new TrafficLimiterResponseHandler();

            // register the listener
            m_resDispatcher.registerResponseHandler(requestId, responseHandler);

            // send the request
            boolean success = false;
            try {
                success = m_networkTransport.sendBytes(request.toByteBuffer(null, requestId));
            }
            catch (IOException e) {
                // Attempts to reconnect before rethrowing. The outer catch then turns the
                // exception into an "error" status.
                m_networkTransport.makeSureConnectionIsEstablished();
                throw e;
            }
            if (!success) {
                // The reason tag tells a closed channel ("error", after a reconnect attempt) from
                // a failed send on an open channel ("sendFail").
                if(!m_networkTransport.isChannelEstablished()) {
                    m_networkTransport.makeSureConnectionIsEstablished();
                    tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.SERVE_OKAY, "", false, "error");
                }
                else {
                    tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.SERVE_OKAY, "", false, "sendFail");
                }
                getLogger().log(LogLevel.ERROR, "Attempt failed to send a UDP request to the Traffic Limiter server.");
                return tlStatus;
            }

            // check response until time out in terms of mili-seconds
            TrafficLimiterResponse ipCheckResult = responseHandler.checkResponse(m_config.getRecvTimeoutMs());
            if (ipCheckResult == null) {// Time out occurred.
                tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.SERVE_OKAY, "", false, "timedOut");
                CalEventFactory.create("TL","timedOut", "0", "").completed();
                // de-register the listener, in this case, when response of the
                // correspond request comes back finally, this request will be dropped.
                m_resDispatcher.deregisterResponseHandler(requestId, responseHandler);
                return tlStatus;
            } else {// get the response!
                // Unknown result codes map to INVALID. A positive splash value sets the splash
                // flag.
                tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.getElseReturn(ipCheckResult.getResult(),TrafficLimiterStatusEnum.INVALID),
                        ipCheckResult.getRuleName(), ipCheckResult.getSplash() > 0, "0");
                return tlStatus;
            }

        } catch (Exception e) {
            tlStatus = new TrafficLimiterStatus(TrafficLimiterStatusEnum.SERVE_OKAY, "", false, "error");
            getLogger().log(e);
            return tlStatus;
        }
    }

    private Logger s_logger = null;

    /**
     * The logger is created on first use and reused after that.
     */
    private Logger getLogger() {
        if (s_logger == null) {
            s_logger = Logger.getInstance(JavaTrafficLimiterServiceImpl.class);
        }
        return s_logger;
    }

    /**
     * For the remote address, only the text after the first colon must parse as an integer.
     * "somehost:80" passes, and "somehost" is vetoed because substring(0) leaves "somehost".
     * Negative receive timeouts are vetoed, and zero is allowed. Property names are matched
     * case-insensitively.
     */
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        if (evt.getPropertyName().equalsIgnoreCase(TrafficLimiterClientConfigBean.REMOTE_ADDRESS.getName())) {
            try {// is the host address parse-able??
                String hostAddr = (String) evt.getNewValue();
                int idx = hostAddr.indexOf(':');
                Integer.parseInt(hostAddr.substring(idx + 1));
            } catch (Exception ex) {
                throw new PropertyVetoException(ex + "Illegal Format for specifying host address. Try..host:port", evt);
            }
        } else if (evt.getPropertyName().equalsIgnoreCase(TrafficLimiterClientConfigBean.RECV_TIMEOUT.getName())) {
            long timeOut = ((Long) evt.getNewValue()).longValue();
            if (timeOut < 0) {
                throw new PropertyVetoException("Time out value should be non negative", evt);
            }
        }
    }

    /**
     * Every change is logged, but only a remote-address change has an effect. The old transport is
     * disconnected and a new one is pointed at the parsed host and port. The vetoableChange check
     * lets the parse here proceed without a try block.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        getLogger().log(LogLevel.INFO,
                "Property " + evt.getPropertyName() + " changed from "
                        + evt.getOldValue() + " to " + evt.getNewValue());
        if (evt.getPropertyName().equalsIgnoreCase(TrafficLimiterClientConfigBean.REMOTE_ADDRESS.getName())) {
            String hostAddr = (String) evt.getNewValue();
            int idx = hostAddr.indexOf(':');
            String host = hostAddr.substring(0, idx);
            int port = Integer.parseInt(hostAddr.substring(idx + 1));
            InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
            if (m_networkTransport != null) {
                m_networkTransport.disconnect();
            }
            m_networkTransport = new NetworkTransport(remoteAddress);
        }
    }

    /**
     * Stops the dispatcher first, then detaches this object from the config bean and removes both
     * properties from the config manager, and finally closes the transport.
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

    public TrafficLimiterClientConfigBean getTrafficLimiterClientBean()
    {
        return m_config;
    }
    /**
     * Called by the dispatcher. A buffer position above zero means bytes were written into it, so
     * it is flipped for reading and parsed. Otherwise null is returned.
     */
    TrafficLimiterResponse readTrafficLimiterResponse(long timeout) throws IOException {
        TrafficLimiterResponse result = null;
        ByteBuffer buffer = ByteBuffer.allocate(TrafficLimiterResponse.size());
        m_networkTransport.recvBytes(buffer, timeout);
        if (buffer.position() > 0) {
            buffer.flip();
            result = new TrafficLimiterResponse(buffer);
        }
        return result;
    }
}
