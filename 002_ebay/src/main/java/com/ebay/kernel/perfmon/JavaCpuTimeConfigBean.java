package com.ebay.kernel.perfmon;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.initialization.InitializationException;

import java.util.Date;

/**
 * Runtime configuration of the per-URL Java CPU time counters (JavaCpuTimeCounters), shown by
 * the "JavaCpuTimeStats" component status. JctWindowSizeMinutes is the length of one counter
 * window; setting ResetJct to a Date other than the previous one clears all windows (the
 * JctConfigListener registered by PerfMonInitializer reacts to both).
 */
public class JavaCpuTimeConfigBean extends BaseConfigBean
{
    private static final long serialVersionUID = 2684190255302127405L;

    private static final String CONFIG_CATEGORY_ID = "ebay.kernel.perfmon.JavaCpuTime";

    public static final String PROP_JCT_WINDOW_SIZE = "JctWindowSizeMinutes";
    public static final String PROP_RESET_JCT = "ResetJct";

    /**
     * The first argument repeats the field name declared below and the second is the property name
     * set by operators; keep the first in step with the field.
     */
    public static final BeanPropertyInfo JCT_WINDOW_SIZE = createBeanPropertyInfo("m_jctWindowSize",
            PROP_JCT_WINDOW_SIZE, true);
    public static final BeanPropertyInfo RESET_JCT = createBeanPropertyInfo("m_resetJct", PROP_RESET_JCT, true);

    /** Minutes a counter window covers. */
    private int m_jctWindowSize = 5;

    /** Time of the last requested reset; only its changes matter. */
    private Date m_resetJct;

    /**
     * Read and written only inside the synchronized getBean, so the class lock guards it.
     */
    private static JavaCpuTimeConfigBean s_instance = null;

    private JavaCpuTimeConfigBean(final BeanConfigCategoryInfo category)
    {
        init(category, false);
    }

    /**
     * Returns the bean, creating and registering its category on the first call.
     *
     * @throws InitializationException if the category cannot be created
     */
    public static synchronized JavaCpuTimeConfigBean getBean()
    {
        // The method is synchronized, so concurrent first calls create the category and the bean
        // only once.
        if (s_instance == null) {
            try {
                BeanConfigCategoryInfo category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
                        CONFIG_CATEGORY_ID, CONFIG_CATEGORY_ID, "Kernel", false, true, null,
                        "Window size and reset of the per-URL Java CPU time statistics.", true);
                s_instance = new JavaCpuTimeConfigBean(category);
            } catch (ConfigCategoryCreateException e) {
                // On failure s_instance stays null, so a later call tries again; callers get an
                // unchecked InitializationException wrapping the checked cause.
                throw new InitializationException(e);
            }
        }
        return s_instance;
    }

    /**
     * @return the length of one counter window in minutes
     */
    public int getJctWindowSize()
    {
        return m_jctWindowSize;
    }
}
