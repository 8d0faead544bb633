/*
 * Holds the CAL logging settings as one lazily created config bean registered under the category
 * "ebay.kernel.CalLogConfig". The settings are a level, which defaults to ERROR, and two flags
 * that default to false. Each setter passes the old and new value to changeProperty before it
 * assigns the field. CALLoggerAdapter reads the level and the warn-data flag to decide whether a
 * WARN event is written and whether it carries the message text.
 */
package com.ebay.kernel.logger.rt;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.logger.LogLevel;

import java.io.IOException;

public class CalLogConfigBean extends BaseConfigBean
{
    private LogLevel    m_logLevel         = LogLevel.ERROR;
    private boolean     m_logWarnData      = false;
    private boolean     m_eventErrorException = false;

    private static CalLogConfigBean s_instance;

    /**
     * Each BeanPropertyInfo ties a field name to its exposed property name, and the setters pass
     * it to changeProperty.
     */
    static public final BeanPropertyInfo LOG_LEVEL =
        createBeanPropertyInfo("m_logLevel", "LogLevel",true);
    static public final BeanPropertyInfo LOG_WARN_DATA =
        createBeanPropertyInfo("m_logWarnData","LogWarnData", true);
    static public final BeanPropertyInfo EVENT_ERROR_EXCEPTION =
        createBeanPropertyInfo("m_eventErrorException","EventErrorException",true);

    public static CalLogConfigBean getInstance()
                    throws ConfigCategoryCreateException, IOException
    {
        // The first check skips the lock once the bean exists. The second check, made under the
        // lock, keeps racing threads from building two beans. If the constructor throws,
        // s_instance stays null and the next call tries again.
        if(s_instance != null){ return s_instance; }
        synchronized(CalLogConfigBean.class)
        {
           if(s_instance == null){ s_instance = new CalLogConfigBean();}
        }
        return s_instance; 
    }

    private CalLogConfigBean()
            throws ConfigCategoryCreateException, IOException
    {
        BeanConfigCategoryInfo beanInfo=
            BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
                "ebay.kernel.CalLogConfig",
                null,
                "ebay.kernel",
                true,
                true,
                null,
                "CAL logging configuration",
                true);

        // Registration with the configuration category happens here, so construction can fail with
        // the declared exceptions.
        init(beanInfo,true);
    }

    public LogLevel getLogLevel() { return m_logLevel; }

    public void setLogLevel(LogLevel logLevel)
    {
        changeProperty(LOG_LEVEL, m_logLevel, logLevel);
        m_logLevel = logLevel;
    }

    public boolean logWarnData() { return m_logWarnData; }

    public void setLogWarnData(boolean logWarnData)
    {
        changeProperty(LOG_WARN_DATA, m_logWarnData, logWarnData);
        m_logWarnData = logWarnData;
    }

    public boolean eventErrorException() { return m_eventErrorException; }

    public void setEventErrorException(boolean eventErrorException)
    {
        changeProperty(EVENT_ERROR_EXCEPTION, m_eventErrorException, eventErrorException);
        m_eventErrorException = eventErrorException;
    }

}
