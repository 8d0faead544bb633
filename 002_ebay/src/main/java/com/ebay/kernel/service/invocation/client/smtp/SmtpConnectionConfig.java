/*
 * Holds the settings for one SMTP connection category as a configuration bean: server host and
 * port, pool size, wait, idle and socket timeouts, recycling count, retry interval, and the debug
 * and enabled flags. SmtpConnectionPoolMgr builds one of these per category id, using the alias
 * and group constants declared here, and hands it to an SmtpConnectionMgr. Each field is paired
 * with a BeanPropertyInfo that names its property. Each setter writes through changeProperty with
 * that descriptor instead of assigning the field. Both constructors attach a veto listener that
 * guards changes to the connection count.
 */
package com.ebay.kernel.service.invocation.client.smtp;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * This config bean is used to configure SMTP connections. 
 */
public class SmtpConnectionConfig extends BaseConfigBean
{
     private static final long serialVersionUID = -6611041935285489563L;

     static final String CONFIG_CATEGORY_ID =
         "com.ebay.kernel.service.invocation.client.smtp.SmtpConnectionConfig";
     

     /**
      * Passed as the alias when SmtpConnectionPoolMgr creates a category, together with
      * CONFIG_CATEGORY_GROUP below.
      */
     static final String CONFIG_CATEGORY_ALIAS = null;

     static final String CONFIG_CATEGORY_GROUP = "com.ebay.kernel.service.invocation.client.smtp";

     private boolean m_mailDebug = false;

     /**
      * Each descriptor ties a private field name to its external property name. The setters pass
      * the descriptor to changeProperty together with the old and new values.
      */
     public static final BeanPropertyInfo MAIL_DEBUG = createBeanPropertyInfo(
               "m_mailDebug", "debug", false);

     private boolean m_enabled = true;

     public static final BeanPropertyInfo ENABLED = createBeanPropertyInfo(
               "m_enabled", "enabled", true);

    /** smtp host name */
    private String m_smtpHost = null;
    public static final BeanPropertyInfo SMTP_HOST =
        createBeanPropertyInfo("m_smtpHost", "SmtpHost", true );

    /** smtp port number */
    private int m_smtpPort = 25;
    public static final BeanPropertyInfo SMTP_PORT =
        createBeanPropertyInfo("m_smtpPort", "SmtpPort", true );

    /** number of sends before a connection is recycled */
    private int m_numSendsBeforeRecyclingConnection = -1;
    public static final BeanPropertyInfo NUM_SEND_BEFORE_RECYCLING_CONNECTION =
        createBeanPropertyInfo("m_numSendsBeforeRecyclingConnection", "numSendsBeforeRecyclingConnection", true );

    /** Time to wait for a connection to become available when pool is exhausted */
    private long m_connectionWaitTimeoutInMs = 20;
    public static final BeanPropertyInfo CONNECTION_WAIT_TIMEOUT_IN_MS = 
        createBeanPropertyInfo("m_connectionWaitTimeoutInMs", "connectionWaitTimeoutInMs", true);

    /** Idle timeout for a connection */
    private long m_connectionIdleTimeout = 90 * 1000; //90 seconds
    /**
     * The default is 90 * 1000 = 90000, which is 90 seconds expressed in milliseconds.
     */
    public static final BeanPropertyInfo CONNECTION_IDLE_TIMEOUT = 
        createBeanPropertyInfo("m_connectionIdleTimeout", "connectionIdleTimeout", true);

    
    /** time out value for connection timeout */
    private int m_mailSmtpConnectiontimeout = 200;
    /**
     * The property name matches the standard JavaMail key mail.smtp.connectiontimeout, which
     * JavaMail reads in milliseconds; the default here is 200.
     */
    public static final BeanPropertyInfo MAIL_SMTP_CONNECTION_TIMEOUT = 
        createBeanPropertyInfo("m_mailSmtpConnectiontimeout", "mail.smtp.connectiontimeout", true);
    
    /** time out for operations (connect, send, quit etc). */
    private int m_mailSmtpTimeout = 500;
    /**
     * Likewise matches the JavaMail key mail.smtp.timeout, the socket read timeout in
     * milliseconds; the default here is 500.
     */
    public static final BeanPropertyInfo MAIL_SMTP_TIMEOUT = 
        createBeanPropertyInfo("m_mailSmtpTimeout", "mail.smtp.timeout", true);    
    
    
    /**
     * Pool size, default 10. The listener below limits changes to values of at least 1 that also
     * differ from the current value.
     */
    private int m_numConnections = 10;
    public static final BeanPropertyInfo NUM_CONNECTIONS = 
        createBeanPropertyInfo("m_numConnections", "numConnections", true);
    
    private int m_mailRetryInterval = 0;
    public static final BeanPropertyInfo MAIL_RETRY_INTERVAL = 
        createBeanPropertyInfo("m_mailRetryInterval", "mailRetryInterval", true);

    /**
     * Create the SmtpConnectionConfig
     *
     * @param configCategoryInfo This provides information about this category of config
     */
    public SmtpConnectionConfig(BeanConfigCategoryInfo configCategoryInfo)
    {
        // init is called before the listener is attached, so anything init applies to the bean is
        // not checked by the listener.
        init(configCategoryInfo, true);
        addVetoableChangeListener(NUM_CONNECTIONS, new SmtpConnetionVetoableListner());
    }


    public SmtpConnectionConfig(BeanConfigCategoryInfo configCategoryInfo, String smtpHostName, int smtpPortNum)
    {
        // Host and port are assigned straight to the fields, without changeProperty, before init
        // runs.
        m_smtpHost = smtpHostName;
        m_smtpPort = smtpPortNum;
        init(configCategoryInfo, true);
        addVetoableChangeListener(NUM_CONNECTIONS, new SmtpConnetionVetoableListner());
    }
    
    public boolean isMailDebug ()
    {
       return m_mailDebug;
    }
    
    public void setMailDebug (boolean debug)
    {
       changeProperty(MAIL_DEBUG, m_mailDebug, debug);
    }

    public boolean isEnabled ()
    {
       return m_enabled;
    }
    
    public void setEnabled (boolean enabled)
    {
       changeProperty(ENABLED, m_enabled, enabled);
    }




    /**
     * Returns the smtp host name. This is not guaranteed to be
     * the name of the host that this particular client is talking to.
     *
     * @return smtp host name
     */
    public String getSmtpHost()
    {
        return m_smtpHost;
    }

    /**
     * Set the smtp host name.
     *
     * @param smtpHost  smtp host name
     */
    public void setSmtpHost(String smtpHost)
    {
        changeProperty(SMTP_HOST, m_smtpHost, smtpHost);
    }

    /**
     * Returns the smtp port number. This is not guaranteed to be
     * the port number that this particular client is talking to.
     *
     * @return smtp port number
     */
    public int getSmtpPort()
    {
        return m_smtpPort;
    }

    /**
     * Set the smtp port number.
     *
     * @param smtpPort  smtp port number
     */
    public void setSmtpPort(int smtpPort)
    {
        changeProperty(SMTP_PORT, m_smtpPort, smtpPort);
    }

    public int getNumSendsBeforeRecyclingConnection()
    {
        return m_numSendsBeforeRecyclingConnection;
    }

    public void setNumSendsBeforeRecyclingConnection(int numSendsBeforeRecyclingConnection)
    {
        changeProperty(NUM_SEND_BEFORE_RECYCLING_CONNECTION, m_numSendsBeforeRecyclingConnection, numSendsBeforeRecyclingConnection);
    }

    public long getConnectionWaitTimeoutInMs() {
        return m_connectionWaitTimeoutInMs;
    }

    public void setConnectionWaitTimeoutInMs(long connectionWaitTimeoutInMs) {
        changeProperty(CONNECTION_WAIT_TIMEOUT_IN_MS, m_connectionWaitTimeoutInMs, connectionWaitTimeoutInMs);
    }
    
    public long getConnectionIdleTimeout() {
        return m_connectionIdleTimeout;
    }

    public void setConnectionIdleTimeout(long connectionIdleTimeout) {
        changeProperty(CONNECTION_IDLE_TIMEOUT, m_connectionIdleTimeout, connectionIdleTimeout);
    }    

    public int getMailSmtpConnectiontimeout() {
        return m_mailSmtpConnectiontimeout;
    }

    public void setMailSmtpConnectiontimeout(int mailSmtpConnectiontimeout) {
        changeProperty(MAIL_SMTP_CONNECTION_TIMEOUT, m_mailSmtpConnectiontimeout,
                mailSmtpConnectiontimeout);
    }

    public int getMailSmtpTimeout() {
        return m_mailSmtpTimeout;
    }

    public void setMailSmtpTimeout(int mailSmtpTimeout) {
        changeProperty(MAIL_SMTP_TIMEOUT, m_mailSmtpTimeout, mailSmtpTimeout);
    }
    
    public int getNumConnections()
    {
        return m_numConnections;
    }

    public void setNumConnections(int numConnections)
    {
        // Goes through changeProperty with NUM_CONNECTIONS, the descriptor for which both
        // constructors register the veto listener.
        changeProperty(NUM_CONNECTIONS, m_numConnections, numConnections);
    }

    public int getMailRetryInterval() {
        return m_mailRetryInterval;
    }

    public void setMailRetryInterval(int mailRetryInterval) {
        changeProperty(MAIL_RETRY_INTERVAL, m_mailRetryInterval, mailRetryInterval);
    }

    /**
     * Vetoes connection-count changes in two cases: an unchanged value and any value below 1. For
     * example, 10 to 10 and 10 to 0 are vetoed, while 10 to 4 passes.
     */
    private static class SmtpConnetionVetoableListner implements VetoableChangeListener
    {

        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
        {
            String propName = evt.getPropertyName();
            // Only events for NUM_CONNECTIONS are examined; events for every other property pass
            // without a check.
            if(propName.equals(NUM_CONNECTIONS.getName())){
                // The event values arrive as boxed Integers and are unboxed here. The equality
                // test runs first, so a change from 1 to 1 is refused with the unchanged-value
                // message rather than the minimum-count message.
                int newValue = (Integer)evt.getNewValue();
                int oldValue =(Integer)evt.getOldValue();
                if(newValue == oldValue){
                    throw new PropertyVetoException("Number of connections can be greater than or less than the original value", evt);
                }else if(newValue < 1){
                    throw new PropertyVetoException("There should be atleast one connection", evt);
                }
            }
        }
    }
}
