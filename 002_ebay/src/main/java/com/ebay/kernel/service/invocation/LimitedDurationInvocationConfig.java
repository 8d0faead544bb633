/*
 * Holds a service's call time limit as a config bean with two properties, an on/off switch and a
 * limit in milliseconds. The constructor checks the starting limit and, once init has registered
 * the bean, adds a veto listener so that later changes to the limit are held to the same floor of
 * 1 ms.
 */
package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Whether the calls of a service run under a time limit, and how long it is.
 */
public class LimitedDurationInvocationConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    private boolean m_durationLimitInvocationEnabled;
    public static final BeanPropertyInfo DURATION_LIMIT_INVOCATION_ENABLED = createBeanPropertyInfo(
        "m_durationLimitInvocationEnabled", "DURATION_LIMIT_INVOCATION_ENABLED", true);

    private int m_maxInvocationDuration;
    public static final BeanPropertyInfo MAX_INVOCATION_DURATION = createBeanPropertyInfo(
        "m_maxInvocationDuration", "MAX_INVOCATION_DURATION", true);

    /**
     * @param maxInvocationDuration the time limit in milliseconds, at least 1
     */
    public LimitedDurationInvocationConfig(BeanConfigCategoryInfo category, boolean enabled,
                                           int maxInvocationDuration)
    {
        // The check runs before any field is set or init is called, so a rejected value, such as 0
        // or -5, never registers a bean.
        if (maxInvocationDuration < 1)
        {
            throw new IllegalArgumentException("Max invocation duration must be at least 1 ms: "
                + maxInvocationDuration);
        }
        m_durationLimitInvocationEnabled = enabled;
        m_maxInvocationDuration = maxInvocationDuration;
        init(category, true);
        // The listener watches only MAX_INVOCATION_DURATION, so changes to the enabled switch go
        // through unchecked.
        addVetoableChangeListener(MAX_INVOCATION_DURATION, new VetoableChangeListener()
        {
            public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
            {
                // A new value of 0 is vetoed and 1 is accepted, the same floor the constructor
                // applies.
                if (((Integer) evt.getNewValue()).intValue() < 1)
                {
                    throw new PropertyVetoException(evt.getPropertyName()
                        + " must be at least 1 ms.", evt);
                }
            }
        });
    }

    public boolean isDurationLimitInvocationEnabled()
    {
        return m_durationLimitInvocationEnabled;
    }

    /**
     * @return the time limit in milliseconds
     */
    public int getMaxInvocationDuration()
    {
        return m_maxInvocationDuration;
    }
}
