/*
 * Holds the connection timeout and retry count for the NIO service client as a configuration bean,
 * with each value registered through a BeanPropertyInfo descriptor. The constructor clamps the
 * timeout to at least 1000 ms, initializes the bean under the given category and then adds a
 * vetoable listener. The setters route changes through changeProperty, so that listener can reject
 * timeouts below 1000 ms. The retry count has no range check.
 */
package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Stores connection configuration values for the NIO service client.
 *
 */
public class NioConnectionConfig extends BaseConfigBean
{
    private static final long serialVersionUID = -6811941925785350565L;

    /**
     * Also serves as the minimum timeout, both at construction and for later changes.
     */
    static final int DFLT_CONNECTION_TIMEOUT_MS = 1000;

    private int m_connectionTimeoutInMs = DFLT_CONNECTION_TIMEOUT_MS;
    /**
     * Pairs the backing field name with the property name; the setters pass this descriptor to
     * changeProperty.
     */
    public static final BeanPropertyInfo CONNECTION_TIMEOUT_MS = createBeanPropertyInfo(
        "m_connectionTimeoutInMs", "CONNECTION_TIMEOUT_MS", true);

    static final int DFLT_CONNECTION_RETRIES = 1;

    private int m_connectionRetries = DFLT_CONNECTION_RETRIES;
    public static final BeanPropertyInfo CONNECTION_RETRIES = createBeanPropertyInfo(
        "m_connectionRetries", "CONNECTION_RETRIES", true);
    
    private static final Logger s_logger = Logger
        .getInstance(NioConnectionConfig.class);

    public NioConnectionConfig(BeanConfigCategoryInfo category)
    {
        // Uses 1000 ms and 1 retry.
        this(category, DFLT_CONNECTION_TIMEOUT_MS, DFLT_CONNECTION_RETRIES);
    }

    public NioConnectionConfig(BeanConfigCategoryInfo category,
                               int connectionTimeoutInMs,
                               int connectionRetries)
    {
        m_connectionTimeoutInMs = connectionTimeoutInMs;
        // For example, 500 becomes 1000 with a warning, while 1000 and above are kept as given.
        if (m_connectionTimeoutInMs < DFLT_CONNECTION_TIMEOUT_MS)
        {
            s_logger.log(LogLevel.WARN,
                         "Connection timeout cannot be < 1 second; changing it to 1 second.");
            m_connectionTimeoutInMs = DFLT_CONNECTION_TIMEOUT_MS;
        }

        // Accepted as given, including zero or negative values.
        m_connectionRetries = connectionRetries;
        
        // init runs after both fields hold their starting values, and the veto listener is added
        // only after that.
        init(category, true);
        createVetoableChangeListener();
    }

    public int getConnectionTimeoutInMs()
    {
        return m_connectionTimeoutInMs;
    }

    public void setConnectionTimeoutInMs(int newValue)
    {
        // Goes through changeProperty with the old and new values rather than assigning the field,
        // so registered vetoable listeners see the change.
        changeProperty(CONNECTION_TIMEOUT_MS, m_connectionTimeoutInMs, newValue);
    }
    
    public int getConnectionRetries()
    {
        return m_connectionRetries;
    }

    public void setConnectionRetries(int newValue)
    {
        changeProperty(CONNECTION_RETRIES, m_connectionRetries, newValue);
    }
    
    private void createVetoableChangeListener()
    {
        VetoableChangeListener vetoListener = new VetoableChangeListener() {
            public void vetoableChange(PropertyChangeEvent evt)
                                       throws PropertyVetoException
            {
                BeanPropertyInfo i = getBeanPropertyInfo(evt);
                // Compares by identity with the timeout descriptor, so changes to other properties
                // such as retries pass unchecked.
                if (i == CONNECTION_TIMEOUT_MS)
                {
                    Integer newVal = (Integer) evt.getNewValue();
                    // For example, 999 is rejected and 1000 is accepted.
                    if (newVal < DFLT_CONNECTION_TIMEOUT_MS)
                    {
                        throw new PropertyVetoException(evt.getPropertyName()
                                                        + " should not be less than 1"
                                                        + " second"
                                                        , evt
                        );
                    }
                }
            }
        };
        addVetoableChangeListener(vetoListener);
    }
}
