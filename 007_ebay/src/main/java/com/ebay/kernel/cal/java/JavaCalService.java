/*
 * Sends CAL messages to a remote collector through a network transport, passing each write through
 * per-thread metrics and a QoS service that calls back into this class to do the actual send.
 * Construction registers the instance with a shared status component, parses the host:port remote
 * address, builds the metrics and QoS services, fires a connection event and only then creates the
 * transport. A thread-local state holds each thread's CAL id, whether that thread still owes a
 * header on the current connection number, and the SQL ids it has already sent. The encoded header
 * is built lazily and cached until the XSL label changes, and changes to config properties are
 * vetted and applied through the bean listener callbacks.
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
 * Java implementation of the ICalService interface. Provides the capability of
 * sending out CAL data at the transaction and event levels and of writing log
 * statements as transactions.
 */
public final class JavaCalService implements ICalService, VetoableChangeListener, PropertyChangeListener {
    /**
     * Source of the remote address, socket settings, timeouts and header fields; this instance
     * registers as a listener on it once the address has parsed.
     */
    private final CalClientConfigBean m_configBean;

    /**
     * Host and port taken from the remote address in initializeClientConfigBean and again on a
     * remote-address property change.
     */
    private String m_hostAddr = "localhost";
    /**
     * Port kept when the remote address has no colon.
     */
    private int m_hostPort = 1118;

    /**
     * Messages per second allowed by throttle(); zero or less turns throttling off in
     * sendToCalPublisher.
     */
    private int m_throttle = 0;
    /**
     * Failed sends since the last successful one; the next success reads it, resets it to zero and
     * logs the count.
     */
    private AtomicInteger m_failedWrites = new AtomicInteger(0);
    /**
     * Time the last throttle slot began; throttle() measures elapsed time from it.
     */
    private long m_throttleTimeMark = System.currentTimeMillis();

    /**
     * Cached header; null means getHeaderMessage rebuilds it from the config on the next call.
     */
    private ICalMessage m_headerMessage = null;

    private IMetricsService m_metricsService;
    private IQosService m_qosService;

    /**
     * Either the caller's factory or the default one built in the constructor; it is also used to
     * replace the transport when the remote address changes.
     */
    private final ICalNetworkTransportFactory m_networkTransportFactory;

    /**
     * Stays null until the last step of init, and is replaced by propertyChange; the status
     * listing skips instances where it is still null.
     */
    private ICalNetworkTransport m_javacalClient = null;

    private final ICalTransactionLevel m_transactionLevel;

    /**
     * Taken from the static counter in the constructor, so the first instance gets 0; passed to
     * the metrics and QoS factories and shown in the status listing.
     */
    private final int m_instanceNumber;


    /**
     * Per thread cal data.
     */
    private final ThreadLocal<JavaCalThreadState> m_threadState = new ThreadLocal<JavaCalThreadState>() {
        // Each thread gets its own state the first time it touches this service.
        @Override protected JavaCalThreadState initialValue()
        {
            return new JavaCalThreadState();
        }
    };

    /**
     * Status data presented at the instance level. One instance exists for all
     * JavaCal instances.
     */
    private static final MasterStatus s_masterStatus = new MasterStatus();

    /**
     * Status component that lists every live service; it holds weak references so the listing
     * never keeps a service from being collected.
     */
    static class MasterStatus
        implements ComponentStatus
    {
        private final Map<String,Object> m_propertiesHeaders = new LinkedHashMap<String, Object>();
        private final List<WeakReference<JavaCalService>> m_services = new ArrayList<WeakReference<JavaCalService>>();

        /**
         * Runs once, when the static s_masterStatus is created, and registers this component with
         * the XSL resource found next to the class.
         */
        public MasterStatus()
        {
            m_propertiesHeaders.put("instance", "state");
            URL xslUrl = getClass().getResource("JavaCalServiceComponent.xsl");
            Registration.registerComponent(this, xslUrl);
        }

        public String getAlias()
        {
            return null;
        }

        public String getName()
        {
            return JavaCalService.class.getName();
        }

        /**
         * Builds one row per live service that already has a transport; the instance and host
         * cells compute their text in toString, so they show the values current when the row is
         * rendered.
         */
        public List getProperties()
        {
            removeObsolete();
            List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();

            synchronized(m_services)
            {
                for(WeakReference<JavaCalService> ref : m_services)
                {
                    final JavaCalService service = ref.get();
                    if (service != null)
                    {
                        if (service.m_javacalClient != null) //can be null if the class was constructed but not initialized
                        {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("instance", new Object() { @Override public String toString() { return Integer.toString(service.m_instanceNumber); }});
                            map.put("host", new Object() { @Override public String toString() { return service.m_configBean.getRemoteAddress(); }});
                            // The state is read once here so the state and status cells of a row
                            // always agree with each other.
                            final BaseClient.State state = service.m_javacalClient.getState();
                            map.put("state", new Object() { @Override public String toString() { return state.name(); }});
                            map.put("status", new Object() {
                                @Override
                                public String toString()
                                {
                                    // CONNECTED shows GOOD, DISCONNECTED shows BAD, and every
                                    // other state, such as CONNECTION_PENDING or
                                    // SIMULATED_DISCONNECT, shows IFY.
                                    switch(state)
                                    {
                                        case CONNECTED:
                                            return "GOOD";
                                        case DISCONNECTED:
                                            return "BAD";
                                        default:
                                            return "IFY";

                                    }

                                }});

                            list.add(map);
                        }
                    }
                }
            }

            return list;
        }

        /**
         * Removes references whose service has been collected; getProperties calls it before
         * building rows.
         */
        private void removeObsolete()
        {
            synchronized(m_services)
            {
                Iterator<WeakReference<JavaCalService>> iter = m_services.iterator();

                while(iter.hasNext())
                {
                    if (iter.next().get() == null)
                    {
                        iter.remove();
                    }
                }
            }
        }

        /**
         * Called as the first constructor step, before the transport exists, so getProperties
         * leaves the service out until init finishes.
         */
        public void add(JavaCalService service)
        {
            synchronized(m_services)
            {
                m_services.add(new WeakReference(service));
            }
        }

        public String getStatus()
        {
            return "Intialized";
        }
    }

    /**
     * Constructor for JavaCalService that takes a config bean and an
     * ICalTransactionLevel object.
     *
     * @see ICalTransactionLevel
     */
    public JavaCalService(CalClientConfigBean configBean, ICalTransactionLevel transactionLevel)
    {
        // Channel verification defaults to true.
        this(configBean, transactionLevel, true);
    }

    /**
     * Constructor for JavaCalService that takes a config bean, an
     * ICalTransactionLevel object and a channel verification flag.
     *
     * @see ICalTransactionLevel
     */
    public JavaCalService(CalClientConfigBean configBean, ICalTransactionLevel transactionLevel, boolean verifyChannel)
    {
        // A null factory selects the default BaseClient factory in the full constructor.
        this(configBean, null, transactionLevel, verifyChannel);
    }

    /**
     * Causes a pause for the current thread's CAL state.
     */
    public void causePause()
    {
        // Marks a pause on the calling thread's state only, not on other threads.
        m_threadState.get().causePause();
    }

    /**
     * Constructor of JavaCalService that accepts a ICalNetworkTransportFactory
     *
     * @param configBean the configuration bean to use to configure this JavaCalService
     * @param networkTransportFactory the network transport factory to use instead of the default, or null for the default
     * @param transactionLevel the transaction level to use
     * @param verifyChannel whether the channel is verified when the transport is initialized
     */
    public JavaCalService(CalClientConfigBean configBean,
                          ICalNetworkTransportFactory networkTransportFactory,
                          ICalTransactionLevel transactionLevel,
                          boolean verifyChannel)
    {
        // Added before any setup runs, so an instance whose init throws is still held weakly but
        // never listed, because its transport stays null.
        s_masterStatus.add(this); //add instance to constructor to ensure reporting.

        m_configBean = configBean;

        if (networkTransportFactory == null)
        {
            // The default factory reads the config on every call, so a transport created after a
            // remote-address change picks up the current timeouts and buffer sizes.
            m_networkTransportFactory = new ICalNetworkTransportFactory() {

                public ICalNetworkTransport createNetworkTransport(String hostname, int port,
                                                                   boolean verifyChannel)
                {
                    BaseClient calClient = new BaseClient(m_configBean.getConnectionTimeoutMs(),
                                                          m_configBean.getTcpSendBufferSize(),
                                                          m_configBean.isTcpNoDelay(),
                                                          4108,
                                                          m_configBean.getConnectionFlushMs())
                    {
                        @Override
                        public void causePause()
                        {
                            // Pauses raised inside the transport are recorded on the thread that
                            // is sending at that moment.
                            m_threadState.get().causePause();
                        }

                    };

                    // The client is initialized with the host, port and verify flag before it is
                    // handed back.
                    calClient.init(hostname, port, verifyChannel);

                    return calClient;
                }
            };
        }
        else
        {
            m_networkTransportFactory = networkTransportFactory;
        }

        // Post-increment: the first instance is numbered 0, the second 1.
        m_instanceNumber = s_instanceNumber++;

        m_transactionLevel = transactionLevel;

        init(verifyChannel);
    }

    /**
     * Steps run in order: clear the header cache, parse the address (which throws on an empty one
     * before any service starts), start metrics, start QoS, fire the connection event, and create
     * the transport last.
     */
    private void init(boolean verifyChannel)
    {
        resetHeaderData();

        InternalCalLogger.log("Initializing Java CAL Client to", m_configBean.getRemoteAddress());

        initializeClientConfigBean();

        initializeMetrics();

        initializeQoS();

        m_qosService.fireConnectionEvent(this);

        m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr, m_hostPort, verifyChannel);
    }


    private void initializeClientConfigBean()
    {

        // For "calhost:1120" the host becomes "calhost" and the port 1120; for "calhost" the port
        // is 1118; a non-numeric port makes parseInt throw NumberFormatException.
        String hostAddr = m_configBean.getRemoteAddress();

        if (hostAddr != null && hostAddr.length() > 0)
        {
            final int index = hostAddr.indexOf(':');

            if (index < 0)
            {
                m_hostAddr = hostAddr;
                m_hostPort = 1118;
            }
            else
            {
                m_hostAddr = hostAddr.substring(0, index);
                m_hostPort = Integer.parseInt(hostAddr.substring(index + 1));
            }

            // register for additional property changes
            m_configBean.addVetoableChangeListener(this);
            // The listeners are added only after the address has parsed, so a failed init leaves
            // no listener on the bean.
            m_configBean.addPropertyChangeListener(this);
        }
        else
        {
            //This shouldn't be thrown if the call that this constructor is called via does property verification that
            //if this exception occurs, that means the call is missing this verification...
            throw new InitializationException("remote address cannot be null or zero length");
        }
    }

    private void initializeMetrics()
    {
        MetricsEventListener eventListener = new MetricsEventListener();
        // The metrics service calls the listener back, and the listener sends through write, so
        // the metrics messages pass through QoS like any other message.
        m_metricsService = CalMetricsServiceFactory.create(getCalClientConfigBean(), eventListener, m_instanceNumber);
    }

    class MetricsEventListener
        implements IMetricsEventListener
    {
        /**
         * This is the call back method that the underlying metrics service will call when
         * it's time to transmit a statistic.
         */
        public boolean statUpdate(String statName, long value)
        {
            // A stat named "x" with value 5 becomes the heartbeat data "x=5".
            RopeBuffer dataBuf = new RopeBuffer(statName);
            dataBuf.append("=");
            dataBuf.append(value);

            ICalMessage message = CalMessageHelper.buildHeartBeatMessage("CalClient","Metrics", "0", dataBuf.toString());
            // The boolean result of write is returned so the metrics service can tell whether the
            // stat went out.
            boolean success = JavaCalService.this.write(message);
            return success;
        }

        public void threadDeath(long threadId)
        {
            // A thread-destroy event carrying the id of the thread that ended.
            ICalMessage message = CalMessageHelper.buildThreadDestroyEventMessage("CalClient","ThreadDestroy", "0", Long.toString(threadId));
            JavaCalService.this.write(message);
        }
    }

    private void initializeQoS()
    {
        QosConnection qosConnection = new QosConnection();
        // QoS gets the callback connection together with its buffer size, recovery time and poll
        // interval from the config.
        m_qosService = QosServiceFactory.create(qosConnection,
                                                m_configBean.getQosBufferSize(),
                                                m_configBean.getQosConnectionRecoverTime(),
                                                m_configBean.getConnectionPollTimeMs(),
                                                m_instanceNumber);
    }

    /**
     * Callbacks QoS uses to check and drop connections, judge criticality, record dropped messages
     * and perform the real send through sendToCalPublisher.
     */
    class QosConnection implements ICalQosConnection
    {
        public void disconnectChannel()
        {
            m_javacalClient.disconnectChannel();
        }

        public void dropCriticalMessage(ICalMessage message)
        {
            // Dropped messages are counted against the calling thread's stats recorder, keyed by
            // its CAL thread id.
            ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.get().getThreadId());
            recorder.recordMessage(message.size(), CalMetricsStatType.CRITICAL_DROPPED);
        }

        public void dropNonCriticalMessage(ICalMessage message)
        {
            ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.get().getThreadId());
            recorder.recordMessage(message.size(), CalMetricsStatType.NON_CRITICAL_DROPPED);
        }

        public int getTransactionLevel()
        {
            return m_transactionLevel.getTransactionLevel();
        }

        public boolean establishConnection() throws IOException
        {
            // The connection counts as established when the transport reports the channel
            // verified.
            return m_javacalClient.verifyConnection();
        }

        public boolean isMessageCritical(ICalMessage message)
        {
            // Whether a message is critical depends only on its class and type, looked up in the
            // config.
            boolean isCritical = m_configBean.isMessageCritical(message.messageClass(), message.messageType());

            return isCritical;
        }

        public boolean recoverSimulateDisconnect()
        {
            return JavaCalService.this.recoverSimulateDisconnect();
        }

        public void sendReconnectMessage(CalTimeOfDay timestamp, String exceptionString)
        {
            // Builds a DisConnCode event carrying the exception text and the timestamp as data.
            ICalMessage message = CalMessageHelper.buildEventMessage("CalClient",
                                                                     "DisConnCode",
                                                                     exceptionString,
                                                                     timestamp.asString());
            // Sent straight to the transport, so it skips QoS and the metrics counts.
            sendToCalPublisher(message);
        }

        public boolean writeMessage(ICalMessage message)
        {
            // Messages QoS lets through reach the socket through sendToCalPublisher.
            return sendToCalPublisher(message);
        }

    }

    public void updateXslLabel(String value)
    {
        m_configBean.setXslBuildLabel(value);
        // Clearing the cache makes every header built after this carry the new label.
        resetHeaderData();
    }

    /**
     * Synchronized with resetHeaderData, so a reset cannot interleave with a build; the header is
     * built from the config and server host address at most once per reset.
     */
    private synchronized ICalMessage getHeaderMessage()
    {
        if (m_headerMessage == null)
        {
            String headerString = CalEncoder.buildHeaderString(m_configBean.getPoolname(),
                                                               m_configBean.getMachineName(),
                                                               ServerContext.getHostAddress(),
                                                               m_configBean.getEnvironment(),
                                                               m_configBean.getCodeBuildLabel(),
                                                               m_configBean.getXslBuildLabel(),
                                                               m_configBean.getStartTime());
            m_headerMessage = new StringMessage(headerString);
        }
        return m_headerMessage;
    }

    private synchronized void resetHeaderData()
    {
        m_headerMessage = null;
    }

    /**
     * Send path: a null message counts as success, the throttle may sleep, a header goes first if
     * this thread owes one, then the message is encoded and sent, and the failure counter is
     * updated.
     */
    private boolean sendToCalPublisher(ICalMessage message)
    {

        if (message == null)
        {
            return true;
        }

        // m_throttle is read without the lock here; throttle() checks it again under the lock.
        if(m_throttle > 0)
        {
            throttle();
        }

        boolean success;

        try
        {
            /*
             * Find out if we should send a message header. This happens when
             * we've never sent a header before or if connection has changed
             * from last time.
             */
            JavaCalThreadState threadState = m_threadState.get();
            // The thread state compares the transport's connection number with the one it last
            // sent a header on; the channel is recorded only when the header bytes go out, so a
            // failed header is tried again on the next message.
            if (threadState.shouldSendHeader(m_javacalClient.connectionNumber()))
            {
                ByteBuffer bytes = getHeaderByteBuffer();
                if (bytes != null)
                {
                    boolean bytesSent = m_javacalClient.sendBytes(bytes);
                    /*
                     * If message header was sent successfully, contributing
                     * threads can update their notion of what channel number
                     * they last sent a header.
                     */
                    if (bytesSent)
                    {
                        threadState.updateChannel(m_javacalClient.connectionNumber());
                    }
                }
                // The thread's sent-SQL cache is cleared whenever a header is due, so SQL texts
                // are sent again on a new connection.
                m_threadState.get().clearSqlHashMap();
            }
            /*
             * Send the message.
             */
            ByteBuffer messageBuffer = CalEncoder.buildMessage(message, m_threadState.get().getThreadId(), m_configBean.getStartTime());
            // Each message is encoded with the calling thread's CAL id and the config start time.
            success = m_javacalClient.sendBytes(messageBuffer);

            //This is checking for a disconnect that isn't a simulated disconnect coming from a simulated test method
            //If it is, then fire a disconnect event
            if (!success && m_javacalClient.getState() != BaseClient.State.SIMULATED_DISCONNECT &&
                    (m_javacalClient.getState() == BaseClient.State.DISCONNECTED || m_javacalClient.getState() == BaseClient.State.CONNECTION_PENDING))
            {
                // A disconnect event fires only when the send failed and the transport is
                // disconnected or pending; a simulated disconnect raises no event here.
                m_qosService.fireDisconnectEvent(this, null);
            }

        }
        catch (NetworkBufferOverflowException e)
        {
            // A full network buffer is reported to QoS as an overrun; hasCausedPause on the thread
            // state picks whether the transport or the internal logger logs it.
            m_qosService.fireBufferOverrunEvent(this, e);
            if(m_threadState.get().hasCausedPause(true))
            {
                m_javacalClient.logError(e);
            }
            else
            {
                InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200), e));
            }
            success = false;
        }
        catch (IOException e)
        {
            // An I/O failure is treated as a disconnect, with the same choice of logger as the
            // overflow case.
            m_qosService.fireDisconnectEvent(this, e);
            if(m_threadState.get().hasCausedPause(true))
            {
                m_javacalClient.logError(e);
            }
            else
            {
                InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200), e));
            }
            success = false;
        }
        catch (Exception e)
        {
            // Any other exception is only logged and raises no QoS event.
            m_javacalClient.logError(e);
            success = false;
        }


        if (!success)
        {
            // After three failed sends and then a success, the success logs "At least 3" failed
            // attempts.
            incFailedWrites();
            return false;
        }
        int failedWrites = clearFailedWrites();
        if (failedWrites > 0)
        {
            InternalCalLogger.log("At least ", Integer.toString(failedWrites), "CAL write attempts failed prior to this write succeeding");
        }

        return true;
    }

    /**
     * Spaces sends one slot of 1000 / m_throttle ms apart; with m_throttle 4 the slot is 250 ms,
     * so if 100 ms have passed since the mark the thread sleeps 150 ms and then moves the mark.
     */
    private void throttle()
    {
        long timeout;
        synchronized(this)
        {
            if (m_throttle <= 0)
            {
                return;
            }
            long elapsed = System.currentTimeMillis() - m_throttleTimeMark;
            double timeslice = 1000.0 / m_throttle;
            // allow for fractional part, which is not allowed when specifying timeout
            timeout = ((long) timeslice) - elapsed;
            if (timeout <= 0)
            {
                m_throttleTimeMark = System.currentTimeMillis();
                return;
            }
        }
        try {
            // The sleep happens outside the lock, so other threads are not held on the monitor
            // while this one waits.
            Thread.sleep(timeout);
        } catch (Exception ex) {}
        synchronized(this)
        {
            m_throttleTimeMark = System.currentTimeMillis();
        }
    }

    /**
     * Returns the FNV 32-bit hash of the encoded SQL and sends the SQL text at most once per
     * thread per connection; a null or empty statement returns -1 and sends nothing.
     */
    public long hashSqlStatement(String sql)
    {
        if (sql != null && sql.length() > 0)
        {
            byte[] sqlBytes = CalEncoder.encodeSqlBytes(sql);
            long sqlId = CalFnvHash.fnv32HashCode(sqlBytes);

            // Uses the same header check as sendToCalPublisher to clear the cache, so ids sent on
            // an earlier connection are sent again.
            if (m_threadState.get().shouldSendHeader(m_javacalClient.connectionNumber()))
                m_threadState.get().clearSqlHashMap();

            boolean isPresent = m_threadState.get().containsSqlId(sqlId);
            if (isPresent)
            {
                return sqlId;
            }

            ICalMessage message = CalEncoder.buildSqlData2(sql, sqlId);

            // Write individually regardless if we have already sent a header or not.
            boolean success = writeNormalized(message);

            // The id is stored only after a successful write, so a failed send is retried on the
            // next call; the id is returned either way.
            if (success)
            {
                m_threadState.get().addSqlId(sqlId);
            }

            return sqlId;
        }

        return -1;
    }

    /**
     * @return the number of CAL write attempts that have failed
     */
    protected int getFailedWrites()
    {
        return m_failedWrites.get();
    }

    private void incFailedWrites()
    {
        m_failedWrites.incrementAndGet();
    }

    private int clearFailedWrites()
    {
        return m_failedWrites.getAndSet(0);
    }

    /**
     * Encoded again on each call because the calling thread's CAL id is part of the message.
     */
    protected ByteBuffer getHeaderByteBuffer()
    {
        final ICalMessage headerMessage = getHeaderMessage();

        ByteBuffer buffer = CalEncoder.buildMessage(headerMessage,
                                                    m_threadState.get().getThreadId(),
                                                    m_configBean.getStartTime());

        return buffer;
    }

    public void setThrottle(int throttle)
    {
        // Applies from the next send; 0 or less turns throttling off.
        m_throttle = throttle;
    }

    /**
     * Retrieves the assigned CAL thread id for the current thread. If the current
     * thread does not have a thread ID associated with it, one will be assigned and
     * returned.
     *
     * @return the cal thread ID associated with the current thread
     */
    public int getCalThreadId()
    {
        // The thread id is narrowed to int.
        return (int)m_threadState.get().getThreadId();
    }

    /**
     * Returns an implementation of the ICalHighResTimer interface.
     *
     * @return the implementation of the ICalHighResTimer interface
     */
    public ICalHighResTimer getTimer()
    {
        return JavaHighResTimer.getInstance();
    }

    /**
     * Returns true
     * @return true
     */
    public boolean isLoaded()
    {
        return true;
    }
    /**
     * Writes the given message to the background processor so it can be sent
     * over a socket to the CAL consumer.
     *
     * @param message the message to be sent
     * @return true if the message passed is null, otherwise whether the write succeeded
     */
    public boolean write(ICalMessage message)
    {
        if (message == null)
        {
            return true;
        }

        return writeNormalized(message);
    }

    /**
     * Every message is counted under DEFAULT, and counted again under SOJOURNER when its type is
     * "SOJ"; QoS then decides whether to send or drop it.
     */
    private boolean writeNormalized(ICalMessage message)
    {
        final ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.get().getThreadId());
        recorder.recordMessage(message.size(), CalMetricsStatType.DEFAULT);
        if (message.messageType() != null && message.messageType().equals("SOJ"))
        {
            recorder.recordMessage(message.size(), CalMetricsStatType.SOJOURNER);
        }

        boolean success = m_qosService.writeMessage(message);

        return success;
    }


    /**
     * Disconnects from the CAL service, closing all sockets associated with
     * the service. The CAL service will no longer commit transactions after
     * this method has been called.
     */
    public void disconnect()
    {
        // QoS and metrics are stopped first, then the config listeners are removed, and the
        // channel is closed last.
        m_qosService.shutdown();

        m_metricsService.shutdown();

        InternalCalLogger.log("Removing the RemoteAddress property from CAL DR Config Bean");

        // unregister from property changes
        m_configBean.removeVetoableChangeListener(this);

        m_configBean.removePropertyChangeListener(this);

        InternalCalLogger.log("Closing the Cal Client");

        m_javacalClient.disconnectChannel();
    }

    /**
     * Property names are compared ignoring case; only the remote address, the two thread-destroy
     * notifier settings, the XSL label and the sojourner heartbeat flag may change, and every
     * other property is vetoed.
     */
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
    {

        String propertyName = evt.getPropertyName();

        if (propertyName.equalsIgnoreCase(CalClientConfigBean.REMOTE_ADDRESS.getName()))
        {
            try
            {
                String hostAddr = (String)evt.getNewValue();
                // Without a colon idx is -1, so the whole string is parsed as a port: "calhost" is
                // vetoed and "calhost:1120" passes.
                int idx = hostAddr.indexOf(':');

                @SuppressWarnings("unused") Integer hostPort = Integer.parseInt(hostAddr.substring(idx + 1));
            }
            catch (Exception ex)
            {
                throw new PropertyVetoException(ex + "Illegal Format for specifying " +
                        "host address. Try..host:port", evt);
            }

        }
        else if (propertyName.equalsIgnoreCase(CalClientConfigBean.THREAD_DESTROY_NOTIFIER_TIME_INTERVAL.getName())
                  || propertyName.equalsIgnoreCase(CalClientConfigBean.THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER.getName()) )
        {
            // The new value is cast to Number; a negative interval or trigger count is vetoed.
            int value = ((Number)evt.getNewValue()).intValue();
            if( value < 0)
            {
                throw new PropertyVetoException("The valued specified can't be negative", evt);
            }
        }
        else if (propertyName.equalsIgnoreCase(CalClientConfigBean.XSL_BUILD_LABEL.getName())
                || propertyName.equalsIgnoreCase(CalClientConfigBean.LOG_SOJOURNER_HEARTBEATS.getName()))
        {
            // allowed to change property
        }
        else
        {
            throw new PropertyVetoException("property change for propery '" + propertyName + "' is not supported after the service is created", evt);
        }
    }

    public CalClientConfigBean getCalClientConfigBean()
    {
        return m_configBean;
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // Runs after the veto check has passed; only a remote-address change has an effect here.
        if (evt.getPropertyName().equalsIgnoreCase(CalClientConfigBean.REMOTE_ADDRESS.getName()))
        {
            String hostAddr = (String)evt.getNewValue();
            int idx = hostAddr.indexOf(':');
            m_hostAddr = hostAddr.substring(0, idx);
            m_hostPort = Integer.parseInt(hostAddr.substring(idx + 1));

            ICalNetworkTransport oldTransport = m_javacalClient;

            // The new transport is always created with channel verification, and it is installed
            // before the old one is disconnected, so the field never refers to a closed transport.
            m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr, m_hostPort, true);

            oldTransport.disconnectChannel();
        }
    }

    /**
     * Sends a "Disconnect " marker with the current time over the broken channel; it returns true
     * only if the transport reports the bytes sent, and false on an IOException.
     */
    public boolean recoverSimulateDisconnect()
    {
        boolean result = false;
        try
        {
            ICalMessage message = new StringArrayMessage("Disconnect ", new CalTimeOfDay().asString());
            ByteBuffer byteBuffer = CalEncoder.buildMessage(message,
                                                            m_threadState.get().getThreadId(),
                                                            m_configBean.getStartTime());
            if(m_javacalClient.sendBytesOverBrokenChannel(byteBuffer))
            {
                result = true;
            }
        }
        catch(IOException ioe)
        {
            result =  false;
        }
        return result;
    }

    // Support for multiple, concurrent instances

    private static int s_instanceNumber = 0;
}
