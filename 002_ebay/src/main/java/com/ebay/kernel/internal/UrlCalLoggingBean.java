package com.ebay.kernel.internal;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;
import com.ebay.kernel.initialization.InitializationException;

/**
 * Configuration bean holding the URL sampling rate; it keeps a single current instance in
 * m_Instance.
 */
public class UrlCalLoggingBean extends BaseConfigBean
{
    /* Begin CDL descriptors */
    public static final String CATEGORY_ID = "com.ebay.kernel.internal.UrlCalLoggingBean";
    public static final String CATEGORY_ALIAS = "com.ebay.kernel.internal.UrlCalLoggingBean";
    public static final String CATEGORY_GROUP = "com.ebay.kernel.internal";
    public static final String CATEGORY_DESCRIPTION = "Allows to set cal logging sampling rate by url";
    
    /**
     * Singleton instance of this bean.
     */
    private static UrlCalLoggingBean m_Instance;

    /**
     * Internal reference to the Initializable for this class
     */
    private static Initializable m_Initializable = null; 
    
    /**
     * Private Constructor
     */
    private UrlCalLoggingBean() throws ConfigCategoryCreateException {
    	BeanConfigCategoryInfo beanInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CATEGORY_ID,
                CATEGORY_ALIAS, CATEGORY_GROUP, false, true, null,
                null, true);
        
        init(beanInfo, false); 
    }

    /*
     * Begin Bean Methods
     */

    private int m_calUrlSamplingRate =500;

    /**
     * Property info for the url sampling rate
     */
    public static final BeanPropertyInfo
    CALURLSAMPLINGRATE = createBeanPropertyInfo("m_calUrlSamplingRate",
            "CalUrlSamplingRate", true);

    /**
     * Set the url sampling rate
     *
     * @param calUrlSamplingRate
     */
    public void setCalUrlSamplingRate(final int calUrlSamplingRate)
    {
        // changeProperty() receives the old value, so it must run before the field is overwritten.
        changeProperty(CALURLSAMPLINGRATE, m_calUrlSamplingRate, calUrlSamplingRate);
        m_calUrlSamplingRate = calUrlSamplingRate;
    }
    
    /**
     * Get the url sampling rate.
     *
     * @return url sampling rate
     */
    public int getCalUrlSamplingRate()
    {
        return m_calUrlSamplingRate;
    }
    
    /*
     * End Bean Methods
     */

    /**
     * Obtain instance of this bean. Creates and registers instance on first
     * call.
     * 
     * @return Instance of UrlCalLoggingBean.
     */
    public static UrlCalLoggingBean getInstance()
    {
        // The check is unsynchronized, and each init() call builds a new bean and replaces
        // m_Instance.
        if(null == m_Instance)
        {
            init();
        }
        return m_Instance;
    }

    /**
     * Return the initializable for this class
     *
     * @return
     */
    public static synchronized Initializable getInitializable() {

        if (m_Initializable != null)
            return m_Initializable;

        // Created once and cached until shutdown() clears it; initialize() also calls init(),
        // replacing any instance made earlier by getInstance().
        BaseInitializable initializable = new BaseInitializable() {

            @Override
            protected void initialize(final InitializationContext ic)
            {
                init();
            }

            protected void shutdown(InitializationContext ic)
            {
                // Only the Initializable is cleared; m_Instance keeps the last bean.
                m_Initializable = null;
            }
        };

        m_Initializable = initializable;

        return m_Initializable;
    }

    /**
     * Initialize the SingletonBean
     */
    private static void init() {
        try
        {
            m_Instance = new UrlCalLoggingBean();
            
            //set default sampling rate with lower value when not on production
            //can adjust using CDL
            if (!AppBuildConfig.getInstance().isProduction())
            {
                // Outside production the default of 500 is lowered to 1 through the setter, so the
                // change goes through changeProperty() like any other update.
                m_Instance.setCalUrlSamplingRate(1);
            }
        }
        catch(ConfigCategoryCreateException ex)
        {
            // Also reaches callers of getInstance(), as an unchecked exception.
            throw new InitializationException(ex);
        }
    }
}
