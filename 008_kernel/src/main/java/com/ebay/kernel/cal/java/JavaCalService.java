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
 * Cal Service implementation for Java clients
 *
 * @unsupported This class is intended for pool and probably should not be
 * instantiated or called directly from normal code paths.
 */
public final class JavaCalService implements ICalService, VetoableChangeListener,
                                             PropertyChangeListener {

  // Host Address and port of remote CAL dispatcher.
  private String m_hostAddr = "localhost";
  private int m_hostPort = 1118;

  // management variables for throttling
  private int m_throttle = 0;

  // total number of failed writes any thread
  private AtomicInteger m_failedWrites = new AtomicInteger(0);

  private long m_throttleTimeMark = System.currentTimeMillis();
  private ICalMessage m_headerMessage = null;

  private IMetricsService m_metricsService;
  private IQosService m_qosService;

  // Reference to the client used in Java pool to send Cal message
  // over TCP/IP
  private ICalNetworkTransport m_javacalClient = null;
  private final ICalNetworkTransportFactory m_networkTransportFactory;
  final CalClientConfigBean m_configBean;
  private final ICalTransactionLevel m_transactionLevel;

  final int m_instanceNumber;

  /**
   * Each thread will have its own thread variable to hold on to various data
   * capturing the state of various things such are were we last sent an SQL ID
   * so that if that thread does not talk to the Java CAL Server we can update it
   * with the required state on flushing.
   */
  private final ThreadLocal<JavaCalThreadState> m_threadState =
          new ThreadLocal<JavaCalThreadState>() {
            @Override
            protected JavaCalThreadState initialValue() {
              return new JavaCalThreadState();
            }
          };

  private final static MasterStatus s_masterStatus = new MasterStatus();

  /**
   * Central status component for all JavaCalService instances. Services are
   * held through weak references, so collected services drop out of the list.
   * There is one place to go to figure out the 'health' of the connections
   * of all the clients.
   */
  static class MasterStatus implements ComponentStatus {

    private final Map<String, Object> m_propertiesHeaders =
            new LinkedHashMap<String, Object>();
    private final List<WeakReference<JavaCalService>> m_services =
            new ArrayList<WeakReference<JavaCalService>>();

    public MasterStatus() {
      m_propertiesHeaders.put("instance", "state");
      URL xslUrl = this.getClass().getResource("JavaCalServiceComponent.xsl");
      Registration.registerComponent(this, xslUrl);
    }

    public String getAlias() {
      return null;
    }

    public String getName() {
      return JavaCalService.class.getName();
    }

    public List getProperties() {
      // Entries are pruned first, but a service can still be collected during the loop, hence the
      // null check.
      removeObsolete();
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

      synchronized (m_services) {
        for (WeakReference<JavaCalService> serviceRef : m_services) {
          final JavaCalService service = serviceRef.get();
          if ((service != null) && (service.m_javacalClient != null)) {
            Map<String, Object> m = new HashMap<String, Object>();

            m.put("instance", new Object() {
              public String toString() {
                return Integer.toString(service.m_instanceNumber);
              }
            });
            m.put("host", new Object() {
              public String toString() {
                return service.m_configBean.getRemoteAddress();
              }
            });
            // The state is captured once per call, so the "state" and "status" columns always
            // agree.
            final BaseClient.State state = service.m_javacalClient.getState();
            m.put("state", new Object() {
              public String toString() {
                return state.name();
              }
            });
            m.put("status", new Object() {
              public String toString() {
                // Any state other than connected or disconnected, such as pending, is shown as
                // IFY.
                switch (state) {
                  case CONNECTED:
                    return "GOOD";
                  case DISCONNECTED:
                    return "BAD";
                  default:
                    return "IFY";
                }
              }
            });
            list.add(m);
          }
        }
        return list;
      }
    }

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
        m_services.add(new WeakReference<JavaCalService>(service));
      }
    }

    public String getStatus() {
      return "Intialized";
    }

  }

  private static int s_instanceNumber = 0;

  /**
   * Construct new Java CAL Service using the specified configuration bean
   *
   * @param configBean the configuration bean
   * @param transactionLevelCB the callback for capturing the current transaction level
   */
  public JavaCalService(CalClientConfigBean configBean,
                        ICalTransactionLevel transactionLevelCB) {
    this(configBean, transactionLevelCB, true);
  }

  /**
   * Construct new Java CAL Service using the specified configuration bean
   *
   * @param configBean the configuration bean
   * @param transactionLevelCB the callback for capturing the current transaction level
   */
  public JavaCalService(CalClientConfigBean configBean,
                        ICalTransactionLevel transactionLevelCB,
                        boolean verifyChannel) {
    this(configBean, null, transactionLevelCB, verifyChannel);
  }

  /**
   * Cause a pause in trying to actually write messages -- this
   * would be called in the case the CalPublisher cannot be reached.
   */
  public void causePause() {
    m_threadState.get().causePause();
  }

  /**
   * Construct new Java CAL Service using the specified configuration bean
   *
   * @param configBean the configuration bean
   * @param networkTransportFactory factory for creating ICalNetworkTransport objects
   * @param transactionLevelCB the callback for capturing the current transaction level
   * @param verifyChannel Should the channel be checked as soon as possible
   */
  public JavaCalService(CalClientConfigBean configBean,
                        ICalNetworkTransportFactory networkTransportFactory,
                        ICalTransactionLevel transactionLevelCB,
                        boolean verifyChannel) {
    // This registers the instance in the shared status list before any field is set. A later
    // constructor failure leaves only a weak entry behind, which is removed once the instance is
    // collected.
    s_masterStatus.add(this);
    m_configBean = configBean;
    if (networkTransportFactory == null) {
      m_networkTransportFactory = new ICalNetworkTransportFactory() {
        public ICalNetworkTransport createNetworkTransport(String hostname,
                                                           int port,
                                                           boolean verifyChannel) {
          // Each created client routes causePause to the calling thread's state, so a pause
          // affects only the thread that hit it.
          BaseClient calClient = new BaseClient(m_configBean.getConnectionTimeoutMs(),
                                                m_configBean.
                  getTcpSendBufferSize(),
                                                m_configBean.isTcpNoDelay(),
                                                4108,
                                                m_configBean.
                      getConnectionFlushMs()) {
            @Override
            public void causePause() {
              m_threadState.get().causePause();
            }
          };
          calClient.init(hostname, port, verifyChannel);
          return calClient;
        }
      };
    } else {
      m_networkTransportFactory = networkTransportFactory;
    }

    // This static counter is not synchronized, so instances constructed concurrently may share a
    // number.
    m_instanceNumber = s_instanceNumber++;
    m_transactionLevel = transactionLevelCB;

    init(verifyChannel);
  }

  /*
   * Reads the remote address from the config bean, sets up metrics and QoS
   * and creates the network transport.
   */
  private void init(boolean verifyChannel) {
    // Metrics and QoS must exist before the transport is created, because transport callbacks and
    // the first connection event use them.
    resetHeaderData();
    InternalCalLogger.log("Initializing Java CAL Client to",
                          m_configBean.getRemoteAddress());

    initializeClientConfigBean();
    initializeMetrics();
    initializeQoS();
    // Connection events are fired before m_javacalClient is assigned, so QoS callbacks reached
    // from here must not depend on the transport yet.
    m_qosService.fireConnectionEvent(this);

    m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr,
                                                                       m_hostPort,
                                                                       verifyChannel);
  }

  private void initializeClientConfigBean() {
    String hostAddr = m_configBean.getRemoteAddress();
    if ((hostAddr == null) || (hostAddr.length() <= 0)) {
      throw new InitializationException("remote address cannot be null or zero length");
    }

    int index = hostAddr.indexOf(':');
    // With no colon, the whole string is the host and the port defaults to 1118.
    if (index < 0) {
      m_hostAddr = hostAddr;
      m_hostPort = 1118;
    } else {
      m_hostAddr = hostAddr.substring(0, index);
      // A non-numeric port throws NumberFormatException here, out of the constructor.
      m_hostPort = Integer.parseInt(hostAddr.substring(index + 1));
    }

    /*
     * Lets create the listener to listen for any changes in the
     * property.
     */
    m_configBean.addVetoableChangeListener(this);
    m_configBean.addPropertyChangeListener(this);
  }

  private void initializeMetrics() {
    MetricsEventListener eventListener = new MetricsEventListener();
    this.m_metricsService = CalMetricsServiceFactory.create(this.getCalClientConfigBean(),
                                                            eventListener,
                                                            m_instanceNumber);
  }

  class MetricsEventListener implements IMetricsEventListener {

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.metrics.IMetricsEventListener#statUpdate(java.lang.String, long)
     */
    public boolean statUpdate(String statName, long value) {
      RopeBuffer dataBuf = new RopeBuffer("statName=");
      dataBuf.append(statName);
      dataBuf.append("&statValue=");
      dataBuf.append(value);

      ICalMessage message = CalMessageHelper.buildHeartBeatMessage("CalClient",
                                                                   "unset",
                                                                   "0",
                                                                   dataBuf.
              toString());

      boolean success = write(message);
      return success;
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.metrics.IMetricsEventListener#threadDeath(long)
     */
    public void threadDeath(long threadId) {
      ICalMessage message = CalMessageHelper.buildThreadDestroyEventMessage(
              "CalClient",
              "ThreadDestroy",
              "0",
              Long.toString(threadId));
      write(message);
    }
  }

  private void initializeQoS() {
    QosConnection qosConnection = new QosConnection();
    m_qosService = QosServiceFactory.create(qosConnection,
                                            m_configBean.getQosBufferSize(),
                                            m_configBean.
            getQosConnectionRecoverTime(),
                                            m_configBean.getConnectionPollTimeMs(),
                                            m_instanceNumber);
  }

  class QosConnection implements ICalQosConnection {

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.qos.ICalQosConnection#disconnectChannel()
     */
    public void disconnectChannel() {
      m_javacalClient.disconnectChannel();
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.qos.ICalQosConnection#dropCriticalMessage(com.ebay.kernel.cal.ICalMessage)
     */
    public void dropCriticalMessage(ICalMessage message) {
      // Drop statistics are kept per CAL thread id of whichever thread the QoS service calls from.
      ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.
              get().
              getThreadId());
      recorder.recordMessage(message.size(),
                             CalMetricsStatType.CRITICAL_DROPPED);
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.qos.ICalQosConnection#dropNonCriticalMessage(com.ebay.kernel.cal.ICalMessage)
     */
    public void dropNonCriticalMessage(ICalMessage message) {
      ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.
              get().
              getThreadId());
      recorder.recordMessage(message.size(),
                             CalMetricsStatType.NON_CRITICAL_DROPPED);
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.qos.ICalQosConnection#getTransactionLevel()
     */
    public int getTransactionLevel() {
      return m_transactionLevel.getTransactionLevel();
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.qos.ICalQosConnection#establishConnection()
     */
    public boolean establishConnection() throws IOException {
      boolean result = m_javacalClient.verifyConnection();
      return result;
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.qos.ICalQosConnection#isMessageCritical(com.ebay.kernel.cal.ICalMessage)
     */
    public boolean isMessageCritical(ICalMessage message) {
      boolean isCritical = m_configBean.isMessageCritical(message.messageClass(),
                                                          message.messageType());
      return isCritical;
    }

    /* (non-Javadoc)
     * @see com.ebay.kernel.cal.java.qos.ICalQosConnection#recoverSimulateDisconnect()
     */
    public boolean recoverSimulateDisconnect() {
      return JavaCalService.this.recoverSimulateDisconnect();
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.cal.java.qos.ICalQosConnection#sendReconnectMessage(com.ebay.kernel.cal.CalTimeOfDay, java.lang.String)
     */
    public void sendReconnectMessage(CalTimeOfDay timestamp, String exceptionString) {
      ICalMessage message =
              CalMessageHelper.buildEventMessage("CalClient",
                                                 "DisConnCode",
                                                 exceptionString,
                                                 timestamp.asString());
      sendToCalPublisher(message);
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.kernel.cal.java.qos.ICalQosConnection#writeMessage(com.ebay.kernel.cal.ICalMessage)
     */
    public boolean writeMessage(ICalMessage message) {
      return sendToCalPublisher(message);
    }
  }

  /**
   * Update the value of the XslBuildLabel field in the cal header message.
   *
   * @param value the value to use for the xslBuildLabel value.
   */
  public void updateXslLabel(String value) {
    m_configBean.setXslBuildLabel(value);
    // The cached header is cleared so the next connection's header carries the new label. Threads
    // already past their header on the current channel do not resend it.
    resetHeaderData();
  }

  /**
   * Get the header message to be sent to the cal server.  This method is
   * thread safe thanks to synchronization.
   *
   * @return The cal header message
   */
  private synchronized ICalMessage getHeaderMessage() {
    // The header is built lazily and cached until reset. The lock keeps concurrent first calls
    // from building two headers.
    if (m_headerMessage == null) {
      String headerString = CalEncoder.buildHeaderString(
              m_configBean.getPoolname(),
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

  /**
   * Reset the header data used when sending a message. This will result in
   * a new header being created upon the next getHeaderMessage() call.
   */
  private synchronized void resetHeaderData() {
    m_headerMessage = null;
  }

  /**
   * Send the given message to CAL publisher via the network transport.
   *
   * @param message the message to be sent to CAL publisher
   *
   * @return true if the message was sent without error
   */
  private boolean sendToCalPublisher(ICalMessage message) {
    if (message == null) {
      return true;
    }
    boolean success = false;

    // This read is unsynchronized; throttle() rechecks the value under the lock.
    if (m_throttle > 0) {
      throttle();
    }

    //Construct the header message byte buffer. It gets set as connection headers once, on
    //every new connection
    try {
      /* The state belongs to the thread that is flushing this message.  If
       * sending the header fails, the channel is not updated for this thread
       * and the header is sent again on its next write.
       */
      final JavaCalThreadState threadState = m_threadState.get();

      // The header must precede any message on each new connection, and each thread tracks which
      // connection it last sent a header on. If the send fails, the channel number is not recorded
      // and the header is retried on the next write from this thread.
      if (threadState.shouldSendHeader(m_javacalClient.connectionNumber())) {
        ByteBuffer bytes = getHeaderByteBuffer();

        if (bytes != null) {
          boolean bytesSent = m_javacalClient.sendBytes(bytes);
          if (bytesSent) {
            threadState.updateChannel(m_javacalClient.connectionNumber());
          }
        }
        // SQL ids sent on an earlier connection are unknown to the new one, so the cache is
        // cleared whenever a header is due, whether or not the header send succeeded.
        m_threadState.get().clearSqlHashMap();
      }
      ByteBuffer messageBuffer = CalEncoder.buildMessage(message,
                                                         m_threadState.get().
                                                         getThreadId(),
                                                         m_configBean.
              getStartTime());

      success = m_javacalClient.sendBytes(messageBuffer);
      // A failed send raises a disconnect event only when the transport is really disconnected or
      // still connecting. A simulated disconnect is left to QoS recovery, and other states are
      // counted only as a failed write.
      if ((!success) && (m_javacalClient.getState() != BaseClient.State.SIMULATED_DISCONNECT) &&
          ((m_javacalClient.getState() == BaseClient.State.DISCONNECTED) ||
           (m_javacalClient.getState() == BaseClient.State.CONNECTION_PENDING))) {
        m_qosService.fireDisconnectEvent(this, null);
      }
    } catch (NetworkBufferOverflowException ex) {
      m_qosService.fireBufferOverrunEvent(this, ex);
      success = false;

      if (m_threadState.get().hasCausedPause(true)) {
        m_javacalClient.logError(ex);
      } else {
        // A buffer overrun is reported to QoS as its own event, not as a disconnect. Only the
        // first failure since the pause gets a full error log; later ones go to the internal log
        // so a stalled channel does not flood output.
        InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200),
                                                         ex));
      }
    } catch (IOException ex) {
      m_qosService.fireDisconnectEvent(this, ex);
      success = false;
      if (m_threadState.get().hasCausedPause(true)) {
        m_javacalClient.logError(ex);
      } else {
        InternalCalLogger.log(InternalCalLogger.toBuffer(new StringBuilder(200),
                                                         ex));
      }
    } catch (Exception ex) {
      m_javacalClient.logError(ex);
      success = false;
    }

    // Failures accumulate across all threads. The first success after them logs the count and
    // resets it to zero.
    if (!success) {
      incFailedWrites();
      return false;
    }

    int failedWrites = clearFailedWrites();
    if (failedWrites > 0) {
      InternalCalLogger.log("At least ", Integer.toString(failedWrites),
                            "CAL write attempts failed prior to this write succeeding");
    }

    return true;
  }

  /*
   * Attempt to throttle writing of messages by sleeping the current thread
   */
  private void throttle() {
    long timeout;
    synchronized (this) {
      if (m_throttle <= 0) {
        return;
      }

      // The throttle allows one message per 1000/m_throttle ms. For example, a throttle of 50
      // gives a 20 ms slice, so if 5 ms have passed since the last mark the thread sleeps 15 ms.
      long elapsed = System.currentTimeMillis() - m_throttleTimeMark;
      double timeslice = 1000.0 / m_throttle;

      timeout = (long) timeslice - elapsed;

      if (timeout <= 0) {
        m_throttleTimeMark = System.currentTimeMillis();
        return;
      }
    }
    // The sleep happens outside the lock so other writers are not blocked while this thread waits.
    // As a result, concurrent writers may each sleep and each reset the mark.
    try {
      Thread.sleep(timeout);
    } catch (Exception ignore) {
    }

    synchronized (this) {
      m_throttleTimeMark = System.currentTimeMillis();
    }
  }

  /**
   * Hash the given SQL statement, insert the hashed value, and return the hash value. Note
   * the pair of hash/message are not inserted into the SQL hashtable until after a successful
   * write so in the case of a client closing it is just too bad!
   */
  public long hashSqlStatement(String sql) {
    // Null or empty SQL returns -1 and sends nothing.
    if ((sql == null) || (sql.length() <= 0)) {
      return -1L;
    }

    byte[] sqlBytes = CalEncoder.encodeSqlBytes(sql);

    //hash the encoded sql which results into long
    long sqlId = CalFnvHash.fnv32HashCode(sqlBytes);

    //If this thread has not yet sent its header on the current channel, the
    // sql ids it sent earlier were sent on a different channel, so clear them
    // and send this hash again...
    if (m_threadState.get().shouldSendHeader(m_javacalClient.connectionNumber())) {
      m_threadState.get().clearSqlHashMap();
    }

    boolean isPresent = m_threadState.get().containsSqlId(sqlId);
    if (isPresent) {
      return sqlId;
    }

    ICalMessage message = CalEncoder.buildSqlData2(sql, sqlId);

    boolean success = writeNormalized(message);
    if (success) {
      m_threadState.get().addSqlId(sqlId);
    }
    return sqlId;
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
   * @return Returns the headerByteBuffer.
   */
  protected ByteBuffer getHeaderByteBuffer() {
    ICalMessage headerMessage = getHeaderMessage();
    ByteBuffer byteBuffer = CalEncoder.buildMessage(headerMessage,
                                                    m_threadState.get().
                                                    getThreadId(),
                                                    m_configBean.
            getStartTime());
    return byteBuffer;
  }

  /**
   * sets the steady state throttle rate (for benchmarking)
   * @param throttle target transaction rate
   */
  public void setThrottle(int throttle) {
    m_throttle = throttle;
  }

  /**
   * Get the CAL Thread ID for the thread that we are on.
   */
  public int getCalThreadId() {
    return (int) m_threadState.get().getThreadId();
  }

  /**
   * Get a high resolution timer based on the system for the Java platform.
   */
  public ICalHighResTimer getTimer() {

    return JavaHighResTimer.getInstance();
  }

  /**
   * Will return true only if there is a CalClientConfigBean and we
   * were able to create the other Objects.
   */
  public boolean isLoaded() {
    return true;
  }

  /**
   * Write the specified message to the cal host. If the CAL transport
   * is out of service, the message will be lost but no exception will be thrown.
   *
   * @param message the message to be written
   *
   * @return true if the message was written
   */
  public boolean write(ICalMessage message) {
    if (message == null) {
      // A null message counts as written, so callers see no failure.
      return true;
    }
    return this.writeNormalized(message);
  }

  /**
   * Record the message in the stats of the current thread and hand it
   * to the QoS service for writing.
   */
  private boolean writeNormalized(ICalMessage message) {
    ICalMessageStatsRecorder recorder = m_metricsService.getStatsRecorder(m_threadState.
            get().getThreadId());
    // all normal calls are recorded as DEFAULT
    recorder.recordMessage(message.size(), CalMetricsStatType.DEFAULT);

    boolean success = m_qosService.writeMessage(message);

    return success;
  }

  /**
   * Disconnect from the cal host.
   */
  public void disconnect() {
    // Services are shut down before listeners are removed and the channel is closed, so no QoS
    // recovery reconnects the channel afterward.
    m_qosService.shutdown();
    m_metricsService.shutdown();

    InternalCalLogger.log(
            "Removing the RemoteAddress property from CAL DR Config Bean");
    m_configBean.removeVetoableChangeListener(this);
    m_configBean.removePropertyChangeListener(this);
    InternalCalLogger.log("Closing the Cal Client");
    m_javacalClient.disconnectChannel();
  }

  /**
   * This API will get called when there is a request to set a property in the
   * bean. The name of property requested is in the property event and the new
   * value is the value in the same event. When the remote address is set, we
   * veto if the new value is not in the format specified "hostname:port".
   * The thread destroy notifier values are vetoed when negative, the xsl build
   * label is always permitted, and all other properties are vetoed.
   *
   * @param evt
   * @see java.beans.PropertyChangeEvent
   */
  public void vetoableChange(PropertyChangeEvent evt)
          throws PropertyVetoException {
    String propertyName = evt.getPropertyName();
    // This veto only checks that the text after the first colon parses as an integer. With no
    // colon, idx is -1 and the whole string must be numeric.
    if (propertyName.equalsIgnoreCase(
            CalClientConfigBean.REMOTE_ADDRESS.getName())) {

      try {
        String hostAddr = (String) evt.getNewValue();
        int idx = hostAddr.indexOf(':');

        // the port part must be a number
        Integer.parseInt(hostAddr.substring(idx + 1));
      } catch (Exception ex) {
        throw new PropertyVetoException(
                ex + "Illegal Format for specifying host address. Try..host:port",
                evt);
      }
    } else if (propertyName.equalsIgnoreCase(
            CalClientConfigBean.THREAD_DESTROY_NOTIFIER_TIME_INTERVAL.
                getName())
               || propertyName.equalsIgnoreCase(
                    CalClientConfigBean.THREAD_DESTROY_NOTIFIER_THREAD_COUNT_TRIGGER.
                getName())) {
      // Any property other than the remote address, the two thread-destroy notifier settings and
      // the xsl label is refused once the service exists.
      int value = ((Number) evt.getNewValue()).intValue();
      if (value < 0) {
        throw new PropertyVetoException(
                "The valued specified can't be negative", evt);
      }
    } else if (propertyName.equalsIgnoreCase(
            CalClientConfigBean.XSL_BUILD_LABEL.getName())) {
      //do nothing
    } else {
      throw new PropertyVetoException(
              "property change for propery '" + propertyName +
              "' is not supported after the service is created", evt);
    }
  }

  /**
   * Get CalClientConfigBean containing configuration data for this CAL Service instance
   *
   * @return CalClientConfigBean containing configuration data for this CAL Service instance
   */
  public CalClientConfigBean getCalClientConfigBean() {
    return m_configBean;
  }

  /**
   * This API will get called when the Property of the bean has changed.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equalsIgnoreCase(
            CalClientConfigBean.REMOTE_ADDRESS.getName())) {
      // The veto already ran, so parsing is expected to succeed here. A value with no colon would
      // fail at substring(0, -1).
      String hostAddr = (String) evt.getNewValue();
      int idx = hostAddr.indexOf(':');
      m_hostAddr = hostAddr.substring(0, idx);
      m_hostPort = Integer.parseInt(hostAddr.substring(idx + 1));
      final ICalNetworkTransport oldTransport = m_javacalClient;

      // The new transport is created and published before the old one is closed, so writers switch
      // to the new channel first.
      m_javacalClient = m_networkTransportFactory.createNetworkTransport(m_hostAddr,
                                                                        m_hostPort,
                                                                        true);
      // assume getting here that the new client is ready to recieve any messages the old one couldn't handle from the failed connection
      oldTransport.disconnectChannel();
    }
  }

  /**
   * Try to send a Disconnect message to the paired CAL Publisher over the
   * broken channel.  Return true if the transport reports the message as
   * sent, false otherwise or when an IOException occurs.
   */
  public boolean recoverSimulateDisconnect() {
    boolean result = false;
    try {
      ICalMessage message = new StringArrayMessage("Disconnect ",
                                                   new CalTimeOfDay().
              asString());

      ByteBuffer byteBuffer = CalEncoder.buildMessage(message,
              m_threadState.get().getThreadId(),
              m_configBean.getStartTime());

      // This sends directly on the broken channel, bypassing the header and failed-write logic in
      // sendToCalPublisher.
      if (m_javacalClient.sendBytesOverBrokenChannel(byteBuffer)) {
        result = true;
      }
    } catch (IOException ex) {
      // ignored, reported as false
    }
    return result;
  }
}
