package com.ebay.kernel.logger.rt;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfoBuilder;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.bean.configuration.ConfigManagementAdapterFactory;
import com.ebay.kernel.logger.LogLevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CalLogConfigBean extends BaseConfigBean {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(CalLogConfigBean.class);

    private static final BeanPropertyInfo LOG_LEVEL = createBeanPropertyInfo("level", "LogLevel", true);

    /**
     * Volatile, because the value is read by logging threads while config management may change
     * it.
     */
    private volatile LogLevel level;

    /**
     * If the category cannot be built, the constructor returns early. Then init and the veto
     * listener are skipped and level stays null, which turns CAL logging off.
     */
    private CalLogConfigBean() {

        // set config management
        ConfigManagementAdapterFactory cmAdapterFactory = ConfigManagementAdapterFactory.getDefaultFactory();

        // if the category can not be created, abort
        BeanConfigCategoryInfo beanInfo;
        try {
            beanInfo = new BeanConfigCategoryInfoBuilder()
                .setCategoryId("ebay.kernel.CalLogConfig")
                .setAlias(null)
                .setGroup("ebay.kernel")
                .setPersistent(true)
                .setPersistFileUri(null)
                .setOpsManagable(true)
                .setDescription("CAL logging configuration")
                .setCmAdapterFactory(cmAdapterFactory)
                .setReturnExisting(true)
                .build();
        } catch (ConfigCategoryCreateException beanEx) {
            LOGGER.error("Failed to create CalLogConfigBean.", beanEx);
            return;
        }

        // Must run before the listener is added, so the bean is registered with config management
        // first.
        init(beanInfo, true);

        // create the VetoableChangeListener
        CalLogConfigBeanVetoableChangeListener vetoableChangeListener = new CalLogConfigBeanVetoableChangeListener();

        // config bean config change listener
        addVetoableChangeListener(vetoableChangeListener);
    }

    /**
     * Gets the singleton instance of CalLogConfigBean.
     *
     * @return The singleton CalLogConfigBean instance.
     */
    public static CalLogConfigBean getInstance() {
        return CalLogConfigBeanContainer.INSTANCE;
    }

    /**
     * Gets the CAL logging level.
     *
     * @return The CAL logging level.
     */
    public LogLevel getLogLevel() {
        return level;
    }

    /**
     * Sets the CAL logging level.
     *
     * @param logLevel The new CAL logging level.
     * @return <code>true</code> if the new logging level was successfully set; <code>false</code> otherwise.
     */
    public boolean setLogLevel(final LogLevel logLevel) {
        // This goes through changeProperty, so registered veto listeners can reject the value. The
        // method then returns false and level stays as it was.
        return changeProperty(LOG_LEVEL, level, logLevel).isSucceeded();
    }

    // Singleton container
    private static class CalLogConfigBeanContainer {
        /**
         * Holder idiom: the bean is built lazily and thread-safely on the first getInstance call.
         */
        static final CalLogConfigBean INSTANCE = new CalLogConfigBean();
    }

    // VetoableChangeListener for local vetoCheck validation
    private static class CalLogConfigBeanVetoableChangeListener implements VetoableChangeListener {
        /**
         * Throws property veto exception if the CAL log level is set lower than WARN.
         *
         * @param evt The property change event.
         * @throws PropertyVetoException If the new CAL log level is lower than WARN.
         */
        @Override
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);
            if (LOG_LEVEL.equals(info)) {
                LogLevel logLevel = (LogLevel) evt.getNewValue();
                // Keeps the CAL threshold at WARN or above, which the adapter's switch depends on.
                // A null new value would throw NullPointerException here rather than a veto.
                if (logLevel.getLogbackLevelValue() < LogLevel.WARN.getLogbackLevelValue()) {
                    throw new PropertyVetoException("The CAL log level can not be set lower than WARN", evt);
                }
            }
        }
    }
}
