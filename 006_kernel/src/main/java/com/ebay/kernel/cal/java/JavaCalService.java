/*
 * Sends CAL messages over one network transport per instance and keeps per-thread send state in a
 * ThreadLocal. Public writes pass through writeNormalized, which records the message size with the
 * metrics service and hands the message to the QoS service; the QoS service calls back through the
 * inner QosConnection, whose writeMessage reaches sendToCalPublisher, where bytes are encoded and
 * sent, with the header first whenever the thread has not yet sent it on the current connection
 * number. Construction runs in a fixed order: parse the remote address, create metrics, create
 * QoS, fire a connection event, then create the transport. A static MasterStatus holds weak
 * references to every instance for status reporting, and config bean listeners veto or apply later
 * changes, swapping the transport when the remote address changes.
 */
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
import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.context.ServerContext;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.util.RopeBuffer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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

/**
 * Class to log information to the CAL server using TCP/IP sockets.
 */
public final class JavaCalService implements ICalService, VetoableChangeListener, PropertyChangeListener {

    /**
     * Source of the remote address, socket settings, QoS sizes, criticality rules and header
     * fields; this instance registers itself as a vetoable and plain property listener on it.
     */
    private final CalClientConfigBean m_configBean;
    /**
     * Host and port parsed from the config bean's remote address; these defaults are overwritten
     * in init and again by each accepted remote address change.
     */
    private String m_hostAddr = "localhost";
    private int m_hostPort = CalClientConfigBean.DEFAULT_PORT;
    /**
     * Maximum sends per second; zero or less disables throttling. Read once per send in
     * sendToCalPublisher and checked again under the instance lock in throttle.
     */
    private int m_throttle = 0;
    /**
     * Count of failed sends since the last successful one; a success reads and resets it so the
     * gap can be logged.
     */
    private AtomicInteger m_failedWrites = new AtomicInteger(0);
    /**
     * Time of the last throttled send; throttle measures the elapsed time since this mark.
     */
    private long m_throttleTimeMark = System.currentTimeMillis();

    /**
     * Header built lazily from the config bean; null means it must be rebuilt on next use.
     */
    private ICalMessage m_headerMessage = null;
    private IMetricsService m_metricsService;
    private IQosService m_qosService;
    /**
     * Used once in init and again on every remote address change to build a new transport.
     */
    private final ICalNetworkTransportFactory m_networkTransportFactory;

    private ICalNetworkTransport m_javacalClient = null;

    /**
     * Caller-owned holder; its current level is reported to the QoS service through QosConnection.
     */
    private final ICalTransactionLevel m_transactionLevel;

    /**
     * Taken from the static counter; shown on the status page and passed to the metrics and QoS
     * factories.
     */
    private final int m_instanceNumber;

    // one JavaCalThreadState per thread.
    private final ThreadLocal<JavaCalThreadState> m_threadState = new ThreadLocal<JavaCalThreadState>() {
        @Override
        protected JavaCalThreadState initialValue() {
            // Runs on the thread calling get, so each thread's state captures that thread's own
            // id.
            return new JavaCalThreadState();
        }
    };

    /**
     * Status component shared by all instances and registered once when the class initializes; it
     * holds weak references so listing a service does not keep it from being garbage collected.
     */
    static class MasterStatus implements ComponentStatus {
        private final Map<String, Object> m_propertiesHeaders = new LinkedHashMap<String, Object>();
        private final List<WeakReference<JavaCalService>> m_services = new ArrayList<WeakReference<JavaCalService>>();

        public MasterStatus() {
            m_propertiesHeaders.put("instance", "state");
            // The XSL resource is looked up next to this class and handed to the registration
            // together with the component.
            URL xslUrl = getClass().getResource("JavaCalServiceComponent.xsl");
            Registration.registerComponent(this, xslUrl);
        }

        @Override
        public String getAlias() {
            return null;
        }

        @Override
        public String getName() {
            return JavaCalService.class.getName();
        }

        @Override
        public List getProperties() {
            // Cleared references are dropped first so the loop below only sees live or newly
            // cleared entries.
            removeObsolete();
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            synchronized (m_services) {
                for (WeakReference<JavaCalService> ref : m_services) {
                    final JavaCalService service = ref.get();
                    // Skips services that were collected and services still inside their
                    // constructor, whose transport is not yet set.
                    if (service == null || service.m_javacalClient == null) { continue; }
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    // Values are objects whose toString runs when the status is rendered, so the
                    // host column reads the config bean at render time and reflects later address
                    // changes.
                    map.put("instance", new Object() {
                        @Override
                        public String toString() {
                            return Integer.toString(service.m_instanceNumber);
                        }
                    });

                    map.put("host", new Object() {
                        @Override
                        public String toString() {
                            return service.m_configBean.getRemoteAddress();
                        }
                    });

                    // State is read once here so the state and status columns of a row always
                    // agree.
                    final BaseClient.State state = service.m_javacalClient.getState();

                    map.put("state", new Object() {
                        @Override
                        public String toString() {
                            return state.name();
                        }
                    });
                    
                    map.put("status", new Object() {
                        @Override
                        public String toString() {
                            // CONNECTED maps to GOOD, DISCONNECTED to BAD, and every other state,
                            // such as CONNECTION_PENDING or SIMULATED_DISCONNECT, to IFY.
                            switch (state) {
                                case CONNECTED: return "GOOD";
                                case DISCONNECTED: return "BAD";
                                default: return "IFY";
                            }
                        }
                    });

                    list.add(map);
                }
            }
            return list;
        }

        /**
         * Uses the same lock as add and getProperties, so iteration and removal never race with
         * registration.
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

        /**
         * Called from the constructor before any field is set, which is why getProperties
         * tolerates a null transport.
         */
        public void add(JavaCalService service) {
            synchronized (m_services) {
                m_services.add(new WeakReference<JavaCalService>(service));
            }
        }

        @Override
        public String getStatus() {
            return "Intialized";
        }
    }

    private static final MasterStatus s_masterStatus = new MasterStatus();

    /**
     * Next instance number, starting at zero and incremented by each constructor call.
     */
    private static int s_instanceNumber = 0;

    /**
     * Constructs a new CAL session object connecting to the remote address of the config bean,
     * verifying the connection at start up.
     * 
     * @param configBean provides a bunch of configuration parameters
     * @param transactionLevel the caller's transaction level holder
     *    
     * @throws InitializationException if input parameter is not valid
     */
    public JavaCalService(CalClientConfigBean configBean, ICalTransactionLevel transactionLevel) {
        // Delegates with verification turned on.
        this(configBean, transactionLevel, true);
    }

    /**
     * Constructs a new CAL session object connecting to the remote address of the config bean.
     * 
     * @param configBean provides a bunch of configuration parameters
     * @param transactionLevel the caller's transaction level holder
     * @param verifyChannel indicates if we want to verify the connection at start up    
     * @throws InitializationException if input parameter is not valid
     */
    public JavaCalService(CalClientConfigBean configBean, ICalTransactionLevel transactionLevel, boolean verifyChannel) {
        // A null factory selects the default TCP BaseClient built in the full constructor.
        this(configBean, null, transactionLevel, verifyChannel);
    }

    /**
     * Marks the current thread as having caused a pause.
     */
    public void causePause() {
        // Sets a flag on the calling thread's state; sendToCalPublisher reads and clears it after
        // a send error to decide whether the transport's logError or the internal logger reports
        // the error.
        m_threadState.get().causePause();
    }

    /**
     * Create CAL service with an alternate network transport; a null factory uses the default TCP client.
     */
    public JavaCalService(CalClientConfigBean configBean,
                    ICalNetworkTransportFactory networkTransportFactory,
                    ICalTransactionLevel transactionLevel,
                    boolean verifyChannel) {
        // Registered before anything else, so the status list may briefly contain this instance
        // while its transport is still null.
        s_masterStatus.add(this);
        m_configBean = configBean;
        if (networkTransportFactory == null) {
            // The default is a regular tcpip client.
            m_networkTransportFactory = new ICalNetworkTransportFactory() {
                @Override
                public ICalNetworkTransport createNetworkTransport(String hostname, int port,
                                                                   boolean verifyNewChannel) {
                    BaseClient calClient = new BaseClient(m_configBean.getConnectionTimeoutMs(),
                                                          m_configBean.getTcpSendBufferSize(),
                                                          m_configBean.isTcpNoDelay(),
                                                          4108,
                                                          m_configBean.getConnectionFlushMs()) {
                        @Override
                        public void causePause() {
                            m_threadState.get().causePause();
                        }
                    };
                    // Connects to the parsed host and port, verifying the channel only when asked.
                    calClient.init(hostname, port, verifyNewChannel);
                    return calClient;
                }
            };
        } else {
            m_networkTransportFactory = networkTransportFactory;
        }
        // Assigned before init because the metrics and QoS factories both receive it.
        m_instanceNumber = s_instanceNumber++;
        m_transactionLevel = transactionLevel;
        init(verifyChannel);
    }

    private void init(boolean verifyChannel) {
        // Clears any cached header so the first send builds it from the current config.
        resetHeaderData();
        InternalCalLogger.log("Initializing Java CAL Client to", m_configBean.getRemoteAddress());
        // Must run before the transport is created because it sets m_hostAddr and m_hostPort; it
        // throws InitializationException on an empty address.
        initializeClientConfigBean();
        // The order matters here!
        initializeMetrics();
        // Metrics come first because QoS drop callbacks use m_metricsService; the connection event
        // needs m_qosService, and the transport is created last from the parsed host and port.
        initializeQoS();
        m_qosService.fireConnectionEvent(this);
        m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr,
                                                                           m_hostPort,
                                                                           verifyChannel);
    }

    /**
     * For "calhost:1118" this yields host "calhost" and port 1118; for "calhost" alone the port is
     * DEFAULT_PORT. A non-numeric port makes parseInt throw NumberFormatException, and listeners
     * are only registered once the address passes.
     */
    private void initializeClientConfigBean() {
        String hostAddr = m_configBean.getRemoteAddress();
        if (hostAddr != null && hostAddr.length() > 0) {
            int index = hostAddr.indexOf(':');
            if (index < 0) {
                m_hostAddr = hostAddr;
                m_hostPort = CalClientConfigBean.DEFAULT_PORT;
            } else {
                m_hostAddr = hostAddr.substring(0, index);
                m_hostPort = Integer.parseInt(hostAddr.substring(index + 1));
            }
            // register this client as listening for property changes to the config bean.
            m_configBean.addVetoableChangeListener(this);
            m_configBean.addPropertyChangeListener(this);
        } else {
            throw new InitializationException("remote address cannot be null or zero length");
        }
    }

    private void initializeMetrics() {
        IMetricsEventListener eventListener = new MetricsEventListener();
        // The listener turns stat updates and thread deaths into CAL messages sent through write,
        // so they pass through metrics and QoS like any other message.
        m_metricsService = CalMetricsServiceFactory.create(getCalClientConfigBean(), eventListener, m_instanceNumber);
    }

    class MetricsEventListener implements IMetricsEventListener {
        @Override
        public boolean statUpdate(String statName, long value) {
            // For stat "queue" with value 5 the data is "statName=queue&statValue=5", carried in a
            // heartbeat message.
            RopeBuffer dataBuf = new RopeBuffer("statName=");
            dataBuf.append(statName);
            dataBuf.append("&statValue=");
            dataBuf.append(value);
            ICalMessage message = CalMessageHelper.buildHeartBeatMessage("CalClient",
                                                                         "unset",
                                                                         "0",
                                                                         dataBuf.toString());
            // The result reports whether the QoS service accepted the message.
            boolean success = write(message);
            return success;
        }

        @Override
        public void threadDeath(long threadId) {
            ICalMessage message = CalMessageHelper.buildThreadDestroyEventMessage("CalClient",
                                                        "ThreadDestroy",
                                                        "0",
                                                        Long.toString(threadId));
            // The write result is ignored for thread-destroy events.
            write(message);
        }
    }

    private void initializeQoS() {
        ICalQosConnection qosConnection = new QosConnection();
        // Buffer size, recovery time and poll interval all come from the config bean.
        m_qosService = QosServiceFactory.create(qosConnection,
                m_configBean.getQosBufferSize(),
                m_configBean.getQosConnectionRecoverTime(),
                m_configBean.getConnectionPollTimeMs(),
                m_instanceNumber);
    }

    /**
     * Callback surface for the QoS service: writeMessage and sendReconnectMessage reach the wire
     * through sendToCalPublisher, while the drop methods only count the dropped bytes under the
     * calling thread's id.
     */
    class QosConnection implements ICalQosConnection {
        @Override
        public void disconnectChannel() {
            m_javacalClient.disconnectChannel();
        }

        @Override
        public void dropCriticalMessage(ICalMessage message) {
            ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.get().getThreadId());
            recorder.recordMessage(message.size(), CalMetricsStatType.CRITICAL_DROPPED);
        }

        @Override
        public void dropNonCriticalMessage(ICalMessage message) {
            ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.get().getThreadId());
            recorder.recordMessage(message.size(), CalMetricsStatType.NON_CRITICAL_DROPPED);
        }

        @Override
        public int getTransactionLevel() {
            return m_transactionLevel.getTransactionLevel();
        }

        @Override
        public boolean establishConnection() throws IOException {
            // Connection recovery is delegated to the current transport's verifyConnection.
            return m_javacalClient.verifyConnection();
        }

        @Override
        public boolean isMessageCritical(ICalMessage message) {
            // Criticality is decided by the config bean from the message's class and type.
            boolean isCritical = m_configBean.isMessageCritical(message.messageClass(), message.messageType());
            return isCritical;
        }

        @Override
        public boolean recoverSimulateDisconnect() {
            return JavaCalService.this.recoverSimulateDisconnect();
        }

        @Override
        public void sendReconnectMessage(CalTimeOfDay timestamp, String exceptionString) {
            // The reconnect event carries the exception text and the timestamp; it goes straight
            // to sendToCalPublisher, skipping metrics and QoS, and its result is ignored.
            ICalMessage message = CalMessageHelper.buildEventMessage("CalClient",
                                                                     "DisConnCode",
                                                                     exceptionString,
                                                                     timestamp.asString());
            sendToCalPublisher(message);
        }

        @Override
        public boolean writeMessage(ICalMessage message) {
            return sendToCalPublisher(message);
        }
    }

    @Override
    public void updateXslLabel(String value) {
        // The header includes the XSL label, so the cache is cleared; a thread only sends the
        // rebuilt header once its shouldSendHeader check is true again, that is, on its first send
        // or after the connection number changes.
        m_configBean.setXslBuildLabel(value);
        resetHeaderData();
    }

    /**
     * Synchronized so concurrent first senders build one header per reset; fields come from the
     * config bean and the server's host address.
     */
    private synchronized ICalMessage getHeaderMessage() {
        if (m_headerMessage == null) {
            String headerString = CalEncoder.buildHeaderString(m_configBean.getPoolname(), m_configBean.getMachineName(),
                    ServerContext.getHostAddress(), m_configBean.getEnvironment(), m_configBean
                            .getCodeBuildLabel(), m_configBean.getXslBuildLabel(), m_configBean.getStartTime());
            m_headerMessage = new StringMessage(headerString);
        }
        return m_headerMessage;
    }

    private synchronized void resetHeaderData() {
        m_headerMessage = null;
    }

    /**
     * Encodes the message and sends it on the current transport. The header is sent first
     * when this thread has not yet sent it on the current connection.
     * @param message
     * @return true for success
     */
    private boolean sendToCalPublisher(ICalMessage message) {
        // A null message counts as a successful send.
        if (message == null) {
            return true;
        }
        if (m_throttle > 0) {
            throttle();
        }

        boolean success;
        try {
            JavaCalThreadState threadState = m_threadState.get();
            // The header is due when this thread has never sent it or the transport's connection
            // number differs from the one it last recorded.
            if (threadState.shouldSendHeader(m_javacalClient.connectionNumber())) {
                ByteBuffer bytes = getHeaderByteBuffer();
                if (bytes != null) {
                    boolean bytesSent = m_javacalClient.sendBytes(bytes);
                    if (bytesSent) {
                        // The channel is recorded only when the header bytes went out; otherwise
                        // the next send tries the header again.
                        threadState.updateChannel(m_javacalClient.connectionNumber());
                    }
                }
                // SQL ids cached on this thread were announced on an earlier connection, so the
                // cache is emptied and hashSqlStatement will announce them again.
                m_threadState.get().clearSqlHashMap();
            }
            // Each message is encoded with this thread's CAL thread id and the config start time.
            ByteBuffer messageBuffer = CalEncoder.buildMessage(message, m_threadState.get().getThreadId(), m_configBean
                    .getStartTime());
            success = m_javacalClient.sendBytes(messageBuffer);
            if (!success) {
                // A failed send fires a disconnect event only when the transport reports
                // DISCONNECTED or CONNECTION_PENDING; simulated disconnects never fire one here.
                if (m_javacalClient.getState() != BaseClient.State.SIMULATED_DISCONNECT &&
                        (m_javacalClient.getState() == BaseClient.State.DISCONNECTED ||
                        m_javacalClient.getState() == BaseClient.State.CONNECTION_PENDING)) {
                    m_qosService.fireDisconnectEvent(this, null);
                }
            }
        } catch (NetworkBufferOverflowException e) {
            // The QoS service is told of the overrun; the pause flag is read and cleared, so a
            // thread that caused a pause logs through the transport and any other thread logs
            // through the internal logger.
            m_qosService.fireBufferOverrunEvent(this, e);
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
            // Any other exception is logged through the transport and fails the send without a QoS
            // event.
            m_javacalClient.logError(e);
            success = false;
        }

        if (!success) {
            incFailedWrites();
            return false;
        }

        // getAndSet reads and resets in one step: three failures then a success logs 3 and leaves
        // the counter at 0; failures counted concurrently may add to it, hence "At least".
        int failedWrites = clearFailedWrites();
        if (failedWrites > 0) {
            InternalCalLogger.log("At least ", Integer.toString(failedWrites), "CAL write attempts failed prior to this write succeeding");
        }

        return true;
    }

    /**
     * With m_throttle 4 the slice is 250 ms; 100 ms after the mark the thread sleeps 150 ms, while
     * 250 ms or more resets the mark without sleeping.
     */
    private void throttle() {
        long timeout;
        synchronized (this) {
            if (m_throttle <= 0) {
                return;
            }
            long elapsed = System.currentTimeMillis() - m_throttleTimeMark;
            double timeslice = 1000.0 / (m_throttle);
            timeout = (long) timeslice - elapsed;
            if (timeout <= 0) {
                m_throttleTimeMark = System.currentTimeMillis();
                return;
            }
        }
        try {
            // The sleep happens outside the lock so other threads can still compute their own
            // timeout; interruptions are ignored and the mark is still reset afterwards.
            Thread.sleep(timeout);
        } catch (Exception e) {
        }
        synchronized (this) {
            m_throttleTimeMark = System.currentTimeMillis();
        }
    }

    /**
     * Use this method to cache the mapping of SQL String - SQL_hash in TLS(Thread Local Storage).
     * If the SQL String is not seen before, the hash mapping is encoded in a message of type
     * SQL_DATA_2 and sent on the wire.
     * 
     * @param sql SQL string to hash
     * @return the hash code computed from the sql string, or -1 for a null or empty string
     */
    @Override
    public long hashSqlStatement(String sql) {
        // Null or empty SQL returns -1 and sends nothing.
        if (sql != null && sql.length() > 0) {
            byte[] sqlBytes = CalEncoder.encodeSqlBytes(sql);
            // The id is a hash computed by CalFnvHash over the encoded SQL bytes, so the same text
            // always gives the same id.
            long sqlId = CalFnvHash.fnv32HashCode(sqlBytes);
            // Clears the cache when the connection changed; the header itself is sent later by
            // sendToCalPublisher, which clears the cache again before sending it.
            if (m_threadState.get().shouldSendHeader(m_javacalClient.connectionNumber())) {
                m_threadState.get().clearSqlHashMap();
            }
            boolean isPresent = m_threadState.get().containsSqlId(sqlId);
            // An id already announced on this thread and connection is returned without sending
            // anything.
            if (isPresent) {
                return sqlId;
            }
            // The mapping goes through writeNormalized; the id is cached only on success so a
            // failed announcement is retried on the next call, and the id is returned either way.
            ICalMessage message = CalEncoder.buildSqlData2(sql, sqlId);
            boolean success = writeNormalized(message);
            if (success) {
                m_threadState.get().addSqlId(sqlId);
            }
            return sqlId;
        }
        return -1;
    }

    protected int getFailedWrites() {
        return m_failedWrites.get();
    }

    private void incFailedWrites() {
        m_failedWrites.incrementAndGet();
    }

    private int clearFailedWrites() {
        return m_failedWrites.getAndSet(0);
    }

    /**
     * Encodes the header message for the current thread.
     * @return ByteBuffer holding the encoded header
     */
    protected ByteBuffer getHeaderByteBuffer() {
        // Encoded per call because the current thread's id is part of every encoded message,
        // header included.
        ICalMessage headerMessage = getHeaderMessage();
        ByteBuffer byteBuffer = CalEncoder.buildMessage(headerMessage, m_threadState.get().getThreadId(), m_configBean
                .getStartTime());
        return byteBuffer;
    }

    /**
     * Sets the maximum number of sends per second; zero or less disables throttling.
     * @param throttle
     */
    public void setThrottle(int throttle) {
        // Takes effect on the next send; zero or less disables throttling.
        m_throttle = throttle;
    }

    /**
     * Gets the Cal thread ID for the current thread
     *
     * @return Cal thread ID
     */
    @Override
    public int getCalThreadId() {
        // The long thread id, or one set by overrideThreadId, is cast to int, keeping its low 32
        // bits.
        return (int) m_threadState.get().getThreadId();
    }

    /**
     * Returns a high resolution timer, if available, for the current platform.
     *
     * @return high-resolution timer
     */
    @Override
    public ICalHighResTimer getTimer()
    {
        // Returns the shared JavaHighResTimer instance.
        return JavaHighResTimer.getInstance();
    }

    /**
     * Indicate that the CAL service is loaded. Always true because the
     * Java CAL service is our own class.
     * @return true
     */
    @Override
    public boolean isLoaded() {
        return true;
    }

    /**
     * Write a message to cal.   Null message -&gt; nothing to do.
     * @return true if the message was written successfully else false.
     */
    @Override
    public boolean write(ICalMessage message) {
        // Null returns true before any metrics are recorded.
        if (message == null) {
            return true;
        }
        return writeNormalized(message);
    }

    private boolean writeNormalized(ICalMessage message) {
        // The size is counted under DEFAULT before QoS decides; QoS may then send the message
        // through QosConnection.writeMessage or drop it and report the drop through the drop
        // callbacks.
        ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.get().getThreadId());
        recorder.recordMessage(message.size(), CalMetricsStatType.DEFAULT);
        boolean success = m_qosService.writeMessage(message);
        return success;
    }

    /**
     * Closes the CAL session
     */
    @Override
    public void disconnect() {
        // QoS and metrics shut down first, then the listeners are removed and the channel is
        // closed last.
        m_qosService.shutdown();
        m_metricsService.shutdown();
        InternalCalLogger.log("Removing the RemoteAddress property from CAL DR Config Bean");
        m_configBean.removeVetoableChangeListener(this);
        m_configBean.removePropertyChangeListener(this);
        InternalCalLogger.log("Closing the Cal Client");
        m_javacalClient.disconnectChannel();
    }

    /**
     * Verify new values for the config bean
     */
    @Override
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        // Runs before a config change is applied; throwing PropertyVetoException rejects it, and
        // the checks below decide which properties may change.
        String propertyName = evt.getPropertyName();

        if (propertyName.equalsIgnoreCase(CalClientConfigBean.REMOTE_ADDRESS.getName())) {
            try {
                String hostAddr = (String) (evt.getNewValue());
                int idx = hostAddr.indexOf(':');
                @SuppressWarnings("unused")
                int port = Integer.parseInt(hostAddr.substring(idx + 1));
            } catch (Exception ex) {
                // A remote address whose text after the colon does not parse as an integer is
                // rejected with this message.
                throw new PropertyVetoException(ex + "Illegal Format for specifying host address. Try..host:port", evt);
            }
        } else if (propertyName.equalsIgnoreCase(CalClientConfigBean.THREAD_DESTROY_NOTIFIER_TIME_INTERVAL.getName()) ||
                        propertyName.equalsIgnoreCase(CalClientConfigBean.THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER.getName())) {
            // Both thread-destroy notifier settings must be non-negative numbers.
            int value = ((Number) evt.getNewValue()).intValue();
            if (value < 0) {
                throw new PropertyVetoException("The valued specified can't be negative", evt);
            }
        } else if (propertyName.equalsIgnoreCase(CalClientConfigBean.XSL_BUILD_LABEL.getName())) {
            // allow it.
        } else {
            // Any property not listed above is rejected, so the rest of the config is fixed once
            // the service exists.
            throw new PropertyVetoException("property change for propery '" + propertyName + "' is not supported after the service is created", evt);
        }
    }

    public CalClientConfigBean getCalClientConfigBean() {
        return m_configBean;
    }

    /**
     * On property change management of remote host address
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Runs after a change is applied; "calhost2:1119" sets host "calhost2" and port 1119
        // before a new, verified transport is created.
        if (evt.getPropertyName().equalsIgnoreCase(CalClientConfigBean.REMOTE_ADDRESS.getName())) {
            // the format is host:port.
            String hostAddr = (String) (evt.getNewValue());
            int idx = hostAddr.indexOf(':');
            m_hostAddr = hostAddr.substring(0, idx);
            m_hostPort = Integer.parseInt(hostAddr.substring(idx + 1));

            ICalNetworkTransport oldTransport = m_javacalClient;
            // The new transport replaces the field before the old one is closed, so later sends
            // already use the new connection.
            m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr, m_hostPort, true);
            // close the old connection.
            oldTransport.disconnectChannel();
        }
    }

    /*
     * Sends a disconnect marker over the broken channel; returns true if it was sent.
     */
    public boolean recoverSimulateDisconnect() {
        // Called by the QoS service through QosConnection; sends a "Disconnect " marker with the
        // current time over the broken channel and returns false if that fails or throws
        // IOException.
        boolean result = false;
        ICalMessage message;
        try {
            message = new StringArrayMessage("Disconnect ", new CalTimeOfDay().asString());
            // Encoded like any message, with the calling thread's id and the config start time.
            ByteBuffer byteBuffer = CalEncoder.buildMessage(message, m_threadState.get().getThreadId(), m_configBean
                    .getStartTime());
            if (m_javacalClient.sendBytesOverBrokenChannel(byteBuffer)) {
                result = true;
            }
        } catch (IOException e) {
        }

        return result;
    }
}
