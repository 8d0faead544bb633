/*
 * Pools JavaMail SMTP transports and sends MimeMessages through them, with retries, per-connection
 * statistics and live reconfiguration. The public sendMessage runs the preDelivery callbacks once,
 * then repeats the private sendMessage. That method hands the message and its recipients to
 * SmtpConnectionHandler, which checks a Connection out of a circular queue under one lock, lets it
 * connect lazily, send and possibly close itself, and then checks it back in. Each attempt that
 * sends successfully or times out waiting for a connection is recorded in a ring of booleans.
 * Listeners registered in the constructor resize the queue when the connection count changes, and
 * swap the Session and the queued transports when debug or timeout settings change.
 */
package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Service;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class is responsible for creating and managing connections to the
 * smtp server.
 */

public class SmtpConnectionMgr
{
    /**
     * JavaMail session property keys. getProperties takes the first three from the config bean and
     * always sets quitwait to false.
     */
    public static final String MAIL_DEBUG = "mail.debug";
    public static final String MAIL_SMTP_CONNECTION_TIMEOUT = "mail.smtp.connectiontimeout";
    public static final String MAIL_SMTP_TIMEOUT = "mail.smtp.timeout";
    public static final String MAIL_SMTP_QUITWAIT = "mail.smtp.quitwait";
    
    /**
     * Read again at send time for host, port, idle timeout, recycle count, retry interval and the
     * enabled flag, so changes to those apply without any listener.
     */
    protected SmtpConnectionConfig m_configBean;

    /**
     * After a resize this is the same array as the handler's queue, because
     * connectionPropertyListener assigns both. Before any resize the handler works on its own copy
     * holding the same Connection objects.
     */
    private Connection[] m_connections;
    /**
     * Ring of recent wait outcomes: true for a wait timeout, false for a completed send. Its
     * length is fixed at twice the initial connection count, so 3 connections give 6 slots. The
     * array is also the lock for itself and its index.
     */
    private final boolean[] m_lastWaitFailues;
    /**
     * Next slot to overwrite. It advances by one modulo the ring length, so with 6 slots it goes
     * from 5 to 0. It only changes while the ring's monitor is held.
     */
    private int m_lastWaitFailuesIndex = 0;
    
    /**
     * Replaced by the handler's listener when debug or a timeout changes. The resize listener
     * reads it when it needs new transports.
     */
    private Session m_session;
    
    private SmtpConnectionHandler m_connectionHandler;
    
    private static Logger s_logger = Logger.getInstance(SmtpConnectionMgr.class);
    
    /**
     * Builds a new Properties object from the bean's current values. It serves both the first
     * session and the session rebuilt by the listener.
     */
    private Properties getProperties(SmtpConnectionConfig configBean)
    {
        Properties properties = new Properties();
        properties.setProperty(MAIL_SMTP_CONNECTION_TIMEOUT, String.valueOf(configBean.getMailSmtpConnectiontimeout()));
        properties.setProperty(MAIL_SMTP_TIMEOUT, String.valueOf(configBean.getMailSmtpTimeout()));
        properties.setProperty(MAIL_DEBUG, String.valueOf(configBean.isMailDebug()));
        // Don't wait for the reply to QUIT when a transport is closed
        properties.setProperty(MAIL_SMTP_QUITWAIT, String.valueOf(false));
        return properties;
    }
    
    /**
     * Constructor that initializes connection pool
     * @param configBean smtp transport config bean
     */
    public SmtpConnectionMgr(
            SmtpConnectionConfig configBean
            ) throws MessagingException
    {
        
        m_configBean = configBean;
        
        Properties properties = getProperties(m_configBean);
        int totalConnections = m_configBean.getNumConnections();

        // A null authenticator is passed. connect later supplies empty user and password strings.
        m_session = Session.getInstance(properties, null);
        
        m_connections = new Connection[totalConnections];
        m_lastWaitFailues = new boolean[totalConnections * 2];

        // Each slot gets its own Transport from the one session. Getting a transport opens no
        // socket; Connection.connect does that on first use.
        for (int i = 0; i < totalConnections; i++) {
            Transport transport = m_session.getTransport("smtp");
            m_connections[i] = new Connection(transport);
        }

        // The handler copies the array into its own queue, with every connection available and the
        // head at index 0.
        m_connectionHandler = new SmtpConnectionHandler(m_connections, m_configBean.getConnectionWaitTimeoutInMs());
        
        // Whenever the number of connections changes, the pool is resized:
        // connections are added to or removed from the pool.
        m_configBean.addPropertyChangeListener(SmtpConnectionConfig.NUM_CONNECTIONS
                , new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        // m_session is read when the event fires, so connections added by a resize
                        // come from the latest session, even one rebuilt after a timeout change.
                        m_connectionHandler.connectionPropertyListener(evt, m_session);
                    }
                });
        
        // One shared listener serves the remaining properties and decides what to do from the
        // event's property name.
        PropertyChangeListener propertyChangeListener = m_connectionHandler.propertyListener();
        
        // session property change listeners
        m_configBean.addPropertyChangeListener(SmtpConnectionConfig.MAIL_SMTP_CONNECTION_TIMEOUT
                , propertyChangeListener);

        m_configBean.addPropertyChangeListener(SmtpConnectionConfig.MAIL_DEBUG
                , propertyChangeListener);

        m_configBean.addPropertyChangeListener(SmtpConnectionConfig.MAIL_SMTP_TIMEOUT
                , propertyChangeListener);
        
        // The retry-interval event reaches the same listener but matches none of its names, so no
        // session is rebuilt. sendMessage reads the interval from the bean before each sleep.
        m_configBean.addPropertyChangeListener(SmtpConnectionConfig.MAIL_RETRY_INTERVAL
                , propertyChangeListener);
        
         
    }

    /**
     * 
     * This exception is thrown if no connection could be taken from the
     * connection pool within the specified timeout.
     */
    public static class WaitTimeoutExceededException extends Exception
    {
        private static final long serialVersionUID = -2648679969987165487L;
        /**
         * The wait limit that was exceeded. The private sendMessage puts it into the
         * BaseClientSideException message.
         */
        final long m_waitTimeoutInMs;
        public WaitTimeoutExceededException(long waitTimeoutInMs)
        {
            m_waitTimeoutInMs = waitTimeoutInMs;
        }
        public long getWaitTimeoutInMs()
        {
            return  m_waitTimeoutInMs;
        }
    }
    
    /**
     * Routine to send a message.
     * 
     * @param message MimeMessage to to sent.
     * @param toAddresses Internet addresses.
     * @param callbacks callbacks registered with synthetic service.
     * @param retry int
     */
    public void sendMessage(
                            MimeMessage message, 
                            InternetAddress[] toAddresses,
                            List<SmtpSvcInvocationHandler> callbacks,
                            int retry) throws BaseClientSideException {
        
        // One CAL event spans all attempts and sleeps. The finally block completes it on every
        // exit path, including the final rethrow.
        CalEvent sendMsgEvent = CalEventFactory.create("SmtpConnectionMgr_Invoke");
        sendMsgEvent.setName("SmtpConnectionMgr_sendMessage");
        try {
            
            // Runs once before the first attempt, not once per retry.
            preDelivery(callbacks, message,toAddresses);
            // retry counts extra attempts: retry 2 allows up to three sends with two sleeps
            // between them. A negative value skips the loop, so nothing is sent and neither
            // onSuccess nor onException runs.
            while ( retry >= 0 ) {
                try {
                    sendMessage(message, toAddresses, callbacks);
                    onSuccess(callbacks,  message, toAddresses);
                    return;
                }
                catch(BaseClientSideException e) {
                    // Only the last failure reaches onException and the caller. Earlier failures
                    // are only noted on the event.
                    if(retry == 0) {
                        onException(callbacks, message, toAddresses, e);
                        sendMsgEvent.addData("Retry Send Message - message send failed after retries ");
                        throw e;
                    } 
                    sendMsgEvent.addData("Retry Send Message - Current retry count : " + retry);
                    try {
                        // The interval is read before each sleep, so a changed value applies to
                        // the next retry.
                        Thread.sleep(m_configBean.getMailRetryInterval());
                    } catch (InterruptedException ie) {
                        // An interruption ends the sleep early and is noted on the event. The loop
                        // still moves on to the next attempt.
                        sendMsgEvent.addData("Caught Interrupted Exception : " + ie.getMessage());
                        sendMsgEvent.setStatus(ie.getMessage());
                    }
                    retry--;
                }
            }
            
        }finally{
            sendMsgEvent.completed();
        }
    }

    /**
     * 
     * Common Routine to delegate actual delivery to checked out connection.  Wraps and converts
     * exceptions that are thrown.
     * 
     * @param message MimeMessage to be sent.
     * @param toAddresses Internet addresses.
     * @param callbacks callbacks registered with synthetic service.
     */
    private void sendMessage(
                    MimeMessage message, 
                    InternetAddress[] toAddresses,
                    List<SmtpSvcInvocationHandler> callbacks) throws BaseClientSideException {
            
        // When the bean is disabled, the attempt fails before any connection is checked out. The
        // retry loop treats that failure like any other and retries it.
        checkEnabled();
        
        try
        {

            // A non-null, non-empty recipient array overrides the message's own recipients. A null
            // or empty one falls back to getAllRecipients, which gathers every recipient header of
            // the message.
            Address[] addresses = ((toAddresses != null && toAddresses.length != 0) ? toAddresses : message.getAllRecipients());
            Object[] data =  new Object[]{message, addresses} ;
            // SmtpConnectionHandler.work unpacks this pair in this order: the message first, then
            // the addresses.
            m_connectionHandler.doWorkOnResource(data);
            
            // Recorded only after a send completes. A MessagingException or an interruption skips
            // the ring, so the ring tracks pool waits and not delivery errors.
            synchronized(m_lastWaitFailues) {
                m_lastWaitFailues[m_lastWaitFailuesIndex] = false;
                m_lastWaitFailuesIndex++;
                m_lastWaitFailuesIndex = m_lastWaitFailuesIndex % m_lastWaitFailues.length;
            }
        }
        catch (MessagingException e)
        {            
            // The original exception stays as the cause, so callbacks and callers can still
            // inspect the SMTP details.
            throw new BaseClientSideException("JavaMailException: " + e.getMessage(), e);
        }
        catch (InterruptedException e)
        {            
            throw new BaseClientSideException("UnableToGetConnectionException: " + e.getMessage(), e);
        }
        catch(WaitTimeoutExceededException e)
        {
            // A wait timeout marks the current ring slot true before the wrapped exception is
            // thrown.
            synchronized(m_lastWaitFailues) {
                m_lastWaitFailues[m_lastWaitFailuesIndex] = true;
                m_lastWaitFailuesIndex++;
                m_lastWaitFailuesIndex = m_lastWaitFailuesIndex % m_lastWaitFailues.length;
            }
            throw new BaseClientSideException("TimeoutExceededException: " + e.getWaitTimeoutInMs(), e);
        }
            
    }

    /**
     * Each of the three callback helpers treats a null list as having no callbacks and calls every
     * handler in list order.
     */
    private void preDelivery(List<SmtpSvcInvocationHandler> handlers, MimeMessage msg, InternetAddress[] toAddresses){
        if(handlers != null)
            for(SmtpSvcInvocationHandler handler: handlers) {
                handler.preDelivery(msg,toAddresses);
            }
    }
    
    private void onSuccess(List<SmtpSvcInvocationHandler> handlers, MimeMessage msg, InternetAddress[] toAddresses){
        if(handlers != null)
            for(SmtpSvcInvocationHandler handler:handlers) {
                handler.onSuccess(msg, toAddresses);
            }
    }
    private void onException(List<SmtpSvcInvocationHandler> handlers, MimeMessage msg, InternetAddress[] toAddresses, BaseClientSideException exception){
        if(handlers != null)
            for(SmtpSvcInvocationHandler handler : handlers) {
                handler.onException(msg, toAddresses,exception);
            }
    }
    /**
     * Returns information about the last waitTimeouts.
     * The value can be used for determining the client
     * will need to retry or fail-fast the request.
     * 
     * Every element in the queue is a boolean.
     * true means we had a failure.
     * false means the last attempt suceeded.
     * 
     * @return Array of information about last waitTimeOutFailures.
     */
    
    public boolean[]  getLastWaitSuccesses()
    {
        // Returns a copy, so callers cannot change the ring. Entries are in slot order, not time
        // order, and true marks a wait timeout despite the method's name.
        return  m_lastWaitFailues.clone();
    }
    
    /**
     * Returns an array of statistical data for each connection.
     * 
     * @return an array of statistical data for each connection.
     */
    public ConnectionStatistics[] getConnectionStatistics() throws CloneNotSupportedException
    {
        // The length follows the bean's current connection count. Each entry is a clone taken from
        // m_connections, so later sends do not change the returned values.
        ConnectionStatistics[] statsArray = new ConnectionStatistics[m_configBean.getNumConnections()];
        for (int i = 0; i < statsArray.length; i++)
        {
            // we return copies of the ConnectionStatistics to keep some level of safety from accidental
            // modification of them 
            statsArray[i] = m_connections[i].getCopyOfConnectionStatistics();
        }
        
        return statsArray;
    }

    protected void checkEnabled() throws BaseClientSideException
    {
        // Checked on every attempt, so setEnabled takes effect on the next send without touching
        // the pool.
        if (!m_configBean.isEnabled())
        {
            throw new BaseClientSideException(
                "TransportDisabledException", null);
        }
    }    
    
    public boolean isEnabled()
    {
        return m_configBean.isEnabled();
    }
    
    public void setEnabled(boolean enabled)
    {
        // Writes through to the shared bean, which checkEnabled consults on the next attempt.
        m_configBean.setEnabled(enabled);
    }
    
    /**
     * Holder for  SMTP connection statistics and states.
     */
    public static class ConnectionStatistics implements Cloneable
    {
        /**
         * Host and port of the last connect attempt. checkConnection compares this host with the
         * bean's host to detect a host change.
         */
        private String m_hostname = null;
        private int m_port = -1;
        /**
         * The SinceConnect counters reset on each good connect. Sends since connect are counted
         * before each send, so failed attempts raise the count too, and that count drives
         * recycling.
         */
        private int m_numSendsSinceConnect = 0;
        private int m_numBadSendsSinceConnect = 0;
        private int m_numGoodSendsSinceConnect = 0;

        /**
         * Lifetime totals. None of the update methods resets them.
         */
        private int m_numGoodSends = 0;
        private int m_numBadSends = 0;
        private int m_numRetries = 0;
        private int m_numGoodConnects = 0;
        private int m_numBadConnects = 0;

        /**
         * Timestamps come from System.currentTimeMillis and stay 0 until the event first happens.
         */
        private long m_lastBadSendTimeMs = 0;
        private long m_lastBadConnectTimeMs = 0;
        private long m_lastGoodConnectTimeMs = 0;
        private long m_lastGoodUseTimeMs = 0;
        /**
         * True between updateBeforeConnect and the matching good or bad connect update, so a copy
         * taken during a connect shows it in progress and when it began.
         */
        private boolean m_waitingForConnect = false;
        private long m_waitingForConnectStartTimeInMs = 0;
        

        public ConnectionStatistics()
        {
        }
        
        /**
         * A shallow copy. Every field is a primitive or an immutable String, so the copy shares
         * nothing that later updates change.
         */
        public Object clone() throws CloneNotSupportedException
        {
            return  super.clone();
        }
        
        public void updateBeforeRetry()
        {
            m_numRetries++;
        }
        
        public int getNumRetries()
        {
            return m_numRetries;
        }

        public int getNumBadSendsSinceConnect() 
        {
            return m_numBadSendsSinceConnect;
        }

        public int getNumGoodSendsSinceConnect() 
        {
            return m_numGoodSendsSinceConnect;
        }

        public int getNumGoodSends() 
        {
            return m_numGoodSends;
        }

        public int getNumBadSends() 
        {
            return m_numBadSends;
        }
        
        public long getLastBadSendTimeMs()
        {
            return m_lastBadSendTimeMs;
        }

        public long getLastBadConnectTimeMs()
        {
            return m_lastBadConnectTimeMs;
        }

        public long getLastGoodConnectTimeMs()
        {
            return m_lastGoodConnectTimeMs;
        }

        public long getLastGoodUseTimeMs()
        {
            return m_lastGoodUseTimeMs;
        }

        public boolean isWaitingForConnect()
        {
            return m_waitingForConnect;
        }

        public long getWaitingForConnectStartTimeInMs()
        {
            return m_waitingForConnectStartTimeInMs;
        }

        public void updateBeforeConnect(String hostname, int port)
        {
            m_hostname = hostname;
            m_port = port;
            m_waitingForConnect = true;
            m_waitingForConnectStartTimeInMs = System.currentTimeMillis();
        }
        
        /**
         * Resets the per-connect counters and counts the connect as a use, so the idle timeout
         * runs from this moment until the first send.
         */
        public void updateAfterGoodConnect()
        {
            m_numGoodConnects++;
            m_numSendsSinceConnect = 0;
            
            m_numBadSendsSinceConnect = 0;
            m_numGoodSendsSinceConnect = 0;
            m_lastGoodConnectTimeMs = System.currentTimeMillis();
            m_lastGoodUseTimeMs = m_lastGoodConnectTimeMs;
            m_waitingForConnect = false;
        }

        public void updateAfterBadConnect()
        {
            m_numBadConnects++;
            m_lastBadConnectTimeMs = System.currentTimeMillis();
            m_waitingForConnect = false;
        }
        
        public String getHostname()
        {
            return m_hostname;
        }

        public int getPort()
        {
            return m_port;
        }
        
        /**
         * Called before the outcome is known, so a failed send still counts toward recycling.
         */
        public void updateBeforeSend()
        {
            m_numSendsSinceConnect++;
        }

        /**
         * Refreshes the last-use time, which moves idle expiry later. A bad send does not refresh
         * it.
         */
        public void updateAfterGoodSend()
        {
            m_numGoodSends++;
            m_numGoodSendsSinceConnect++;
            m_lastGoodUseTimeMs = System.currentTimeMillis();
        }

        /**
         * Refreshes only the idle clock. The Connection constructor calls it when the wrapped
         * transport is already connected.
         */
        public void updateAfterGoodNoop()
        {
            m_lastGoodUseTimeMs = System.currentTimeMillis();
        }

        public void updateAfterBadSend()
        {
            m_numBadSends++;
            m_numBadSendsSinceConnect++;
            m_lastBadSendTimeMs = System.currentTimeMillis();
        }

        public int getNumSendsSinceConnect() 
        {
            return m_numSendsSinceConnect;
        }
    }

    /**
     * 
     * Holder for a connection.
     * 
     * This class isnot thread safe. It is intended to be used by only one thread at a time.
     */
    protected class Connection
    {
        /**
         * Connection is an inner class, so it reads the manager's bean for host, port, idle
         * timeout and recycle count. setTransport replaces this transport when the session is
         * rebuilt.
         */
        private Transport m_transport;
        private final ConnectionStatistics m_statistics;
        /**
         * Connection's own record of its connect state, set by connect and cleared by close. The
         * transport's state is only consulted once, at construction.
         */
        private boolean m_isConnected = false;

        /**
         * Constructor that wraps the given transport
         */
        public Connection(Transport transport)
        {
            m_statistics = new ConnectionStatistics();
            m_transport = transport;
            m_isConnected = m_transport.isConnected();
            if(m_isConnected)
                m_statistics.updateAfterGoodNoop();
                    
        }

        /**
         * Leaves m_isConnected untouched. The listener closes the connection first, so the flag
         * already reads false and the next send connects the new transport.
         */
        public void setTransport(Transport transport)
        {
            m_transport = transport;
        }

        public ConnectionStatistics getCopyOfConnectionStatistics() throws CloneNotSupportedException
        {
            // we return copies of the ConnectionStatistics to keep some level of safety from accidental
            // modification of them
            return (ConnectionStatistics)m_statistics.clone();
        }

        /**
         * @param message
         * @param toAddresses
         * @throws MessagingException
         */
        public void sendMessage(MimeMessage message, Address[] toAddresses) throws MessagingException {

            // Status "0" marks success in every CAL transaction of this class. Failures record the
            // exception class and reply code through initTxStatusFromException.
            CalTransaction calTransportTransaction = CalTransactionFactory.create("Mail_Transport");
            try
            {
                sendMessageInternal(message,toAddresses);
                calTransportTransaction.setStatus("0");
            } catch(MessagingException e) {
                initTxStatusFromException(calTransportTransaction,e);
                throw e;
            }
            finally
            {
                calTransportTransaction.completed();
            }

        }

        /**
         * Checks is connection is connected
         * @return boolean, true if connection if connected.
         */
        private boolean isConnected() {
            return m_isConnected;
        }

        /**
         * Connects to smtp host if not already connected.
         * @throws MessagingException
         */
        private void connect() throws MessagingException {
            // An already connected Connection returns here without opening a CAL transaction.
            if(isConnected())
                return;
            CalTransaction connectTransaction = CalTransactionFactory.create("Mail_Connect");
            try
            {
                // Host and port are read at connect time, so a bean change applies on the next
                // connect.
                String smtpHost = m_configBean.getSmtpHost();
                int smtpPort = m_configBean.getSmtpPort();

                connectTransaction.setName(smtpHost);
                // The connect is marked as pending before the call, so a statistics copy taken
                // while connect blocks shows the pending connect.
                m_statistics.updateBeforeConnect(smtpHost, smtpPort);
                m_transport.connect(smtpHost, smtpPort, "", "");
                m_statistics.updateAfterGoodConnect();
                m_isConnected = true;
                connectTransaction.setStatus("0");
            }
            catch(MessagingException e)
            {
                m_statistics.updateAfterBadConnect();
                initTxStatusFromException(connectTransaction,e);
                throw e;
            }
            catch(IllegalStateException ie)
            {
                // JavaMail's Service.connect throws IllegalStateException when the service is
                // already connected. The exception is converted to a MessagingException so that
                // callers handle a single type.
                m_statistics.updateAfterBadConnect();
                // IllegalState from calling transport.connect()
                MessagingException me = new MessagingException(ie.getMessage());
                initTxStatusFromException(connectTransaction,me);
                throw me;
            }
            finally
            {
                connectTransaction.completed();
            }
                
        }

        public void close(boolean logExceptions) throws MessagingException {
            
            // Closing a disconnected Connection does nothing and opens no CAL transaction.
            if(!isConnected()) 
                return;
            CalTransaction calCloseTransaction = CalTransactionFactory.create("Mail_Close");
            try
            {
                calCloseTransaction.setName(m_statistics.getHostname());
                // The flag is cleared before transport.close, so even when closing fails, this
                // Connection connects again on its next use.
                m_isConnected = false;
                m_transport.close();
                try
                {
                    // Mark the underlying service as disconnected through its
                    // non-public setConnected method.
                    Class clazz = Service.class;
                    Class[] setConnectedParamTypes = {boolean.class};
                    // This reflective reset runs only when transport.close returned normally. The
                    // three caught reflection failures are ignored so that close still completes.
                    Method setConnectedMethod = clazz.getDeclaredMethod("setConnected",setConnectedParamTypes);
                    Object[] setConnectedArgs = {false};
                    setConnectedMethod.setAccessible(true);
                    setConnectedMethod.invoke(m_transport, setConnectedArgs);
                }
                catch (NoSuchMethodException nme)
                {
                    // ignore, setConnected does not exist
                } catch (InvocationTargetException ite)
                {
                    // ignore
                } catch (IllegalAccessException iae)
                {
                    // ignore
                }
                calCloseTransaction.setStatus("0");
            } catch (MessagingException me) {
                // A close failure does not propagate. With logExceptions it is logged as a warning
                // and the transaction gets no status; otherwise the transaction is marked "0" as
                // if the close had worked.
                if(logExceptions)
                    Logger.getInstance(SmtpConnectionMgr.class).log(LogLevel.WARN, "DisconnectException");
                else {
                    calCloseTransaction.setStatus("0");
                }
            }
            finally
            {
                calCloseTransaction.completed();
            }
            return;
        }

        /**
         * Closes the connection if it has been idle too long or the host has changed,
         * then connects if not connected.
         *
         * @throws MessagingException if an error occurs while connecting.
         */
        private void checkConnection() throws MessagingException
        {
            // see if its time to expire the idle connection
            if (isConnected())
            {
                // Example: a last good use at 10,000 ms with a 60,000 ms idle timeout expires at
                // 70,000 ms, so a send at 70,001 ms closes the connection and reconnects.
                long  expireTime =
                    m_statistics.getLastGoodUseTimeMs() +
                        m_configBean.getConnectionIdleTimeout();

                long currentTime = System.currentTimeMillis();
                if (currentTime > expireTime)
                {
                    // Idle expiry closes quietly, without logging close errors.
                    close(false);
                }
            }
            
            // host may have been changed?
            if(isConnected()) {
                // If host has changed then close the connection.
                if(!m_configBean.getSmtpHost().equals(m_statistics.getHostname()))
                    close(true);
            }

            // Finally open connection if not open yet.
            connect();

            return;
        }

        /**
         * 
         * Method that sends message via the SMTP Transport
         * 
         * @param message MimeMessage to sent via the Transport
         * @throws MessagingException if an error occurs
         */
        private void sendMessageInternal(MimeMessage message, Address[] toAddresses) throws MessagingException
        {
            // Check to see if connection is good.
            checkConnection();
            // Counted after the connection check and before the send, so the recycle limit counts
            // attempts, not only successes.
            m_statistics.updateBeforeSend();
            CalTransaction calSendTransaction = CalTransactionFactory.create("Mail_Send");
            calSendTransaction.setName("Mail_Send");
            try
            {
                // update headers and do final mime processing on message.
                message.saveChanges();
                try
                {
                    // deliver the message
                    m_transport.sendMessage(message, toAddresses);

                }
                catch(MessagingException e)
                {
                    
                    // We are really only interested in the special case
                    // of SendFailedException for which we are just going to log
                    // to CAL more information than we normally do
                    int smtp_code = SmtpMessageUtil.getSmtpReplyCode(e);
                    // Reply 251 is swallowed here, so control falls through to the good-send
                    // accounting below as if delivery worked.
                    if (smtp_code == 251)
                    {
                        // this code is actually OK.
                    }
                    else if (e instanceof SendFailedException)
                    {
                        // The recipient breakdown goes onto the transaction before the rethrow.
                        SendFailedException fe = (SendFailedException) e;
                        StringBuilder calMessage = new StringBuilder();
                        calMessage = calMessage.append(getAddressString("invalidAddresses", fe.getInvalidAddresses()));
                        calMessage = calMessage.append(getAddressString("validSentAddresses", fe.getValidSentAddresses()));
                        calMessage = calMessage.append(getAddressString("validUnsentAddresses", fe.getValidUnsentAddresses()));
                        calSendTransaction.addData("exceptionMsg", calMessage.toString());
                        
                        // The rethrow is a plain MessagingException. It therefore lands in the
                        // general handler below, which closes the connection and counts a bad
                        // send, and not in the SendFailedException handler.
                        throw new MessagingException(e.getMessage());
                    }
                    else
                    {
                        throw new MessagingException(e.getMessage());
                    }                    
                }
                
                // account for successful send and set CAL transaction status to good
                m_statistics.updateAfterGoodSend();
                calSendTransaction.setStatus("0");
            }
            catch(SendFailedException fe)
            {
                // Handles a SendFailedException raised directly in this try block and adds the
                // sender to the recipient breakdown. Unlike the general handler, it leaves the
                // connection open.
                StringBuilder calMessage = new StringBuilder();
                calMessage = calMessage.append(getAddressString("fromAddresses", message.getFrom()));
                calMessage = calMessage.append(getAddressString("invalidAddresses", fe.getInvalidAddresses()));
                calMessage = calMessage.append(getAddressString("validSentAddresses", fe.getValidSentAddresses()));
                calMessage = calMessage.append(getAddressString("validUnsentAddresses", fe.getValidUnsentAddresses()));
                
                m_statistics.updateAfterBadSend();
                calSendTransaction.setStatus(fe.getClass().getName());
                calSendTransaction.addData("exceptionMsg", calMessage.toString());
                throw fe;
            }
            catch(MessagingException e)
            {
                // Every other failure closes the connection, so the next use of this Connection
                // starts with a fresh connect.
                try
                {
                    // Done to return socket resources to the OS.
                    close(false); 
                }
                catch (Throwable t)
                {
                    // ok to ignore the close error.  We just attemping to clean up socket resources.
                    s_logger.log(LogLevel.ERROR, "Error closing connection." + e.getMessage());
                }
                
                // The statistics count the failure after the close attempt. The transaction status
                // carries the exception class and SMTP reply code.
                m_statistics.updateAfterBadSend();
                initTxStatusFromException(calSendTransaction, e);
                throw e;
            }
            finally
            {
                calSendTransaction.completed();
            }
                        
            // need to recycle connection now?
            if (m_statistics.getNumSendsSinceConnect() >= m_configBean.getNumSendsBeforeRecyclingConnection())
            {
                // Only successful sends reach this check. With a limit of 100, the 100th send
                // since the last connect closes the connection, and the next send reconnects and
                // resets the count.
                close(true);                
            }

            return;
        }

        /**
         * Formats the array as "header = {a,b}". A null or empty array gives "header = {}".
         */
        private StringBuilder getAddressString(String header, Address[] addresses)
        {
            StringBuilder message = new StringBuilder();

            message.append(header).append(" = {");

            if(addresses != null)
            {
                if(addresses.length > 0) 
                    message.append(addresses[0].toString());
                for(int i=1; i<addresses.length; i++)
                    message.append(",").append(addresses[i].toString());
            }

            message.append("}");

            return message;
        }

        /**
         * The status becomes the exception class name and the reply code joined by a dot, for
         * example javax.mail.SendFailedException.550 for code 550. The code and the message are
         * added as data.
         */
        private final void initTxStatusFromException(CalTransaction ct, MessagingException e) {
            int smtp_code = SmtpMessageUtil.getSmtpReplyCode(e);
            ct.setStatus(e.getClass().getName() + "." + smtp_code);
            ct.addData("smtpCode=" + smtp_code + "&exceptionMsg=" + e.getMessage());
        }
    }

    /**
     * 
     * Handler for a synchronized pool of connections
     *
     */
    protected class SmtpConnectionHandler
    {
        /**
         * Used when doWorkOnResource is called without an explicit wait.
         */
        private long m_defaultWaitTimeInMs;
        /**
         * Circular buffer: the available connections occupy m_numInQueue slots starting at
         * m_headIndex and wrap at m_queueSize. Slots outside that range may still refer to
         * checked-out connections; checkin overwrites them.
         */
        private Connection[] m_queue;
        /**
         * Guards every queue field and counter, and is also the monitor that waiting checkouts
         * block on.
         */
        private final Object m_syncObject = new Object();
        
        private int m_queueSize;
        private int m_headIndex;
        /**
         * Number of available connections, from 0 up to m_queueSize.
         */
        private int m_numInQueue;
        /**
         * Closes still owed because the pool shrank while connections were checked out. checkin
         * closes that many returned connections instead of queueing them.
         */
        private int m_connectionsToClose = 0;

        /**
         * Usage counters, changed only while m_syncObject is held.
         */
        private int m_numberOfCheckouts = 0;
        private long m_totalCheckoutWaitTimeMs = 0;
        private int m_numberOfCheckins = 0;
        private int m_numberOfCheckoutFailures = 0;
        private long m_totalCheckoutFailureWaitTimeMs = 0;
        private int m_numWaitingThreads = 0;
        
        public  SmtpConnectionHandler(Connection[] connections, long defaultWaitTimeInMs)
        {
            m_queueSize = connections.length;
            m_queue = new Connection[connections.length];
            System.arraycopy(connections, 0, m_queue, 0, connections.length );
            m_defaultWaitTimeInMs = defaultWaitTimeInMs;
            m_headIndex = 0;
            m_numInQueue = m_queueSize;
        }
        
        protected Connection checkoutResource() throws InterruptedException, WaitTimeoutExceededException
        {
            return checkoutResource(m_defaultWaitTimeInMs);
        }
        /**
         * Takes the connection at the head, blocking when none is available. With a wait time of
         * 0, Object.wait blocks until a checkin notifies, and the checkout fails if the queue is
         * still empty after that.
         */
        protected Connection checkoutResource(long waitTimeInMs) throws InterruptedException, WaitTimeoutExceededException
        {
           Connection conn;
           
            synchronized(m_syncObject)
            {
                // There is no connection available, so wait until one is returned
                // or the wait time runs out.
                
                // The loop takes care of spurious wakeups.
                
                if(m_numInQueue <= 0)
                {
                    // Counts this thread as waiting for the whole wait. The finally block
                    // decrements it after a timeout or interruption as well.
                    m_numWaitingThreads++;
                    try
                    {
                        long startTime = System.currentTimeMillis();
                        long totalTime;
                        do
                        {
                            // wait releases the lock so checkinResource can add a connection and
                            // notify. The loop re-checks the count because another thread may have
                            // taken that connection first.
                            m_syncObject.wait(waitTimeInMs);
    
                            long endTime = System.currentTimeMillis();
                            totalTime = endTime - startTime;
                        } while (m_numInQueue <= 0 && totalTime < waitTimeInMs);
                        
                        // if there is still no connection then throw exception.
                        if(m_numInQueue <= 0)
                        {
                            // Only checkouts that actually waited can fail here, and the time they
                            // waited is added.
                            m_numberOfCheckoutFailures++;
                            m_totalCheckoutFailureWaitTimeMs += totalTime;
                            //There was no connection available in the pool, 
                            //and time allowed is expired so throw exception
                            throw new WaitTimeoutExceededException(waitTimeInMs);
                        }
                        // Wait time accumulates only for checkouts that had to wait.
                        m_totalCheckoutWaitTimeMs += totalTime;
                    }
                    finally
                    {
                        m_numWaitingThreads--;
                    }

                }

                // By now we should have a connection that is available 
                m_numberOfCheckouts++;
                // Example: with size 4 and head 3, slot 3 is handed out and the head wraps to 0.
                conn =  m_queue[m_headIndex];
                m_headIndex++;
                m_headIndex = m_headIndex % m_queueSize;
                m_numInQueue--;
            }
            return conn;
        }
    
        /**
         * Returns a connection to the tail of the queue, or closes it while a shrink still owes
         * closes.
         */
        protected  void  checkinResource(Connection Conn)
        {       
            synchronized(m_syncObject)
            {
                // verify conditions
                if(m_numInQueue >= m_queueSize && m_connectionsToClose <= 0)
                {
                    // A full queue with no closes owed means this connection was never checked out
                    // or is being returned twice.
                    throw new BaseRuntimeException(
                                "AssertionFailed " + 
                                Args.with("number in queue is " + m_numInQueue + " queue size is " + m_queueSize)
                                );
                }
                if(Conn == null)
                {
                    throw new BaseRuntimeException(
                        "AssertionFailed " + 
                        Args.with("resource is null")                        
                        );
                }
                
                // A pending shrink is paid off at checkin: the connection is closed and is not put
                // back into the queue.
                if(m_connectionsToClose > 0)
                {
                    // there are too many open connections, close this one
                    try
                    {
                        // Pays off one owed close: the connection leaves the pool for good, and no
                        // waiter is notified because the queue did not grow.
                        Conn.close(true);
                        m_connectionsToClose--;
                    }
                    catch (MessagingException e)
                    {
                        throw new BaseRuntimeException(
                                "Exception while closing the connection", e
                                );
                    }
                    m_numberOfCheckins++;
                    return;
                }
                
                // There should be space to insert here
                
                int tailIndex = (m_headIndex + m_numInQueue) % m_queueSize;
                // The tail is head plus count modulo size. With size 4, head 3 and 2 available,
                // the connection goes into slot 1.
                m_queue[tailIndex] = Conn;
                m_numInQueue++;   
                m_numberOfCheckins++;
                // Wakes one waiting checkout, since one returned connection can satisfy only one
                // waiter.
                m_syncObject.notify(); 		
            }

        }

        /**
         * do work on the resource using the default wait time
         */
        public void doWorkOnResource(Object data) throws InterruptedException, WaitTimeoutExceededException, MessagingException
        {
            doWorkOnResource(data, m_defaultWaitTimeInMs);
        }
        
        /**
         * check out a connection, do some work on it, and then return it back to the pool 
         */
        
        public void doWorkOnResource(Object data, long waitTimeForResourceInMs) throws InterruptedException, WaitTimeoutExceededException, MessagingException
        {
            Connection resource = null;

            // The checkout happens before the try, so a timeout or interruption never reaches the
            // checkin in finally.
            resource = checkoutResource(waitTimeForResourceInMs);
            
            try
            {
                    work(resource, data);
            }
            catch (MessagingException e)
            {
                throw e;
            }
            finally {
                // The connection is returned even when sending throws, including runtime
                // exceptions, so failed sends do not take slots out of the pool.
                checkinResource(resource);
            }
        }
    
        /**
         * data must be the Object[]{MimeMessage, Address[]} built by
         * SmtpConnectionMgr.sendMessage. Any other shape fails with ClassCastException.
         */
        private void work(Connection resource, Object data) throws MessagingException  {
            Object[] array = (Object[])data;
            MimeMessage message = (MimeMessage)array[0];
            Address[] addreses = (Address[]) array[1];
            resource.sendMessage(message, addreses);
        }
        
        protected void connectionPropertyListener(PropertyChangeEvent evt, Session session)
        {
            // The old and new sizes come from the event, not from m_queueSize.
            int newQueueSize = ((Integer)evt.getNewValue()).intValue();
            int oldQueueSize = ((Integer)evt.getOldValue()).intValue();
            
            int diffValue = 0;
            synchronized(m_syncObject)
            {
                // The count and head index are read under the lock, and the rebuild below is
                // based on these values.
                int numInQueue = m_numInQueue;
                int oldHeadIndex = m_headIndex;
                // Available connections are copied in queue order to the front of the new array,
                // so the head restarts at 0.
                m_queueSize = newQueueSize;
                Connection[] newConnections = new Connection[newQueueSize];
                Connection[] oldConnections = m_queue;
                int connectionsToClose = m_connectionsToClose;
                if(newQueueSize > oldQueueSize) {
                    diffValue = newQueueSize - oldQueueSize;
                    // Owed closes are cancelled instead of opening new connections. Growing from 4
                    // to 6 with 1 close owed opens only 1 new connection.
                    diffValue = diffValue - connectionsToClose;

                    if(diffValue > 0) { 
                        try
                        {
                            // New connections take the first slots, so they are handed out before
                            // the existing ones.
                            for(int i=0; i<diffValue; i++)
                            {
                                Transport transport = session.getTransport("smtp");
                                Connection conn = new Connection(transport);
                                newConnections[i] = conn;
                            }

                            // Then all old slots follow in order from the old head. The first
                            // numInQueue of them are available; the rest are placeholders that
                            // checkin overwrites.
                            for(int j=0; j < oldQueueSize; j++) {
                                newConnections[diffValue + j] = oldConnections[(oldHeadIndex + j) % oldQueueSize];
                            }

                            // Example: 3 available plus 1 new gives 4 available and no closes
                            // owed.
                            numInQueue += diffValue;
                            connectionsToClose = 0;
                            m_headIndex = 0;

                        } catch(NoSuchProviderException e) {
                            // never mind, hopefully next time
                        }
                    }
                    else {
                        // When the growth is no larger than the owed closes, it only cancels some
                        // of them. Growing from 4 to 6 with 3 owed leaves 1 owed and opens
                        // nothing.
                        connectionsToClose = Math.abs(diffValue);
                        for(int j=0; j < numInQueue; j++) {
                            newConnections[j] = oldConnections[(oldHeadIndex + j) % oldQueueSize];
                        }
                        m_headIndex = 0;
                    }
                    m_connectionsToClose = connectionsToClose;
                }
                else if(newQueueSize < oldQueueSize) {

                    // Shrinking: available connections beyond the new size are closed at once, and
                    // the rest of the reduction is owed by connections that are checked out.
                    diffValue = oldQueueSize - newQueueSize;
                    for(int  i=0; i < newQueueSize; i++) {
                        newConnections[i] = oldConnections[(oldHeadIndex + i) % oldQueueSize];
                    }

                    // Each available connection past the new size is closed now and reduces the
                    // count still owed.
                    for(int j=newQueueSize; j < numInQueue; j++) {
                        Connection conn = oldConnections[(oldHeadIndex + j) % oldQueueSize];
                        try
                        {
                            conn.close(true);
                        } catch(MessagingException e) {
                            // ignore
                        }
                        diffValue--;
                    }

                    // Caps the available count at the new size.
                    if(newQueueSize < numInQueue) {
                        numInQueue = newQueueSize;
                    }

                    // Example: shrinking from 6 to 4 with 5 available closes 1 now and owes 1
                    // more. The one checked-out connection pays it at checkin, leaving 4
                    // connections.
                    m_connectionsToClose = diffValue + connectionsToClose;
                    m_headIndex = 0;
                }

                m_queue = newConnections;
                // The outer array follows the queue so that getConnectionStatistics reads the
                // resized set.
                m_connections = newConnections;
                m_numInQueue = numInQueue;
            }
        }
    
        protected PropertyChangeListener propertyListener()
        {
            PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    String propName = evt.getPropertyName();
                    
                    // Only debug and the two timeouts rebuild the session. Other names, such as
                    // the retry interval, do nothing here.
                    if(propName.equalsIgnoreCase(SmtpConnectionConfig.MAIL_DEBUG.getName()) || propName.equalsIgnoreCase(SmtpConnectionConfig.MAIL_SMTP_CONNECTION_TIMEOUT.getName()) || propName.equalsIgnoreCase(SmtpConnectionConfig.MAIL_SMTP_TIMEOUT.getName()) )
                    {

                        // Starts from the bean's current values, then overwrites the changed key
                        // with the event's new value, so the new session takes that key from the
                        // event.
                        Properties prop = getProperties(m_configBean);
                    
                        if(propName.equalsIgnoreCase(SmtpConnectionConfig.MAIL_DEBUG.getName()))
                        {
                            prop.remove(MAIL_DEBUG);
                            prop.setProperty(MAIL_DEBUG, String.valueOf(((Boolean)evt.getNewValue()).booleanValue()));
                        }

                        if(propName.equalsIgnoreCase(SmtpConnectionConfig.MAIL_SMTP_CONNECTION_TIMEOUT.getName()))
                        {
                            prop.remove(MAIL_SMTP_CONNECTION_TIMEOUT);
                            prop.setProperty(MAIL_SMTP_CONNECTION_TIMEOUT, String.valueOf(((Integer)evt.getNewValue()).intValue()));
                        }

                        if(propName.equalsIgnoreCase(SmtpConnectionConfig.MAIL_SMTP_TIMEOUT.getName()))
                        {
                            prop.remove(MAIL_SMTP_TIMEOUT);
                            prop.setProperty(MAIL_SMTP_TIMEOUT, String.valueOf(((Integer)evt.getNewValue()).intValue()));
                        }

                        // Connections added by a later resize take their transports from this
                        // session.
                        m_session = Session.getInstance(prop, null);
                        try
                        {
                            // Each queued connection is closed and given its own Transport from
                            // the new session. Checked-out connections keep their current one.
                            synchronized(m_syncObject)
                            {
                                // Only connections currently in the queue switch transports. Each
                                // is closed quietly first, then connects again on its next send.
                                for(int i = 0; i < m_numInQueue; i++)
                                {
                                    Connection conn = m_queue[(m_headIndex + i) % m_queueSize];
                                    try
                                    {
                                        conn.close(false);
                                    }
                                    catch (MessagingException me)
                                    {
                                        // ignore
                                    }
                                    // A NoSuchProviderException here stops the loop and leaves the
                                    // remaining queued connections on their old transports.
                                    conn.setTransport(m_session.getTransport("smtp"));
                                }
                            }
                            
                        }
                        catch (NoSuchProviderException e)
                        {
                            s_logger.log(LogLevel.ERROR, "Error getting Transport from the session."
                              + e.getMessage());
                        }
                    }
                }
            };
            
            return propertyChangeListener;
        }
    }

}
