package com.ebay.kernel.service.invocation;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;

/**
 * Channel settings of a service called through the MUX/DEMUX socket client: how many requests
 * are usually in flight at once (the number of buffers kept), the largest message in bytes (the
 * size of a buffer), and whether a response for an unknown request is dropped (true) or makes
 * the channel restart (false).
 */
public class MuxChannelConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_AVG_CONCURRENT_LOAD = 16;
    /**
     * 64 * 1024 is 65,536 bytes per buffer; with the default load of 16 buffers, about 1 MiB is
     * kept.
     */
    public static final int DEFAULT_MSG_SIZE_LIMIT_BYTES = 64 * 1024;

    private int m_avgConcurrentLoad;
    /**
     * Unlike IGNORE_REQUEST_NOT_FOUND, this and the message size are created with false and have
     * no setter here.
     */
    public static final BeanPropertyInfo AVG_CONCURRENT_LOAD = createBeanPropertyInfo(
        "m_avgConcurrentLoad", "MUX_AVG_CONCURRENT_LOAD", false);

    private int m_msgSizeLimitBytes;
    public static final BeanPropertyInfo MSG_SIZE_LIMIT_BYTES = createBeanPropertyInfo(
        "m_msgSizeLimitBytes", "MUX_MSG_SIZE_LIMIT_BYTES", false);

    private boolean m_ignoreRequestNotFound;
    public static final BeanPropertyInfo IGNORE_REQUEST_NOT_FOUND = createBeanPropertyInfo(
        "m_ignoreRequestNotFound", "MUX_IGNORE_REQUEST_NOT_FOUND", true);

    public MuxChannelConfig(BeanConfigCategoryInfo category, int avgConcurrentLoad,
                            int msgSizeLimitBytes, boolean ignoreRequestNotFound)
    {
        // A value below 1 would mean no buffers or buffers that hold no bytes, so both are
        // rejected before init runs.
        if (avgConcurrentLoad < 1 || msgSizeLimitBytes < 1)
        {
            throw new IllegalArgumentException("Load and message size must be at least 1: "
                + avgConcurrentLoad + ", " + msgSizeLimitBytes);
        }
        m_avgConcurrentLoad = avgConcurrentLoad;
        m_msgSizeLimitBytes = msgSizeLimitBytes;
        m_ignoreRequestNotFound = ignoreRequestNotFound;
        init(category, true);
    }

    public int getAvgConcurrentLoad()
    {
        return m_avgConcurrentLoad;
    }

    public int getMsgSizeLimitBytes()
    {
        return m_msgSizeLimitBytes;
    }

    public boolean ignoreRequestNotFound()
    {
        return m_ignoreRequestNotFound;
    }

    public void setIgnoreRequestNotFound(boolean ignore)
    {
        // The only property of this bean with a setter; the change goes through changeProperty
        // with the current value.
        changeProperty(IGNORE_REQUEST_NOT_FOUND, m_ignoreRequestNotFound, ignore);
    }
}
