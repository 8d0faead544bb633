package com.ebay.kernel.service.invocation.client.http.nio;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.cmdrunner.CommandRunnerPropertyBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Settings of the pool that runs a service's callbacks: either a thread pool whose idle
 * threads end after the keep-alive time (in seconds, changeable at run time, never below 60), or
 * a CommandRunner built from the given properties.
 */
public class NioEventThreadPoolConfig extends BaseConfigBean {

    private static final long serialVersionUID = 1L;

    /**
     * The default is a long in NioThreadPoolConfig, cast here to the int this property holds.
     */
    private int m_eventTpKeepAliveTimeInSec = (int) NioThreadPoolConfig.DFLT_KEEP_ALIVE_TIME_IN_SEC;
    public static final BeanPropertyInfo EVENT_TP_KEEP_ALIVE_TIME_IN_SEC =
        createBeanPropertyInfo("m_eventTpKeepAliveTimeInSec", "EVENT_TP_KEEP_ALIVE_TIME_IN_SEC", true);

    private final boolean m_useCmdRunner;
    /**
     * Transient: not part of the serialized bean.
     */
    private final transient CommandRunnerPropertyBean m_cmdRunnerProps;

    NioEventThreadPoolConfig(BeanConfigCategoryInfo category, long keepAliveTimeInSec,
                             boolean useCmdRunner, CommandRunnerPropertyBean cmdRunnerProps) {
        // Fields are set before init so they hold the given values when init runs.
        m_eventTpKeepAliveTimeInSec = (int) keepAliveTimeInSec;
        m_useCmdRunner = useCmdRunner;
        m_cmdRunnerProps = cmdRunnerProps;
        init(category, true);
        // The constructor's own value is assigned directly and is not checked; the listener only
        // checks later changes.
        addVetoableChangeListener(new VetoableChangeListener() {
            public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
                // Other properties change without this check.
                if (getBeanPropertyInfo(evt) != EVENT_TP_KEEP_ALIVE_TIME_IN_SEC) {
                    return;
                }
                // The new value arrives boxed as an Integer.
                int newValue = (Integer) evt.getNewValue();
                // With a threshold of 60, a change to 30 is vetoed and a change to 60 is accepted.
                if (newValue < NioThreadPoolConfig.KEEP_ALIVE_TIME_IN_SEC_THRESHOLD) {
                    throw new PropertyVetoException(evt.getPropertyName() + " cannot be smaller than "
                        + NioThreadPoolConfig.KEEP_ALIVE_TIME_IN_SEC_THRESHOLD, evt);
                }
            }
        });
    }

    NioEventThreadPoolConfig(BeanConfigCategoryInfo category, boolean useCmdRunner,
                             CommandRunnerPropertyBean cmdRunnerProps) {
        this(category, NioThreadPoolConfig.DFLT_KEEP_ALIVE_TIME_IN_SEC, useCmdRunner, cmdRunnerProps);
    }

    /**
     * @return true when callbacks run on a CommandRunner
     */
    public boolean isUseCmdRunner() {
        return m_useCmdRunner;
    }

    public long getKeepAliveTimeInSec() {
        return m_eventTpKeepAliveTimeInSec;
    }

    /**
     * @return the properties of the CommandRunner; null when callbacks run on a thread pool
     */
    public CommandRunnerPropertyBean getCmdRunnerProps() {
        // Null unless useCmdRunner is set, even when properties were given.
        return m_useCmdRunner ? m_cmdRunnerProps : null;
    }
}
