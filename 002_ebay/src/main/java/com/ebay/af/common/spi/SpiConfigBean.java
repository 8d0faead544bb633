package com.ebay.af.common.spi;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.initialization.InitializationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Spi Configuration Bean
 */
@SuppressWarnings("unchecked")
public class SpiConfigBean extends BaseConfigBean {

	/**
	 * Required for Serializable
	 */
	private static final long serialVersionUID = -1491919091723272328L;

	/**
	 * Configuration category id.
	 */
	public static final String CONFIG_CATEGORY_ID = "ebay.kernel.spi.SpiConfig";
    /**
     * Configuration category name.
     */
    public static final String CONFIG_CATEGORY_NAME = "ebay.kernel.spi";

    /**
     * Configuration Category description.
     */
    final static String DESCRIPTION = "System Performance Interface (SPI) Config Bean";

    /*--- private fields that back the BaseConfigBean properties ---*/
    private boolean m_enabled = true;

    /**
     * The veto listener keeps updates within 100..60000 inclusive; the default of 500 is inside
     * that range.
     */
    private long m_spiRefreshInterval = 500;

    /**
     * 1000*60*30 = 1,800,000 ms. Updates must stay within 1000..1,209,600,000.
     */
    private long m_counterRefreshInterval = 1000*60*30; //30 minutes

    /*--- public fields describing the BaseConfigBean properties ---*/
    public static final BeanPropertyInfo SPI_REFRESH_INTERVAL = createBeanPropertyInfo("m_spiRefreshInterval", "SPI_REFRESH_INTERVAL", true);
    /**
     * The first argument names the backing field above, so keep the two in step when renaming.
     */
    public static final BeanPropertyInfo COUNTER_REFRESH_INTERVAL = createBeanPropertyInfo("m_counterRefreshInterval", "COUNTER_REFRESH_INTERVAL", true);
    public static final BeanPropertyInfo ENABLED = createBeanPropertyInfo("m_enabled", "ENABLED", true);

    /**
     * The singleton instance of this class.
     */
    private static SpiConfigBean s_singleton = null;

    /**
     * Private constructor to build a SpiConfigBean instance.
     *
     * @param configId SystemPerformance Configuration Id.
     * @throws ConfigCategoryCreateException If problems occur while reading/processing configuration category.
     */
    private SpiConfigBean(String configId) throws ConfigCategoryCreateException {
        BeanConfigCategoryInfo beanInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(configId, null, CONFIG_CATEGORY_NAME,
                false, true, null, DESCRIPTION, true);
        init(beanInfo, true);
    }

    /**
     * Returns a singleton instance of SpiConfigBean.
     * @return SpiConfigBean Singleton instance.
     * @throws InitializationException in case of initialization failures.
     */
    public static SpiConfigBean getInstance() throws InitializationException {
        // If construction fails, s_singleton stays null and the next call tries again.
        if (s_singleton == null) {
            try {
                s_singleton = new SpiConfigBean(CONFIG_CATEGORY_ID);
            } catch (ConfigCategoryCreateException e) {
                throw new InitializationException(e);
            }
            // The listener is attached only after init(), so values loaded during construction are
            // never checked by it.
            s_singleton.createVetoableChangeListener();
        }
        return s_singleton;
    }

    /**
     * SPI is enabled if <code>enabled</code> property is set to <code>true</code>
     * @return boolean Is SPI enabled?
     */
    public boolean isEnabled() {
        return m_enabled;
    }

    public long getSpiRefreshInterval() {
        return m_spiRefreshInterval;
    }

    public long getCounterRefreshInterval() {
    	return m_counterRefreshInterval;
    }

    /**
     * Added Vetoable change listener to reject invalid property setting.
     */
    private void createVetoableChangeListener() {
        VetoableChangeListener vetoListener = new VetoableChangeListener() {
            public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
                BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);
                // Comparing by identity works because each property has exactly one shared
                // BeanPropertyInfo constant.
                if (info == SPI_REFRESH_INTERVAL) {
                    Long newValue = (Long) evt.getNewValue();
                    // A null new value passes without a range check.
                    if (newValue != null) {
                        long longVal = newValue.longValue();
                        if (longVal<100 || longVal>60000) {
                            throw new PropertyVetoException("Invalid SPI_REFRESH_INTERVAL, " +
                                    "expected: ((longVal >= 100) || (longVal <= 60000))", evt);
                        }
                    }
                }
                else if (info == COUNTER_REFRESH_INTERVAL) {
                	Long newValue = (Long) evt.getNewValue();
                	if (newValue != null) {
                		long longVal = newValue.longValue();
                		// 1000*60*60*24*14 = 1,209,600,000 ms (14 days), which still fits in an
                		// int, so the product does not overflow.
                		if (longVal < 1000 || longVal > 1000*60*60*24*14) {
                            throw new PropertyVetoException("Invalid COUNTER_REFRESH_INTERVAL, " +
                                    "expected: ((longVal >= 1000) || (longVal <= (1000*60*60*24*14)))", evt);
                		}
                	}
                }
            }
        };
        addVetoableChangeListener(vetoListener);
    }

}
