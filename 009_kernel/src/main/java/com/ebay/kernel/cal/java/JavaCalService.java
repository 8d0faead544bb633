package com.ebay.kernel.cal.java;

import com.ebay.kernel.cal.CalMessageHelper;
import com.ebay.kernel.cal.CalTimeOfDay;
import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;
import com.ebay.kernel.cal.JavaHighResTimer;
import com.ebay.kernel.cal.StringArrayMessage;
import com.ebay.kernel.cal.StringMessage;
import com.ebay.kernel.cal.java.metrics.CalMetricsServiceFactory;
import com.ebay.kernel.cal.java.metrics.CalMetricsStatType;
import com.ebay.kernel.cal.java.metrics.ICalMessageStatsRecorder;
import com.ebay.kernel.cal.java.metrics.IMetricsEventListener;
import com.ebay.kernel.cal.java.metrics.IMetricsService;
import com.ebay.kernel.cal.java.qos.ICalQosConnection;
import com.ebay.kernel.cal.java.qos.IQosService;
import com.ebay.kernel.cal.java.qos.QosServiceFactory;
import com.ebay.kernel.cal.java.sample.CalSamplingManager;
import com.ebay.kernel.cal.java.sample.ICalMessageEmitter;
import com.ebay.kernel.cal.java.sample.ICalSamplePolicy;
import com.ebay.kernel.cal.java.sample.ICalSamplePolicyLoader;
import com.ebay.kernel.cal.java.sample.ICalSampler;
import com.ebay.kernel.cal.java.sample.ICalSamplerHolder;
import com.ebay.kernel.cal.mxbean.CalClientConfigMXBean;
import com.ebay.kernel.cal.mxbean.CalClientConfigMXBeanImpl;
import com.ebay.kernel.cal.mxbean.CalSamplingConfigMXBeanImpl;
import com.ebay.kernel.cal.util.CalClientUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.AttributeChangeNotification;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Core processing for Java based CAL client.
 *
 */
public final class JavaCalService implements ICalService, NotificationListener, NotificationFilter, VetoableChangeListener {
	private static final long serialVersionUID = 1L;

    /** The mbean which controls the configuration of this bean. */
    private final CalClientConfigMXBean         m_configBean;

    /** Host name/address used by the cal client. */
    private String                              m_hostAddr          = "localhost";

    /** Host port used by the cal client. */
    private int                                 m_hostPort          = 1118;

    /** Throttle, used to throttle the max traffic sent, 0 = unlimited. */
    private int                                 m_throttle          = 0;

    /** Number of write requests which have failed since last successful write. */
    private AtomicInteger                       m_failedWrites      = new AtomicInteger(0);

    /** Timestamp used for throttling algorithm. */
    private long                                m_throttleTimeMark  = System.currentTimeMillis();

    /** The header message for the PAN. */
    private ICalMessage                         m_headerMessage     = null;

    /** The metrics reporting service. */
    private IMetricsService                     m_metricsService;

    /** The quality of service is for message delivery. */
    private IQosService                         m_qosService;

    /** Abstraction over the underlying network transport. */
    private final ICalNetworkTransportFactory   m_networkTransportFactory;

    /** Implementation used for network transport. */
    private ICalNetworkTransport                m_javacalClient     = null;

    /** Transaction level. */
    private final ICalTransactionLevel          m_transactionLevel;

    /** Instance number unique in a list of services. */
    private final int                           m_instanceNumber;

    /**
     * This class manages thread data. Characteristics of threads
     * are maintained per thread.
     */
    private final ThreadLocal<JavaCalThreadState> m_threadState = new ThreadLocal<JavaCalThreadState>() {
        @Override
        protected JavaCalThreadState initialValue() {
            return new JavaCalThreadState();
        }
    };

    static class MasterStatus {
        private final Map<String,Object>  m_propertiesHeaders = new LinkedHashMap<String, Object>();

        /** Ordered collection of all running JavaCalService objects. */
        private final List<WeakReference<JavaCalService>> m_services;

        public MasterStatus() {
            m_services = new ArrayList<WeakReference<JavaCalService>>();
            m_propertiesHeaders.put("instance", "state");
        }

        public URL getXslUrl() {
            return this.getClass().getResource("JavaCalServiceComponent.xsl");
        }
        public String getAlias() { return null; }
        public String getName() { return JavaCalService.class.getName(); }
       /**
        * The status reporter returns "pseudo-JMX" items.
        * This allows the service to be polled for all running instances.
        *
        * @see javax.management.Attribute
        * @return the list of all properties for all running CAL services.
        */
        public List getProperties() {
            removeObsolete();
            final List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
            synchronized (m_services) {
                for (WeakReference<JavaCalService> ref : m_services) {
                    JavaCalService service = ref.get();
                    // Services without a transport yet, or already garbage collected, are left out
                    // of the report.
                    if ((service != null) && (service.m_javacalClient != null)) {
                        HashMap<String,Object> map = new HashMap<String,Object>();
                        // Values are wrapped in objects whose toString reads the service when
                        // rendered, so host and instance reflect the values at that time; state is
                        // captured once per call.
                        map.put("instance", new Object() {@Override public String toString() {
                                return Integer.toString(service.m_instanceNumber);
                            }});
                        map.put("host", new Object() {@Override public String toString() {
                                return service.m_configBean.getRemoteAddress();
                            }});
                        final BaseClient.State state = service.m_javacalClient.getState();
                        map.put("state", new Object() {@Override public String toString() {return state.name();}});
                        map.put("status", new Object() {@Override public String toString() {
                                switch (state) {
                                case CONNECTED: return "GOOD";
                                case DISCONNECTED: return "BAD";
                                default: return "IFY";
                                }
                            }});
                        list.add(map);
                    }
                }
            }
            // TODO : Return immutable list
            return list;
        }
        /**
         * Entries whose service has been garbage collected are dropped so the list does not grow
         * with dead references.
         */
        private void removeObsolete() {
            synchronized (m_services) {
                Iterator<WeakReference<JavaCalService>> iter = m_services.iterator();
                while (iter.hasNext()) {
                    JavaCalService service = iter.next().get();
                    if (service == null) {
                        iter.remove();
                    }
                }
            }
        }
        public void add(JavaCalService service) {
            synchronized (m_services) {
                // Only weak references are held so registration here never keeps a service alive.
                m_services.add(new WeakReference<JavaCalService>(service));
            }
        }
        public String getStatus() { return "Intialized"; }
    }

    private static final MasterStatus s_masterStatus = new MasterStatus();

    public static MasterStatus getMasterStatus() { return s_masterStatus; }

    /** Instance number for all running instances of the cal service. */
    private static int s_instanceNumber = 0;

    /**
     * Constructor, initializes the CAL client.
     * @param configBean - the configuration mbean for the client.
     * @param transactionLevel - transaction manager.
     */
    public  JavaCalService(
            final CalClientConfigMXBean configBean,
            final ICalTransactionLevel transactionLevel) {
        this(configBean, transactionLevel, true);
    }

    /**
     * Constructor, initializes the CAL client.
     * @param configBean - the configuration mbean for the client.
     * @param transactionLevel - transaction manager.
     * @param verifyChannel - attempt to connect to the channel now.
     */
    public  JavaCalService(
            final CalClientConfigMXBean configBean,
            final ICalTransactionLevel transactionLevel,
            boolean verifyChannel) {
        this(configBean, null, transactionLevel, verifyChannel);
    }

    /**
     * Trigger an error on the next write.
     */
    public void causePause() {
        m_threadState.get().causePause();
    }
    /**
     * Constructor, initializes the CAL client.
     * @param configBean - the configuration mbean for the client.
     * @param networkTransportFactory - create the network transport
     * @param transactionLevel - transaction manager.
     * @param verifyChannel - attempt to connect to the channel now.
     */
    public  JavaCalService(
            final CalClientConfigMXBean configBean,
            final ICalNetworkTransportFactory networkTransportFactory,
            final ICalTransactionLevel transactionLevel,
            boolean verifyChannel) {
        // TODO : Only add if enabled
        s_masterStatus.add(this);
        m_configBean = configBean;
        if (networkTransportFactory == null) {
            m_networkTransportFactory = new ICalNetworkTransportFactory() {
                @Override
                public ICalNetworkTransport createNetworkTransport(String hostname, int port, boolean verifyChannel) {
                    // Unlike the other settings, the 4108 argument comes from no configuration
                    // value.
                    BaseClient baseClient = new BaseClient(
                            m_configBean.getConnectionTimeoutMs(),
                            m_configBean.getTcpSendBufferSize(),
                            m_configBean.isTcpNoDelay(),
                            4108,
                            m_configBean.getConnectionFlushMs(),
                            m_configBean.getPublisherVersion(),
                            m_configBean.isCompressed()) {
                        @Override
                        public void causePause() {
                            m_threadState.get().causePause();
                        }
                    };
                    baseClient.init(hostname, port, verifyChannel);
                    return baseClient;
                }
            };
        } else {
            m_networkTransportFactory = networkTransportFactory;
        }
        // Instance numbers come from an unsynchronized static counter, so concurrent construction
        // may hand out duplicates.
        m_instanceNumber = s_instanceNumber++;
        m_transactionLevel = transactionLevel;
        init(verifyChannel);
        // The sampling holders are assigned after init, so a write issued during init would see
        // them as null if sampling were enabled.
        samplerHolder = CalSamplingManager.getInstance();
        policyHolder = CalSamplingManager.getInstance();

    }
    void setCalSamplePolicyHolder(ICalSamplePolicyLoader policyHolder) {
        this.policyHolder = policyHolder;
    }


    /**
     * initialization for the Cal Client.
     * @param verifyChannel - attempt to connect to the channel now.
     */
    private void init(boolean verifyChannel) {
        // The header cache is cleared first so the first write builds the header from the current
        // configuration values.
        resetHeaderData();
        InternalCalLogger.log("Initializing Java CAL Client to", m_configBean.getRemoteAddress());
        initializeClientConfigBean();
        initializeMetrics();
        initializeQoS();
        // The connection event is fired before the transport exists, so handlers must not use
        // m_javacalClient yet.
        m_qosService.fireConnectionEvent(this); // TODO : Should be a CAL message ??
        m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr, m_hostPort, verifyChannel);
    }

    /**
     * Initialize the Cal Client Configuration bean.
     */
    private void initializeClientConfigBean() {
        String hostAddr = m_configBean.getRemoteAddress();
        if (hostAddr != null && hostAddr.length() > 0) {
                // An address without a colon uses the default port 1118; anything after the first
                // colon must parse as an integer or construction fails with NumberFormatException.
                int index = hostAddr.indexOf(':');
                if (index < 0) {
                    // missed the port.
                    m_hostAddr = hostAddr;
                    m_hostPort = 1118;
                }
                else {
                    m_hostAddr = hostAddr.substring(0, index);
                    m_hostPort = Integer.parseInt(hostAddr.substring(index+1));
                }
                // register listener
                ((NotificationBroadcasterSupport) m_configBean).addNotificationListener(this, null, null);
                ((CalClientConfigMXBeanImpl)m_configBean).addVetoableChangeListener(this);
            }
        else {
            // An empty or null remote address aborts construction, before metrics, QoS or
            // transport are created.
            throw new RuntimeException("remote address cannot be null or zero length");
            }
    }

    /**
     * Initialize metrics reporting service.
     */
    private void initializeMetrics() {
        //TODO metrics interval configuration is currently determined in a default
        //manner or in the MetricsService constructor.  Make this configurable.
        MetricsEventListener eventListener = new MetricsEventListener();
        m_metricsService = CalMetricsServiceFactory.create(getCalClientConfigMXBean(), eventListener, m_instanceNumber);
    }

    /**
     * Metrics Event Listener.
     */
    class MetricsEventListener implements IMetricsEventListener {
        @Override
        public boolean statUpdate(String statName, long value) {
            final StringBuilder dataBuf = new StringBuilder(statName);
            dataBuf.append("=");
            dataBuf.append(value);
            final ICalMessage calMsg = CalMessageHelper.buildHeartBeatMessage("CalClient", "Metrics", "0", dataBuf.toString());
            final boolean success = write(calMsg);
            return success;
        }

        @Override
        public void threadDeath(long threadId) {
            final ICalMessage calMsg = CalMessageHelper.buildThreadDestroyEventMessage("CalClient", "ThreadDestroy", "0", Long.toString(threadId));
            write(calMsg);
        }
    }

    /**
     * Initialize quality of service.
     */
    private void initializeQoS() {
        QosConnection qosConnection = new QosConnection();
        m_qosService = QosServiceFactory.create(qosConnection,
                                                m_configBean.getQosBufferSize(),
                                                m_configBean.getQosConnectionRecoverTime(),
                                                m_configBean.getConnectionPollTimeMs(),
                                                m_instanceNumber);
    }

    /**
     * QoS Connection Strategy.
     */
    class QosConnection implements ICalQosConnection {

        @Override
        public void disconnectChannel() {
            m_javacalClient.disconnectChannel();
        }

        @Override
        public void dropCriticalMessage(ICalMessage calMessage) {
            // Currently just a counter, no statistical model
            ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.get().getThreadId());
            recorder.recordMessage(calMessage.size(), CalMetricsStatType.CRITICAL_DROPPED);
        }

        @Override
        public void dropNonCriticalMessage(ICalMessage calMessage) {
            // Currently just a counter, no statistical model
            ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.get().getThreadId());
            recorder.recordMessage(calMessage.size(), CalMetricsStatType.NON_CRITICAL_DROPPED);
        }

        @Override
        public int getTransactionLevel() {
            return m_transactionLevel.getTransactionLevel();
        }
        @Override
        public boolean establishConnection() throws IOException {
            return m_javacalClient.verifyConnection();
        }
        @Override
        public boolean isMessageCritical(ICalMessage calOrigMessage) {
            boolean isCritical =
                m_configBean.isMessageCritical(calOrigMessage.messageClass(),
                        calOrigMessage.messageType());
            return isCritical;
        }

        @Override
        public boolean recoverSimulateDisconnect() {
            return JavaCalService.this.recoverSimulateDisconnect();
        }

        @Override
        public void sendReconnectMessage(CalTimeOfDay disConnectTimeOfDay, String exceptionString) {
            ICalMessage calMsgNew = CalMessageHelper.buildEventMessage("CalClient", "DisConnCode", exceptionString, disConnectTimeOfDay.asString());
            // The reconnect notice goes straight to the publisher, bypassing QoS and metrics.
            sendToCalPublisher(calMsgNew);
        }

        @Override
        public boolean writeMessage(ICalMessage message) {
            return sendToCalPublisher(message);
        }
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.ICalService#updateXslLabel(java.lang.String)
     */
    @Override
    public void updateXslLabel(String label) {
        m_configBean.setXslBuildLabel(label);

        // Reset the buffers now so the xslt is pushed to the
        // PAN when the next write is issued.
        resetHeaderData();
    }

    /**
     * Get the header message for each connection. Build if necessary.
     *
     * @return the CAL header message
     */
    private synchronized ICalMessage getHeaderMessage() {
        // The header is built once and cached until resetHeaderData clears it; both methods
        // synchronize on this service.
        if (m_headerMessage == null) {
            String headerString = CalEncoder.buildHeaderString( m_configBean.getPoolname(),
                            m_configBean.getMachineName(),
                            CalClientUtils.getHostAddress(),
                            m_configBean.getEnvironment(),
                            m_configBean.getCodeBuildLabel(),
                            m_configBean.getXslBuildLabel(),
                            m_configBean.getStartTime());
            m_headerMessage = new StringMessage(headerString);
        }
        return m_headerMessage;
    }

    /**
     * Resets the cached headers & buffers so they are forced to be recreated.
     */
    private synchronized void resetHeaderData() {
        m_headerMessage = null;
    }

    /**
     * The common code used to send the message to the CAL service.
     *
     * @param message CAL message.
     * @return true if successful, false otherwise.
    */
    private boolean sendToCalPublisher(ICalMessage message) {
        // A null message counts as sent and does not touch the failed-write counter.
        if (message == null) {
            return true;
        }

        if (m_throttle > 0) {
            throttle();
        }

        boolean success = false;
        try {
            JavaCalThreadState threadState = m_threadState.get();

            // The header must precede the first message on every new connection. Thread state
            // tracks which connection number this thread last sent a header on, so a reconnect
            // makes every thread resend it once before its next message.
            if (threadState.shouldSendHeader(m_javacalClient.connectionNumber())
            ) {
                // Always send the header before a message if need be.
                ByteBuffer bytes = getHeaderByteBuffer();
                if (bytes != null) {
                    boolean bytesSent = m_javacalClient.sendBytes(bytes);
                    if (bytesSent) {
                        // The thread's channel is recorded only when the header bytes were
                        // accepted, so a failed header send is retried before the next message.
                        threadState.updateChannel(m_javacalClient.connectionNumber());
                    }
                }
                // SQL ids already announced belong to the old connection; after a header resend
                // the server side must be told about each SQL statement again, so the per-thread
                // cache is dropped.
                m_threadState.get().clearSqlHashMap();
            }
            ByteBuffer messageBuffer = CalEncoder.buildMessage(message, m_threadState.get().getThreadId(), m_configBean.getStartTime());
            success = m_javacalClient.sendBytes(messageBuffer);

            // TODO : Shield the simulate disconnect
            if (!success) {
                // A simulated disconnect is left to the QoS recovery path; only a real
                // DISCONNECTED or CONNECTION_PENDING state raises a disconnect event here.
                if (m_javacalClient.getState() != BaseClient.State.SIMULATED_DISCONNECT) {
                    if ((m_javacalClient.getState() == BaseClient.State.DISCONNECTED)
                            || (m_javacalClient.getState() == BaseClient.State.CONNECTION_PENDING)) {
                        m_qosService.fireDisconnectEvent(this, null);
                    }
                }
            }
        } catch (NetworkBufferOverflowException e) {
            m_qosService.fireBufferOverrunEvent(this, e);
            // hasCausedPause(true) is checked so a failure raised on purpose through causePause
            // goes to the transport's error log, while a genuine failure goes to the internal
            // logger.
            if (m_threadState.get().hasCausedPause(true)) {
                m_javacalClient.logError(e);
            } else {
                InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200), e));
            }
            success = false;
        } catch (IOException e) {
            m_qosService.fireDisconnectEvent(this, e);
            if (m_threadState.get().hasCausedPause(true)) {
                m_javacalClient.logError(e);
            } else {
                InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200), e));
            }
            success = false;
        } catch (Exception e) {
            // TODO Fix : SHould be handled by Qos now
            // something messed up with the connection
            e.printStackTrace();
            m_javacalClient.logError(e);
            success = false;
        }
        // Failed writes accumulate until the next success, which reports the count once and resets
        // it to zero.
        if (!success) {
            incFailedWrites();
        } else {
            int failedWrites = clearFailedWrites();
            if (failedWrites > 0) {
                InternalCalLogger.log("At least ",
                        Integer.toString(failedWrites),
                        "CAL write attempts failed prior to this write succeeding");
            }
        }
        return success;
    }

    /**
     * Throttle data sent to the publisher.
     */
    private void throttle() {
        long timeout;

        synchronized (this) {
            // m_throttle is checked again under the lock because setThrottle can change it after
            // the unsynchronized check in sendToCalPublisher; a zero value would otherwise divide
            // to infinity.
            if (m_throttle <= 0) {
                return;
            }

            // Each message gets a slot of 1000 / m_throttle ms. With m_throttle = 50 the slot is
            // 20 ms; if 5 ms have passed since the last mark, the caller sleeps 15 ms. The cast
            // truncates the fraction, so 3 per second gives 333 ms rather than 333.3.
            long elapsed = System.currentTimeMillis() - m_throttleTimeMark;
            double timeslice = 1000.0 / m_throttle;
            // TODO : The duration calculation is lossy, precise timing
            // could be maintained using a deficit.
            timeout = (long) timeslice - elapsed;
            if (timeout <= 0) {
                m_throttleTimeMark = System.currentTimeMillis();
                return;
            }
        }
        // The sleep happens outside the lock so other threads are not blocked, though several
        // threads may sleep and then all send together.
        try {
            Thread.sleep(timeout);
        } catch (Exception e) {
            // ignore
        }

        // The mark is reset after sleeping so the next slot is measured from the moment this
        // message was let through.
        synchronized (this) {
            m_throttleTimeMark = System.currentTimeMillis();
        }
    }

    /**
     * Hash a string value, calling this multiple times with the same value
     * should result in the same tag being returned. The algorithm should be
     * consistent across VMs ...
     * <p>
     * To reduce the overall performance impact hit, communication errors
     * are not checked. Failed messages are not retried.
     *
     * NOTE :
     * This implementation supports SQL statements with a single hash
     * being tracked for every connection. A better solution would
     * be to correlate this with the DB connection. Either maintaining
     * or clearing the SQL hash information based upon the connection
     * opened or closing.
     * Because of the nature of write behind in the network transport, it
     * is not possible to update this listing with the true sent/receive
     * state. It will be updated with "sent" values.
     *
     * @param sqlStatement - the statement to be hashed
     * @return a hash key that can be used to identify the SQL statement, -1 for a null or empty statement
     */
    @Override
    public long hashSqlStatement(String sqlStatement) {
        // Null or empty statements are never hashed or sent and always yield -1.
        if (sqlStatement == null || sqlStatement.length() <= 0) {
            return -1L;
        }
        // Build the SQL message payload
        // TODO: Should we really have a single hash set per connection ??
        // Could we back this with a LRU Map ??
        byte[] sql = CalEncoder.encodeSqlBytes(sqlStatement);

        // Calculate the hash sum
        long sqlId = CalFnvHash.fnv32HashCode(sql);
        // If we have changed the channel, we expect a new header, so if this channel
        // has not already seen this SQL, we need to repopulate it.
        if (m_threadState.get().shouldSendHeader(m_javacalClient.connectionNumber())
        ) {
            m_threadState.get().clearSqlHashMap();
        }

        // write out the sqlId if we have cached it.
        boolean isPresent = m_threadState.get().containsSqlId(sqlId);
        if (isPresent) {
            // The SQLID has already been verified successfully, just return it.
            return sqlId;
        }

        // If we do not know if this SQLID is up at the CAL server, send the SQL message.
        ICalMessage message = CalEncoder.buildSqlData2(sqlStatement, sqlId);
        // Goes through the normalized write for metric recording and QoS.
        boolean success = writeNormalized(message);
        // The id is cached only when the QoS service accepted the SQL message; otherwise the
        // statement is sent again on the next call. The id is returned either way.
        if (success) {
            // store the entry as a SQLID which is already verified to have been sent to CAL server.
            m_threadState.get().addSqlId(sqlId);
        }
        return sqlId;
    }


    /**
     * Returns the number of failed writes since the last successful write.
     */
    protected int getFailedWrites() {
        return m_failedWrites.get();
    }

    /**
     * Increments the failed write counter.
     */
    private void incFailedWrites() {
        m_failedWrites.incrementAndGet();
    }

    /**
     * Resets the failed write counter to zero and returns the previous
     * value.
     *
     * @return an integer representing the number of failed writes since the
     *        last successful write.
     */
    private int clearFailedWrites() {
        return m_failedWrites.getAndSet(0);
    }


    /**
     * Get the header data as a single buffer.
     *
     * @return the ByteBuffer with the header data.
     */
    protected ByteBuffer getHeaderByteBuffer() {
        ICalMessage headerMessage = getHeaderMessage();
        ByteBuffer byteBuffer =
            CalEncoder.buildMessage(headerMessage, m_threadState.get().getThreadId(), m_configBean.getStartTime());
        return byteBuffer;
    }


    /**
     * Set the maximum number of messages sent to the publisher,
     * this has no impact on messages sent to the logging journal
     * when undeliverable.
     *
     * Note : There are performance and concurrency penalties for using
     * max throughput. These hit is worse when throttling is enabled.
     *
     * @param n - The maximum messages per second to be delivered to a CAL Server,
     *          0 disables throttling.
     */
    public void setThrottle(int n) {
        m_throttle = n;
    }


    /**
     * Get the identifier for a Thread

     * @return an identifier for a thread
     */
    @Override
    public int getCalThreadId() {
        return (int) m_threadState.get().getThreadId();
    }


    /**
     * The timer associated with this CAL service implementation.
     *
     * @return the timer in use.
     */
    @Override
    public ICalHighResTimer getTimer() {
        return JavaHighResTimer.getInstance();
    }


    /**
     * Checks if the CAL client is enabled and actively sending messages
     * to the Cal Publisher. This can be used to avoid creating messages
     * which will not be delivered.
     *
     * @return true - the CAL client should be sending messages to the publisher.
     */

    @Override
    public boolean isLoaded() {
        // TODO : Currently returns true always, should indicate enabled
        // and operating properly.
        return true;
    }

    private ICalSamplePolicyLoader policyHolder = null;
    private ICalSamplerHolder samplerHolder = null;

    /**
     * The basic write operation, which all variations ultimately will call.
     *
     * @param calMessage the message tobe sent, possibly null.
     * @return true if successful, otherwise false.
     */
    @Override
    public boolean write(ICalMessage calMessage) {
        // Null messages are treated as success and never reach sampling, metrics or QoS.
        if (calMessage == null)
            return true;  // Consider a null message as a success

        //First check sampling using the Cal sampling manager.
        //If sampling is not enabled, do the "normal" write.
        if(CalSamplingConfigMXBeanImpl.getInstance()!= null && CalSamplingConfigMXBeanImpl.getInstance().isSamplingEnabled()){
            ICalSampler sampler = this.samplerHolder.getSampler();
            if(sampler != null){ //Go predefined route
                return sampler.sample(calMessage);
            }
            else {//Go polciy route if no sampler set
                // The first message seen while sampling is enabled and no sampler exists builds
                // one from the policy and installs it in the shared holder; later writes use that
                // sampler directly.
                ICalSamplePolicy policy = policyHolder.getPolicy();
                if(policy != null){
                    sampler = policy.createSampler(new ICalMessageEmitter(){
                        @Override
                        public void emit(ICalMessage request) {
                            // Sampled messages re-enter through writeNormalized rather than write,
                            // so they are not sampled a second time.
                            writeNormalized(request);
                        }
                    }, calMessage);
                    this.samplerHolder.setup(sampler);
                    return sampler.sample(calMessage);
                }
                else{ //go default route
                    return writeNormalized(calMessage);
                }
            }
        }
        else{  //sampling not enabled go default route.
            return writeNormalized(calMessage);
        }
    }

    /**
     * Normalized write the statistics: message size, record type etc., and handle QoS
     *
     * @param calMessage the message to be sent.
     * @return true if the QoS service accepted the message, otherwise false.
     */
    private boolean writeNormalized( ICalMessage calMessage) {
        // Every message counts toward the default statistics before QoS decides whether it is
        // sent, so dropped messages are still counted here.
        ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.get().getThreadId());
        recorder.recordMessage(calMessage.size(), CalMetricsStatType.DEFAULT);

        // TODO : Make configurable
        if (calMessage.messageType() != null && calMessage.messageType().equals("SOJ")) {
            recorder.recordMessage(calMessage.size(), CalMetricsStatType.SOJOURNER);
        }

        // The return value is whether QoS accepted the message, not whether it reached the
        // publisher.
        boolean success = m_qosService.writeMessage(calMessage);
        return success;
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.ICalService#disconnect()
     */
    @Override
    public void disconnect() {
        ((CalClientConfigMXBeanImpl)m_configBean).removeVetoableChangeListener(this);
        m_qosService.shutdown();
        m_metricsService.shutdown();
        InternalCalLogger.log("Removing the RemoteAddress property from CAL DR Config Bean");
        try {
            ((NotificationBroadcasterSupport) m_configBean).removeNotificationListener(this);
        } catch (ListenerNotFoundException e) {
            // This really shouldn't happen, but if it does log it and keep
            // going
            m_javacalClient.logError(e);
        }
        InternalCalLogger.log("Closing the Cal Client");
        // The transport is closed last, after QoS and metrics have shut down.
        m_javacalClient.disconnectChannel();
    }

    /**
     * @return the configuration mbean of this service.
     */
    public CalClientConfigMXBean getCalClientConfigMXBean() {
        return m_configBean;
    }

    /**
     * @return a configuration bean built from the configuration mbean.
     */
    public CalClientConfigBean getCalClientConfigBean() {
        return new CalClientConfigBean(m_configBean);
    }

    /**
     * Try to send a disconnect message over the broken channel.
     *
     * @return true if the message was sent, otherwise false.
     */
    public  boolean recoverSimulateDisconnect() {
        boolean result = false;
        try {
            // This message goes over the broken channel directly, outside QoS, throttling and
            // failed-write counting; an IOException just yields false.
            ICalMessage calMsgNew = new StringArrayMessage("Disconnect ", new CalTimeOfDay().asString());
            ByteBuffer byteBuffer = CalEncoder.buildMessage(calMsgNew,
                    m_threadState.get().getThreadId(),
                    m_configBean.getStartTime());
            if (m_javacalClient.sendBytesOverBrokenChannel(byteBuffer)) {
                result = true;
            }
        }catch (IOException e) {
            //do nothing
        }
        return result;
    }

    /* (non-Javadoc)
     * @see javax.management.NotificationListener#handleNotification(javax.management.Notification, java.lang.Object)
     */
    @Override
    public void handleNotification(Notification notification, Object handback) {
        if (notification instanceof AttributeChangeNotification) {
            AttributeChangeNotification acn = (AttributeChangeNotification) notification;
            if ("RemoteAddress".equals(acn.getAttributeName())) {
                String hostAddr = (String) acn.getNewValue();
                int idx = hostAddr.indexOf(':');
                m_hostAddr = hostAddr.substring(0, idx);
                // A new transport is created before the old one is closed, so m_javacalClient
                // never refers to a disconnected transport while the swap is in progress. The
                // address must contain ':' here; with no colon, indexOf returns -1 and
                // substring(0, -1) throws, unlike the startup path which falls back to port 1118.
                m_hostPort = Integer.parseInt(hostAddr.substring(idx + 1));

                // TODO : Could this be set from a different thread ?
                // Shutdown the current client if there is one, and the create the new one
                ICalNetworkTransport oldTransport = m_javacalClient;
                m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr, m_hostPort, true);
                oldTransport.disconnectChannel();
            } else if ("ConnectionFlushMs".equalsIgnoreCase(acn.getAttributeName())
                    || "TcpSendBufferSize".equalsIgnoreCase(acn.getAttributeName())){
            // Honoring the new Value
                ICalNetworkTransport oldTransport = m_javacalClient;
                m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr, m_hostPort, true);
                InternalCalLogger.log("Started a new calNetworkTransport for " + acn.getAttributeName() + " with the new value " + acn.getNewValue().toString());
                oldTransport.disconnectChannel();
            } else if ("QosBufferSize".equalsIgnoreCase(acn.getAttributeName())
                    || "QosBufferSize".equalsIgnoreCase(acn.getAttributeName())){
                InternalCalLogger.log("Server restart required for " + acn.getAttributeName() + " to take effect with new value " + acn.getNewValue().toString());
            } else if ("Compression".equalsIgnoreCase(acn.getAttributeName())
                    || "PublisherVersion".equalsIgnoreCase(acn.getAttributeName())) {
                ICalNetworkTransport oldTransport = m_javacalClient;
                m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr, m_hostPort, true);
                InternalCalLogger.log("Started a new calNetworkTransport for " + acn.getAttributeName() + " with the new value " + acn.getNewValue().toString());
                oldTransport.disconnectChannel();
            }
        }
    }

    /* (non-Javadoc)
     * @see javax.management.NotificationFilter#isNotificationEnabled(javax.management.Notification)
     */
    @Override
    public boolean isNotificationEnabled(Notification notification) {
        System.out.println("isNotificationEnabled notification : " + notification);
        // Only notifications whose type equals the config MXBean's simple class name pass this
        // filter.
        return notification.getType().equals(CalClientConfigMXBean.class.getSimpleName());
    }


    /**
     * Get the number of instances of JavaCalService instantiated so far.
     * @return highest instance number
     */
    public static int getInstanceNumber() { return s_instanceNumber; }

    /* (non-Javadoc)
     * @see java.beans.VetoableChangeListener#vetoableChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException  {
        // Validate the new property.
        String propertyName = evt.getPropertyName();
        if (propertyName.equalsIgnoreCase("RemoteAddress")) {
            try {
                // Only the text after the first colon is checked; with no colon, the whole value
                // must be an integer. The host part is not validated.
                String hostAddr = (String)evt.getNewValue();
                int idx = hostAddr.indexOf(':');
                Integer.parseInt(hostAddr.substring(idx + 1));
            } catch (Exception ex) {
                throw new PropertyVetoException(ex +
                        "Illegal Format for specifying host address. Try..host:port", evt);
            }
        } else if(propertyName.equalsIgnoreCase("ThreadDestroyNotifierTimeIntervalMs")
                ||propertyName.equalsIgnoreCase("ThreadDestroyNotifierThreadCntTrigger")){
            // The new value must be a Number; any other type throws ClassCastException rather than
            // a veto.
            int value = ((Number)evt.getNewValue()).intValue();
            if(value < 0){
                throw new PropertyVetoException("The valued specified can't be negative", evt);
            }
        }else if(propertyName.equalsIgnoreCase("XslBuildLabel")
                || propertyName.equalsIgnoreCase("LogSojournerHeartbeats")){
            //Do nothing Just honor the value.
        }else if(propertyName.equalsIgnoreCase("ConnectionFlushMs")
                || propertyName.equalsIgnoreCase("QosBufferSize")
                || propertyName.equalsIgnoreCase("QoSConnectionRecoverTime")
                || propertyName.equalsIgnoreCase("TcpSendBufferSize")){
            int value = ((Number)evt.getNewValue()).intValue();
            if(value < 0){
                throw new PropertyVetoException("The valued specified can't be negative", evt);
            }
        } else if(propertyName.equalsIgnoreCase("PublisherVersion")) {
            int value = ((Number)evt.getNewValue()).intValue();
            // Only 0 and 1 are allowed.
            if(value < 0 || value > 1){
                throw new PropertyVetoException("The valued specified can't be negative or greater than 1", evt);
            }
        } else if(propertyName.equalsIgnoreCase("Compression")){
            //Any value is accepted.
        } else {
            // Any property not listed above is vetoed, so new runtime-changeable properties must
            // be added here as well as in handleNotification.
            throw new PropertyVetoException("property change for property '" + propertyName + "' is not supported after the service is created", evt);
        }
    }

	public int getTcpSendBufferSize() {
    	// -1 means the current transport is not a BaseClient, so the value is unknown.
    	if (m_javacalClient instanceof BaseClient) {
    		return ((BaseClient) m_javacalClient).getTcpSendBufferSize();
        }

        return -1;
	}

	public int getChannelFlushIntervalMs() {
    	// -1 means the current transport is not a BaseClient, so the value is unknown.
    	if (m_javacalClient instanceof BaseClient) {
    		return ((BaseClient) m_javacalClient).getChannelFlushIntervalMs();
        }

        return -1;
	}
}
