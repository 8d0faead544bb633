/*
 * Wraps one asynchronous HTTP client from the ahc library for a single service configuration,
 * turning kernel Request objects into HttpRequestMessage instances and dispatching them. The
 * constructor attaches the markdown listener, runs setup (config objects, client, event pool
 * choice, monitor registration) and only after that marks the configuration completed. Every
 * instance shares a static I/O pool and a one-thread timeout scheduler built at class load, while
 * the shared event pool is built lazily under the class lock. All public send overloads funnel
 * into one private send that refuses work unless the status is MARK_UP and counts failures in
 * ServiceMarkdownHandler.
 */
package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.dependencyTracker.SvcDependencyMetricsCollector;
import com.ebay.kernel.executor.TaskExecutor;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;
import com.ebay.kernel.service.invocation.client.exception.SvcMarkdownException;
import com.ebay.kernel.service.invocation.client.http.Request;
import com.ebay.kernel.service.invocation.transport.http.NVPair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.ahc.AsyncHttpClient;
import org.apache.ahc.AsyncHttpClientCallback;
import org.apache.ahc.codec.HttpRequestMessage;
import org.apache.ahc.codec.ResponseFuture;
import org.apache.ahc.util.TimeMonitor;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;

public class NioAsyncHttpClientImpl implements NioAsyncHttpClient {

    /**
     * Compared case-insensitively in transferHeaders, so a header named this way goes to
     * setUserAgent instead of being added as an ordinary header.
     */
    private static final String USER_AGENT = "User-Agent";
    private static final String THREAD_POOL_NAME_SEPARATOR = "_";
    
    /**
     * The service name is appended to this to form the CAL transaction name, e.g. service "Foo"
     * gives "AsyncClient.Foo".
     */
    private static final String PARENT_CAL_EVENT_NAME = "AsyncClient.";

    /**
     * Assigned as a side effect of createGlobalIOThreadPool; it stays null if category creation
     * throws, and is then passed on to both global pool configs.
     */
    private static BeanConfigCategoryInfo s_globalThreadPoolCategoryInfo;
    private static NioThreadPoolConfig s_globalThreadPoolConfig;
    /**
     * GLOBAL_THREAD_POOL_NAME_PREFIX is declared below, but it is a compile-time constant, so it
     * already has its value when this static initializer runs.
     */
    private static final Executor s_globalThreadPool = createGlobalIOThreadPool();
    private static final String GLOBAL_THREAD_POOL_NAME_PREFIX = "Nio";

    /**
     * A single scheduler thread shared by every client instance, handed to each AsyncHttpClient
     * for its timeout handling.
     */
    private static final ScheduledExecutorService s_timeoutScheduler = createTimeoutScheduler();

    /**
     * Assigned once inside createGlobalEventThreadPool under the class lock, then shared by each
     * instance that enables event pools without a service-specific pool config.
     */
    private static volatile NioEventThreadPoolConfig s_globalEventThreadPoolConfig;
    private static volatile Executor s_globalEventThreadPool;
    /**
     * Set only when the service has its own event pool config; finalize shuts this down, while the
     * shared global event pool is never shut down by this class.
     */
    private Executor m_eventThreadPool;
    private static final String EVENT_THREAD_POOL_NAME_PREFIX = "NioEvent";

    /**
     * One per instance; NioSvcInvocationStatistics uses this object as the key for adding, looking
     * up and removing this client's monitor.
     */
    private AsyncHttpClient m_ahc;
    private ConfigurationDecoder m_configDecoder;
    private final NioSvcInvocationConfig m_svcConfig;
    private static Logger s_logger = null;
    /**
     * Shared by all instances; each request takes two increments, parent then child, so the first
     * request gets ids 1 and 2 when no other call interleaves.
     */
    private static final AtomicLong s_idGenerator = new AtomicLong(0);

    /**
     * Registered on the config as a property listener and also passed to every callback context,
     * so markups reset the count that send failures raise.
     */
    private ServiceMarkdownHandler m_serviceMarkdownHandler = new ServiceMarkdownHandler();

    /**
     * The NIO client always uses heap buffers allocated by
     * SimpleByteBufferAllocator.
     */
    static {
        // These are process-wide settings on the mina ByteBuffer class, so they apply to every
        // user of that class in the JVM, not just this client.
        if (ByteBuffer.isUseDirectBuffers()) {
            ByteBuffer.setUseDirectBuffers(false);
        }

        if (!(ByteBuffer.getAllocator() instanceof SimpleByteBufferAllocator)) {
            ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
        }
    }

    /**
     * The completed flag is set only after setup returns; if setup throws, the flag is never set.
     */
    public NioAsyncHttpClientImpl(NioSvcInvocationConfig svcConfig) {
        m_svcConfig = svcConfig;
        m_svcConfig.addPropertyChangeListener(m_serviceMarkdownHandler);
        setup();

        m_svcConfig.setClientConfigurationCompleted(true);
    }

    public NioSvcInvocationConfig getConfiguration() {
        return m_svcConfig;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void finalize() throws Throwable {
        if (getLogger().isDebugEnabled())
            getLogger().log(LogLevel.DEBUG, "in NioAsyncHttpClient finalize(): " + m_svcConfig.getServiceName());

        // The monitor is removed from the shared statistics and detached from the client before
        // the connections are destroyed.
        TimeMonitor monitor = NioSvcInvocationStatistics.getInstance().removeMonitor(m_ahc);
        m_ahc.removeMonitoringListener(monitor);
        
        // destroy all connections that belong to this AsyncHttpClient
        
        m_ahc.destroyAll();

        // shut down the instance event thread pool
        if (m_eventThreadPool != null) {
            if (getLogger().isDebugEnabled())
                getLogger().log(LogLevel.DEBUG, "shutting down instance event thread pool...");
            
            // m_eventThreadPool is only non-null when configureClient found a service-specific
            // event pool config, so only that private pool is shut down here.
            AhcThreadPoolFactory.getInstance().shutdown(m_eventThreadPool, m_svcConfig.getEventThreadPoolConfig().isUseCmdRunner());
        }
    }

    /**
     * Push mode: results arrive only through the callback, and the future built by the private
     * send is discarded.
     */
    public void send(Request request, NioAsyncCallback appCallback) throws BaseClientSideException {
        if (appCallback == null)
            throw new IllegalArgumentException("Failed to submit the request because the given appCallback is null.");

        send(request, appCallback, null, false);
    }

    /**
     * With useFuture true the request runs in pull mode and the future is returned; with false it
     * runs in push mode and null is returned even though a future was built.
     */
    public NioAsyncResponseFuture send(Request request, NioAsyncCallback appCallback, boolean useFuture)
    throws BaseClientSideException {
        if (appCallback == null)
            throw new IllegalArgumentException("Failed to submit the request because the given appCallback is null.");

        NioAsyncResponseFuture f = send(request, appCallback, null, useFuture);
        if (useFuture) {
            return f;
        }
        else {
            return null;
        }
    }

    /**
     * Pull mode without a callback; the ahc client is given the queue, and register afterwards
     * links the ahc future to its wrapper.
     */
    public NioAsyncResponseFuture send(Request request, CompletionQueue completionQueue)
    throws BaseClientSideException {
        return send(request, null, completionQueue, true);
    }

    /**
     * Pull mode with neither callback nor queue, so the returned future is the caller's only way
     * to get the result.
     */
    public NioAsyncResponseFuture send(Request request) throws BaseClientSideException {
        return send(request, null, null, true);
    }

    /**
     * The status check runs before any work, so a marked-down service throws SvcMarkdownException
     * without raising the failure count. Any later Throwable, including Errors and the
     * BaseClientSideException from RequestMessage.create, raises the consecutive failure count and
     * is rewrapped.
     */
    private NioAsyncResponseFuture send(Request request, NioAsyncCallback appCallback,
                                        CompletionQueue completionQueue, boolean isPullMode)
    throws BaseClientSideException {
        // Reject the request while the service is not marked up
        if (m_svcConfig.getServiceStatus() != SvcChannelStatus.MARK_UP) {
            String msg = String.format("Service %s is marked down with status %s",
                                       m_svcConfig.getServiceName(), m_svcConfig.getServiceStatus().getName());
            getLogger().log(LogLevel.ERROR, msg);
            throw new SvcMarkdownException(msg, m_svcConfig.getServiceStatus());
        }

        try {
            // Convert the client request object to a corresponding AHC object
            CallbackContainer.CallbackContext context = createCallbackContext(request, appCallback);
            // The container must exist before the message, which takes it as its callback; the
            // message is then set back on the container, so each refers to the other.
            CallbackContainer cb = new CallbackContainer(context);
            HttpRequestMessage message = RequestMessage.getInstance().create(request, cb, m_svcConfig, m_configDecoder, isPullMode);
            cb.setRequestMessage(message);

            // When no completion queue is given, null is passed to sendRequest.
            BlockingQueue<ResponseFuture> q = null;
            if (completionQueue != null) {
                q = completionQueue.getQueue();
            }

            // Dispatch the request
            SvcDependencyMetricsCollector.logServiceCalls(m_svcConfig.getServiceName(), request.getHost());
            ResponseFuture rf = m_ahc.sendRequest(message, q);
            NioAsyncResponseFuture narf = new NioAsyncResponseFuture(rf, request);

            if (request.isChunkedEncoding()) {
                // For chunked requests the caller streams the body through the output stream taken
                // from the ahc future; getRequestOuputStream is spelled as the library declares
                // it.
                narf.setRequestOutputStream(rf.getRequestOuputStream());
            }

            if (completionQueue != null) {
                completionQueue.register(rf, narf);
            }

            return narf;
        } catch (Throwable t) {
            m_serviceMarkdownHandler.incrementFailureCount();
            String msg = "Unexpected send error: " + t;
            getLogger().log(LogLevel.ERROR, msg);
            throw new BaseClientSideException(msg, t);
        }
    }

    /**
     * Takes the start time from nanoTime and draws the parent and child ids, then sends an
     * immediate "AsyncCb" CAL event whose data links them, e.g. "id=5&ci=6" for ids 5 and 6.
     */
    private CallbackContainer.CallbackContext createCallbackContext(Request request, NioAsyncCallback appCallback) {
        long requestStartTime = System.nanoTime();
        long parentId = s_idGenerator.incrementAndGet();
        long childId = s_idGenerator.incrementAndGet();
        String cbTransactionName = PARENT_CAL_EVENT_NAME + m_svcConfig.getServiceName();
        CallbackContainer.CalLogInfo calLogInfo = new CallbackContainer.CalLogInfo(CalServiceFactory.getCalService().getCalThreadId(),
                                               parentId, childId, cbTransactionName, requestStartTime);
        CallbackContainer.CallbackContext context = new CallbackContainer.CallbackContext(request, this, appCallback,
                                                      m_serviceMarkdownHandler, calLogInfo);

        StringBuilder sb = new StringBuilder(40);
        sb.append("id").append("=").append(parentId).append("&");
        sb.append("ci").append("=").append(childId);
        CalEventHelper.sendImmediate("AsyncCb", cbTransactionName, "0", sb.toString());

        return context;
    }

    TimeMonitor getMonitor() {
        return NioSvcInvocationStatistics.getInstance().getMonitor(m_ahc);
    }

    /**
     * The order matters: the connection config must exist before the client because its timeout is
     * read there, configureClient and the decoder need m_ahc, and the monitor is registered last.
     */
    private void setup() {
        setupConfig();

        m_ahc = new AsyncHttpClient(m_svcConfig.getConnectionConfig().getConnectionTimeoutInMs(),
                                    s_globalThreadPool, s_timeoutScheduler);
        m_configDecoder = new ConfigurationDecoder(m_ahc, m_svcConfig);
        configureClient();

        // monitoring support.  Register this AHC with the NIO stats
        TimeMonitor monitor = new TimeMonitor();
        NioSvcInvocationStatistics.getInstance().addMonitor(m_ahc, m_svcConfig.getServiceName(),
                                                            m_svcConfig.getConfigCategoryId(), monitor);
        m_ahc.addMonitoringListener(monitor);
    }

    private void setupConfig() {
        setupConnectionConfig(m_svcConfig);
        setupHttpConfig(m_svcConfig);
    }

    /**
     * Reuses the existing connection config or creates one on the service config; setupConfig
     * ignores the return value and calls this only for that creation.
     */
    private NioConnectionConfig setupConnectionConfig(NioSvcInvocationConfig config) {
        NioConnectionConfig c = config.getConnectionConfig();
        if (c == null) {
            c = config.createConnectionConfig();
        }

        return c;
    }

    private NioHttpConfig setupHttpConfig(NioSvcInvocationConfig config) {
        NioHttpConfig c = config.getHttpConfig();
        if (c == null) {
            c = config.createHttpConfig();
        }

        return c;
    }

    /**
     * Runs once during class initialization. If category creation fails, the error is only logged
     * and the pool is still built with a null category info.
     */
    private static Executor createGlobalIOThreadPool() {
        try {
            // Register global I/O thread pool configuration properties
            s_globalThreadPoolCategoryInfo =
                BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
                    "ebay.kernel.nio.ahc.GlobalThreadPoolConfig",
                    "ebay.kernel.nio.ahc.GlobalThreadPoolConfig",
                    "ebay.kernel.nio.ahc",
                    true,
                    true,
                    null,
                    "NIO asynchronous HTTP Client global thread pool configuration");
        } catch (ConfigCategoryCreateException e) {
            getLogger().log(LogLevel.ERROR, e);
        }

        s_globalThreadPoolConfig = new NioThreadPoolConfig(s_globalThreadPoolCategoryInfo,
                                                           900L);
        // Produces a name of the form "Nio_IO_" followed by the current time in milliseconds.
        String poolName = buildThreadPoolName(GLOBAL_THREAD_POOL_NAME_PREFIX, "IO", true);
        // The result is passed below where a ThreadPoolExecutor is expected, so TaskExecutor is a
        // ThreadPoolExecutor subtype; this cast throws during class load if the factory returns
        // another type.
        TaskExecutor executor = (TaskExecutor) AhcThreadPoolFactory.getInstance(). 
            createExecutor(poolName, s_globalThreadPoolConfig.getKeepAliveTimeInSec(),
                           null, s_globalThreadPoolConfig.getBeanConfigCategoryInfo());

        // Keeps the live pool's keep-alive time in step with later edits of
        // KEEP_ALIVE_TIME_IN_SEC.
        s_globalThreadPoolConfig.addPropertyChangeListener(
                new NioThreadPoolPropertyChangeListener(executor, NioThreadPoolConfig.KEEP_ALIVE_TIME_IN_SEC));

        return executor;
    }

    private static ScheduledExecutorService createTimeoutScheduler() {
        String tpName = buildThreadPoolName(GLOBAL_THREAD_POOL_NAME_PREFIX, "TimeoutScheduler", true);
        // The cast on the next line holds because newScheduledThreadPool returns a
        // ScheduledThreadPoolExecutor, which extends ThreadPoolExecutor.
        ScheduledExecutorService tp = Executors.newScheduledThreadPool(1,
                new AhcThreadPoolFactory.AhcThreadFactory(tpName));
        ((ThreadPoolExecutor) tp).setKeepAliveTime(900L,
                                                   TimeUnit.SECONDS);
        return tp;
    }

    /**
     * An instance method that builds static state, so it locks on the class and checks for null
     * inside the lock; concurrent first callers therefore build exactly one pool, and each gets
     * the same object back.
     */
    private Executor createGlobalEventThreadPool() {
        // Register NIO AHC event thread pool configuration properties
        synchronized (NioAsyncHttpClientImpl.class) {

            if (s_globalEventThreadPool == null) {
                s_globalEventThreadPoolConfig =
                    new NioEventThreadPoolConfig(s_globalThreadPoolCategoryInfo,
                                                 900L,
                                                 false,
                                                 null);

                // Produces a name of the form "NioEvent_Global_" followed by the current time in
                // milliseconds.
                String poolName = buildThreadPoolName(EVENT_THREAD_POOL_NAME_PREFIX, "Global", true);
                s_globalEventThreadPool =
                    AhcThreadPoolFactory.getInstance().createExecutor(poolName,
                                                                      s_globalEventThreadPoolConfig.getKeepAliveTimeInSec(),
                                                                      null,
                                                                      s_globalEventThreadPoolConfig.getBeanConfigCategoryInfo());
                s_globalEventThreadPoolConfig.addPropertyChangeListener(
                        new NioThreadPoolPropertyChangeListener((ThreadPoolExecutor) s_globalEventThreadPool,
                                                                NioEventThreadPoolConfig.EVENT_TP_KEEP_ALIVE_TIME_IN_SEC));
            }
        }

        return s_globalEventThreadPool;
    }

    /**
     * Lazy creation without locking; the logger is keyed by the NioAsyncHttpClient interface
     * rather than this implementation class.
     */
    private static Logger getLogger() {
        if (s_logger == null) {
            s_logger = Logger.getInstance(NioAsyncHttpClient.class);
        }

        return s_logger;
    }

    /**
     * ("NioEvent", "Foo", false) gives "NioEvent_Foo", and with true it gives "NioEvent_Foo_" plus
     * the current milliseconds, which keeps names distinct between pools built at different
     * moments.
     */
    private static String buildThreadPoolName(String prefix, String svcName, boolean appendSystemTime) {
        StringBuilder sb = new StringBuilder(50);
        sb.append(prefix).append(THREAD_POOL_NAME_SEPARATOR);
        sb.append(svcName);
        if (appendSystemTime) {
            sb.append(THREAD_POOL_NAME_SEPARATOR);
            sb.append(System.currentTimeMillis());
        }

        return sb.toString();
    }

    /**
     * There are three outcomes: event pools disabled leaves the client untouched; enabled without
     * a service config uses the shared global pool; enabled with a config builds a private pool
     * named after the service.
     */
    private void configureClient() {
        NioEventThreadPoolConfig etpConfig = m_svcConfig.getEventThreadPoolConfig();
        
        if (m_svcConfig.isUseEventThreadPool()) {
            // without a service specific config the shared global event thread pool is used
            Executor tp = null;
            if (etpConfig == null) {
                tp = createGlobalEventThreadPool();
            }
            else {
                String poolName = buildThreadPoolName(EVENT_THREAD_POOL_NAME_PREFIX,
                                                      m_svcConfig.getServiceName(),
                                                      !etpConfig.isUseCmdRunner());
                m_eventThreadPool = AhcThreadPoolFactory.getInstance().createExecutor(poolName,
                                                                                      etpConfig.getKeepAliveTimeInSec(),
                                                                                      etpConfig.getCmdRunnerProps(),
                                                                                      etpConfig.getBeanConfigCategoryInfo());
                tp = m_eventThreadPool;
                // The keep-alive listener, which casts the pool to ThreadPoolExecutor, is attached
                // only when no command runner is used.
                if (etpConfig.isUseCmdRunner() == false) {
                    etpConfig.addPropertyChangeListener(
                            new NioThreadPoolPropertyChangeListener((ThreadPoolExecutor) m_eventThreadPool,
                                                                    NioEventThreadPoolConfig.EVENT_TP_KEEP_ALIVE_TIME_IN_SEC));
                }
            }

            m_ahc.setEventThreadPool(tp);
        }
    }

    /**
     * Applies keep-alive changes for one property to one executor, matching the property by
     * identity and ignoring events for any other property.
     */
    private static final class NioThreadPoolPropertyChangeListener implements PropertyChangeListener {

        private final ThreadPoolExecutor m_executor;
        private final BeanPropertyInfo   m_propertyInfo;

        private NioThreadPoolPropertyChangeListener(ThreadPoolExecutor executor, BeanPropertyInfo propertyInfo) {
            m_executor = executor;
            m_propertyInfo = propertyInfo;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            BeanPropertyInfo i = BaseConfigBean.getBeanPropertyInfo(evt);
            if (i == m_propertyInfo) {
                // The new value must arrive as an Integer, which is unboxed and widened to long;
                // setKeepAliveTime is called only when the value differs from the current one.
                long newValue = (Integer) evt.getNewValue();
                long currentValue =
                    m_executor.getKeepAliveTime(NioThreadPoolConfig.DFLT_KEEP_ALIVE_TIME_UNIT);
                if (currentValue != newValue) {
                    m_executor.setKeepAliveTime(newValue, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Tracks consecutive failures: send raises the count, and it falls back to zero through
     * clearFailureCount or when SERVICE_CHANNEL_STATUS changes to MARK_UP; other status changes
     * leave it untouched.
     */
    static final class ServiceMarkdownHandler implements PropertyChangeListener {
        private final AtomicInteger m_consecutiveFailures = new AtomicInteger(0);

        /**
         * Returns the new count, e.g. 3 after the third failure since the last reset.
         */
        int incrementFailureCount() {
            return m_consecutiveFailures.incrementAndGet();
        }

        void clearFailureCount() {
            m_consecutiveFailures.set(0);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            BeanPropertyInfo i = BaseConfigBean.getBeanPropertyInfo(evt);
            if (i == NioSvcInvocationConfig.SERVICE_CHANNEL_STATUS) {
                SvcChannelStatus newStatus = (SvcChannelStatus) evt.getNewValue();
                if (newStatus == SvcChannelStatus.MARK_UP) {
                    /*
                     * Svc was marked up so just reset the consecutive
                     * failure count
                     */
                    m_consecutiveFailures.set(0);
                }
            }
        }
    }

    /**
     * A stateless singleton that converts a Request into an HttpRequestMessage for the ahc client.
     */
    static class RequestMessage {
        private final static RequestMessage s_instance = new RequestMessage();
        private final static String AUTHORIZATION_PREFIX = "Authorization: ";
        private final static String AUTHORIZATION_HEADER = "Authorization";
        /**
         * The length of "Authorization: ", 15 characters, used to skip past the prefix.
         */
        private final static int AUTHORIZATION_HEADER_LEN = AUTHORIZATION_PREFIX.length();

        static RequestMessage getInstance() {
            return s_instance;
        }

        /**
         * Configured properties are decoded onto the message first, and request-specific values
         * are applied afterwards. Note that a configured host or port is written into the caller's
         * Request object itself.
         */
        HttpRequestMessage create(Request request, AsyncHttpClientCallback cb,
                                  NioSvcInvocationConfig config, ConfigurationDecoder configDecoder, boolean isPullMode)
        throws BaseClientSideException {
            try {
                // Configured host and port replace the request's host unless the ignore flag is
                // set, and only when at least one of them is non-null.
                if (!config.isIgnoreConfigedSvcHost()) {
                    String configedHost = config.getSvcHost();
                    String configedPort = config.getSvcPort();
                    if (configedHost != null || configedPort != null) {
                        request.resetHost(configedHost, configedPort);
                    }
                }

                String urlStr = request.getURL();
                String protocol = request.getProtocol();
                // The protocol string is prepended when the URL does not already start with it; a
                // malformed result throws MalformedURLException, an IOException that is wrapped
                // below.
                URL url = (urlStr.startsWith(protocol)) ? new URL(urlStr) : new URL(protocol + urlStr);

                HttpRequestMessage message = new HttpRequestMessage(url, cb);

                // set configured properties
                configDecoder.decode(config, message); // may throw exception

                message.setRequestMethod(request.getMethod());
                transferHeaders(request, message);
                message.setStreamResponse(config.getUseResponseStreaming());
                message.setPullStreamResponse(isPullMode);

                // Only the text after "Authorization: " becomes the header value.
                String authCredentials = getAuthorizationCredentials(request.getAuthorization());
                if (authCredentials != null) {
                    message.addHeader(AUTHORIZATION_HEADER, authCredentials);
                }

                transferParameters(request, message);
                byte[] body = request.getBody();
                if (body != null)
                    message.addContent(body);

                message.setRequestChunked(request.isChunkedEncoding());
                message.setChunkSize(request.getChunkSize());
                message.setMaxMemoryFootprint(request.getMaxMemoryFootprint());
                // The redirection limit is set only when a request config exists.
                if (config.getRequestConfig() != null) {
                    message.setRedirectionMaxSize(config.getRequestConfig().getRedirectionLimit());
                }

                return message;
            } catch (IOException e) {
                throw new BaseClientSideException("Unexpect error while creating HttpRequestMessage:", e);
            }
        }

        private void transferParameters(Request request, HttpRequestMessage message) {
            List<NVPair> params = request.getAllParameters();
            if (params != null) {
                for (NVPair param : params) {
                    message.setParameter(param.getName(), param.getValue());
                }
            }
        }

        private void transferHeaders(Request request, HttpRequestMessage message) {
            NVPair[] headers = request.getHeaders();
            // Iterating requires getHeaders to return an array; a null array throws
            // NullPointerException, which send turns into BaseClientSideException.
            for (NVPair header : headers) {
                if (header.getName().equalsIgnoreCase(USER_AGENT)) {
                    // the user agent is set through its own setter
                    message.setUserAgent(header.getValue());
                }
                else {
                    message.addHeader(header.getName(), header.getValue());
                }
            }
        }

        /**
         * "Authorization: Basic abc" gives "Basic abc". indexOf matches the prefix anywhere in the
         * string, so "xAuthorization: y" gives "y". Null input, a missing prefix, or nothing after
         * the prefix all give null, and no header is added.
         */
        private String getAuthorizationCredentials(String authorization) {
            if (authorization == null)
                return null;

            int i = authorization.indexOf(AUTHORIZATION_PREFIX);
            if (i != -1) {
                int start = i + AUTHORIZATION_HEADER_LEN;
                if (start < authorization.length()) {
                    return authorization.substring(start);
                }
            }

            return null;
        }
    }
}
