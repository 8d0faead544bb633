package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

/**
 * How long, and how many times, a kept-alive connection of a service may be reused when the
 * server's Keep-Alive header does not say, or says more than the client allows.
 */
public class KeepAliveConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    /**
     * Defaults: a connection idle for up to 10 s and used up to 100 times may be reused.
     */
    private int m_timeoutInSec = 10;
    public static final BeanPropertyInfo KEEP_ALIVE_TIMEOUT_IN_SEC = createBeanPropertyInfo(
        "m_timeoutInSec", "KEEP_ALIVE_TIMEOUT_IN_SEC", true);

    private int m_maxNumReuse = 100;
    public static final BeanPropertyInfo KEEP_ALIVE_MAX_NUM_REUSE = createBeanPropertyInfo(
        "m_maxNumReuse", "KEEP_ALIVE_MAX_NUM_REUSE", true);

    /**
     * Defaults to true, so the smaller limit wins: a server allowing 30 s against a client limit
     * of 10 s gives 10 s.
     */
    private boolean m_clientControlFirst = true;
    public static final BeanPropertyInfo KEEP_ALIVE_CLIENT_CONTROL_FIRST = createBeanPropertyInfo(
        "m_clientControlFirst", "KEEP_ALIVE_CLIENT_CONTROL_FIRST", true);

    public KeepAliveConfig(BeanConfigCategoryInfo category)
    {
        init(category, true);
    }

    /**
     * @return seconds an idle connection may be kept for reuse
     */
    public int getTimeoutInSec()
    {
        return m_timeoutInSec;
    }

    /**
     * @return how many times a connection may be used
     */
    public int getMaxNumReuse()
    {
        return m_maxNumReuse;
    }

    /**
     * @return true when the client's smaller limits win over the server's
     */
    public boolean isClientControlFirst()
    {
        return m_clientControlFirst;
    }
}
