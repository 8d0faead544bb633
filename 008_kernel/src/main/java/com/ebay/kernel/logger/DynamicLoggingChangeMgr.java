/*
 * Applies runtime changes to a mutable config bean to logger levels and trace throttling.
 * initConfigBean registers the "ebay.kernel.logservice" category with EnableTraceThrottle set to
 * "true", and then registers the singleton as a vetoable listener and as a plain change listener.
 * vetoableChange rejects malformed values. propertyChange applies EnableTraceThrottle to Logger.
 * It treats any other property name as a component whose value is a log level, set on each package
 * prefix from ComponentMapping, or on the root logger for "component.all". Each applied change is
 * recorded in the bean's change history.
 */
package com.ebay.kernel.logger;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.DynamicConfigBean;
import com.ebay.kernel.bean.configuration.PropertyChangeHistory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Iterator;
import java.util.List;

public class DynamicLoggingChangeMgr implements PropertyChangeListener, VetoableChangeListener {
    /**
     * Compared ignoring case, so "Component.ALL" also targets the root logger.
     */
    private static String s_ALL_COMPONENTS = "component.all";
    public static final String ENABLE_TRACE_THROTTLE = "EnableTraceThrottle";
    private static Logger s_logger = null;
    private DynamicConfigBean m_configBean;

    private static Logger getLogger() {
        if (s_logger == null) {
            s_logger = Logger.getInstance(DynamicLoggingChangeMgr.class);
        }
        return s_logger;
    }

    /**
     * Created when the class loads; m_configBean stays null until initConfigBean runs.
     */
    private static DynamicLoggingChangeMgr mgr = new DynamicLoggingChangeMgr();


    private DynamicLoggingChangeMgr() {
    }


    public static DynamicLoggingChangeMgr getInstance() {
        return mgr;
    }


    /**
     * Registers the default bean configuration with the configuration service, unless this
     * has already been done
     *
     * @throws Exception
     */
    public void initConfigBean() throws Exception {
        // Repeat calls return at once, so the listeners are registered only once.
        if (m_configBean != null)
            return;

        BeanConfigCategoryInfo category =
                BeanConfigCategoryInfo.createBeanConfigCategoryInfo("ebay.kernel.logservice",
                        "logservice", "ebay.kernel", false, false, null, "", true);


        m_configBean = new DynamicConfigBean(category);
        m_configBean.setExternalMutable();
        m_configBean.addProperty(ENABLE_TRACE_THROTTLE, "true");
        // The listeners are added only after the property, so the initial "true" is pushed to
        // Logger directly here.
        Logger.enableTraceThrottle(true);
        m_configBean.addPropertyChangeListener(this);
        m_configBean.addVetoableChangeListener(this);

    }

    public void propertyChange(PropertyChangeEvent evt) {

        BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);
        String componentName = info.getName();
        String value = (String) evt.getNewValue();

        PropertyChangeHistory changeHistory = m_configBean.createChangeHistory(evt);

        if (componentName.equals(ENABLE_TRACE_THROTTLE)) {
            changeHistory.updateStart();
            // Matching ignores case. Null or any other string logs a warning and records a failed
            // change, leaving throttling as it was; vetoableChange lets null through, so null ends
            // up here.
            if (value != null && value.equalsIgnoreCase("false")) {
                Logger.enableTraceThrottle(false);
                changeHistory.updateSuccess();
            } else if (value != null && value.equalsIgnoreCase("true")) {
                Logger.enableTraceThrottle(true);
                changeHistory.updateSuccess();
            } else {
                getLogger().log(LogLevel.WARN, "EnableTraceThrottle: Bad value - " + value);
                changeHistory.updateFailed("EnableTraceThrottle: Bad value - " + value);
            }
            m_configBean.addChangeHistory(changeHistory);
        } else {

            LogLevel logLevel;
            try {
                // A value that fails to parse returns without recording history; vetoableChange
                // throws a veto for the same values.
                logLevel = parseLogLevel(value);
            } catch (Throwable e) {
                return;
            }
            getLogger().log(LogLevel.WARN, "Dynamicly set log levels, component = " + componentName);
            changeHistory.updateStart();

            // Names missing from ComponentMapping are used directly as logger names, e.g.
            // "com.x.foo" sets the level of logger "com.x.foo".
            if (!componentName.equalsIgnoreCase(s_ALL_COMPONENTS)) {
                ComponentMapping mapping = ComponentMapping.getInstance();
                List subSystems = mapping.getSubsystems(componentName);
                for (Iterator i = subSystems.iterator(); i.hasNext(); ) {
                    String pkgPrefix = (String) i.next();
                    Logger.getInstance(pkgPrefix).setLevel(logLevel);
                    getLogger().log(LogLevel.WARN,
                            "Logger list in component, pkgPrefix: " + pkgPrefix + " level: " +
                                    logLevel);
                }
            } else {
                // everything under base logger
                Logger.getInstance("").setLevel(logLevel);
                getLogger().log(LogLevel.WARN, "set all loggers to: " + logLevel);
            }
            changeHistory.updateSuccess();
            m_configBean.addChangeHistory(changeHistory);
        }

    }

    /**
     * Runs the same checks as propertyChange, but throws PropertyVetoException so that a bad value
     * is rejected.
     */
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {

        // vetoableChange call will be triggered when the new value is trying to be set - that allows
        // the throw an exception.
        BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);
        String componentName = info.getName();
        String value = (String) evt.getNewValue();

        if (componentName.equals(ENABLE_TRACE_THROTTLE)) {
            if (value != null && !value.equalsIgnoreCase("false") &&
                    !value.equalsIgnoreCase("true")) {
                getLogger().log(LogLevel.WARN, "EnableTraceThrottle: Bad value - " + value);
                throw new PropertyVetoException("EnableTraceThrottle: Bad value - " + value, evt);
            }
        } else {
            try {
                parseLogLevel(value);
            } catch (Throwable e) {
                getLogger().log(LogLevel.WARN,
                        "invalid log level change: " + componentName + " set to " + value);
                throw new PropertyVetoException("Re-throw - invalid log level change: " +
                        componentName + " set to " + value, evt);
            }
        }
    }


    /**
     * LogLevelMapper maps "default" to LogLevel.DEFAULT and otherwise matches the name of each
     * LogLevel's java.util.logging Level, ignoring case. Unknown names throw
     * IllegalArgumentException and null throws NullPointerException, and both callers catch these
     * as Throwable.
     */
    private LogLevel parseLogLevel(String value) throws Exception {

        return LogLevelMapper.getLogLevel(value);
    }

}
