/*
 * Holds the three sizes of a command runner as one shared config bean, each exposed through a
 * property descriptor with a default of 5 minimum threads, 50 maximum threads and a queue of 500.
 * The bean is made lazily on the first call to getInstance and reused afterwards. If its category
 * cannot be created, the error is logged and the bean is still built, with a null category.
 */
package com.ebay.kernel.service.invocation.helper;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

/**
 * Size of the command runner that each {@link LimitedDurationInvocationHandler} runs time-limited
 * invocations on: its minimum and maximum threads and its queue size. Changes apply to
 * handlers created afterwards.
 */
public final class LimitedDurationInvocationHandlerConfig extends BaseConfigBean
{
    private static final long serialVersionUID = 1L;

    private static final String CATEGORY_ID =
        "com.ebay.kernel.service.invocation.helper.LimitedDurationInvocationHandlerConfig";
    private static final String CATEGORY_GROUP = "com.ebay.kernel.service.invocation";

    private int m_minThreads = 5;
    /**
     * The first argument is the field's own name as a string, so it must follow any rename of the
     * field.
     */
    public static final BeanPropertyInfo MIN_THREADS = createBeanPropertyInfo(
        "m_minThreads", "MIN_THREADS", true);

    private int m_maxThreads = 50;
    public static final BeanPropertyInfo MAX_THREADS = createBeanPropertyInfo(
        "m_maxThreads", "MAX_THREADS", true);

    private int m_maxQueueSize = 500;
    public static final BeanPropertyInfo MAX_QUEUE_SIZE = createBeanPropertyInfo(
        "m_maxQueueSize", "MAX_QUEUE_SIZE", true);

    /**
     * Read and written only inside the synchronized getInstance, so at most one bean is ever
     * built.
     */
    private static LimitedDurationInvocationHandlerConfig s_instance;

    private LimitedDurationInvocationHandlerConfig(BeanConfigCategoryInfo category)
    {
        init(category, true);
    }

    /**
     * @return the one bean; without its category when the category cannot be created
     */
    public static synchronized LimitedDurationInvocationHandlerConfig getInstance()
    {
        if (s_instance == null)
        {
            // Stays null when creation throws, and that null is what the constructor then
            // receives.
            BeanConfigCategoryInfo category = null;
            try
            {
                category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CATEGORY_ID, null,
                    CATEGORY_GROUP, false, true, null,
                    "Threads and queue of the runner of time-limited service invocations", true);
            }
            catch (ConfigCategoryCreateException e)
            {
                Logger.getInstance(LimitedDurationInvocationHandlerConfig.class).log(LogLevel.ERROR,
                    "Cannot create category " + CATEGORY_ID + "; defaults are used", e);
            }
            s_instance = new LimitedDurationInvocationHandlerConfig(category);
        }
        return s_instance;
    }

    public int getMinThreads()
    {
        return m_minThreads;
    }

    public int getMaxThreads()
    {
        return m_maxThreads;
    }

    public int getMaxQueueSize()
    {
        return m_maxQueueSize;
    }
}
