package com.ebay.kernel.pipeline.handler.listener;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.initialization.InitializationException;

/**
 * Switches of the CAL logging listeners: CalLogHandlerListener logs handlers as CAL transactions
 * while HandlerLoggingEnabled is true, CalLogStageListener logs stages while StageLoggingEnabled
 * is true. Both are on by default.
 */
public class CalLogListenerConfig extends BaseConfigBean
{
    private static final long serialVersionUID = -3902481130760294117L;

    private static final String CONFIG_CATEGORY_ID = "com.ebay.kernel.pipeline.handler.listener.CalLogListenerConfig";

    /**
     * The second argument is the property name operators set, as named in the class comment; the
     * first must repeat the field name below.
     */
    public static final BeanPropertyInfo HANDLER_LOGGING_ENABLED = createBeanPropertyInfo("m_handlerLoggingEnabled",
            "HandlerLoggingEnabled", true);
    public static final BeanPropertyInfo STAGE_LOGGING_ENABLED = createBeanPropertyInfo("m_stageLoggingEnabled",
            "StageLoggingEnabled", true);

    /**
     * Both default to true, so CAL logging of handlers and stages is on until configuration turns
     * it off.
     */
    private boolean m_handlerLoggingEnabled = true;
    private boolean m_stageLoggingEnabled = true;

    private static CalLogListenerConfig s_instance = null;

    private CalLogListenerConfig( BeanConfigCategoryInfo category )
    {
        init(category, false);
    }

    /**
     * Returns the bean, creating and registering its category on the first call.
     *
     * @throws InitializationException if the category cannot be created
     */
    public static synchronized CalLogListenerConfig getInstance()
    {
        // The method is synchronized, so concurrent first calls create and register the category
        // once.
        if (s_instance == null)
        {
            try
            {
                BeanConfigCategoryInfo category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
                        CONFIG_CATEGORY_ID, CONFIG_CATEGORY_ID, "Kernel", false, true, null,
                        "Turns the CAL logging of pipeline handlers and stages on or off.", true);
                s_instance = new CalLogListenerConfig(category);
            }
            catch (ConfigCategoryCreateException e)
            {
                // On failure s_instance stays null, so a later call tries again; the checked cause
                // reaches callers wrapped in an unchecked InitializationException.
                throw new InitializationException(e);
            }
        }
        return s_instance;
    }

    public boolean isHandlerLoggingEnabled()
    {
        return m_handlerLoggingEnabled;
    }

    public boolean isStageLoggingEnabled()
    {
        return m_stageLoggingEnabled;
    }
}
