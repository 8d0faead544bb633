/*
 * Holds two settings in a config category: whether heartbeat logging is on (default true) and the
 * heartbeat interval in minutes (default 20). init builds the single instance and attaches a
 * listener that forwards each change of these properties to DependencyTracker, which reschedules
 * or stops its timer. getInstance throws until init has run.
 */
package com.ebay.kernel.dependencyTracker;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.initialization.InitializationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This is configuration bean to enable and configure pool dependency logging
 */
public class DependencyTrackerCB extends BaseConfigBean {

    /** serialVersionUID */
    private static final long serialVersionUID = 3464306750907212356L;

    private static DependencyTrackerCB s_instance = null;

    boolean m_enableHBLogging = true;

    private int m_hbInterval = 20;
    
    /**
     * The first argument names the backing field. The listener matches change events by the
     * second, public name.
     */
    public static final BeanPropertyInfo LOG_HEARTBEAT = createBeanPropertyInfo("m_enableHBLogging",
	    "LogHeartBeat", true);

    public static final BeanPropertyInfo SET_HEARTBEAT_INTERVAL = createBeanPropertyInfo("m_hbInterval",
	    "HeartBeatInterval", true);

    private static final String CONFIG_CATEGORY_ID = "com.ebay.kernel.dependencyTracker.PoolDependencyLoggingCB";

    public boolean isHBLoggingEnabled() {
	return m_enableHBLogging;
    }

    public int getHBInterval() {
	return m_hbInterval;
    }
    
    public static DependencyTrackerCB getInstance() {
	if (s_instance == null) {
	    // This guards callers that run before init; DependencyTracker avoids it by calling init
	    // first.
	    throw new BaseRuntimeException("DependencyTrackerCB is not initialized");
	}
	return s_instance;
    }

    /**
     * Configuration bean intialization
     */
    static void init() {
	try {
	    // Each call builds and registers a fresh instance with its own listener.
	    s_instance = new DependencyTrackerCB();
	    // Add listener
	    DependencyTrackerListener listener = new DependencyTrackerListener();
	    s_instance.addPropertyChangeListener(listener);
	} catch (ConfigCategoryCreateException ex) {
	    throw new InitializationException(ex);
	}
    }

    private DependencyTrackerCB() throws ConfigCategoryCreateException {
	BeanConfigCategoryInfo catInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CONFIG_CATEGORY_ID, null,
		"com.ebay.kernel.calwrapper.CalServiceConfig", false, true, null, null, true);
	// Registers the category and its properties, from which the fields can be set.
	init(catInfo, true);
    }

    /**
     * Internal class definition to register locally as
     * DependencyTrackerListener to handle state changes
     */
    private static class DependencyTrackerListener implements PropertyChangeListener {
	/**
	 * state change handler; map the config change to the external moule
	 * side effect
	 * 
	 * @param evt
	 *            the base property change event received
	 */
	public void propertyChange(final PropertyChangeEvent evt) {
	    try {
		// Names are matched without regard to case. The new value is cast and unboxed, and any
		// failure is rethrown as InitializationException.
		if (evt.getPropertyName().equalsIgnoreCase(SET_HEARTBEAT_INTERVAL.getName())) {
		    DependencyTracker.notifyIntervalChange((Integer)evt.getNewValue());
		} else if (evt.getPropertyName().equalsIgnoreCase(LOG_HEARTBEAT.getName())) {
		    DependencyTracker.notifyFlagChange((Boolean) evt.getNewValue());
		}
	    } catch (Exception e) {
		throw new InitializationException(e);
	    }
	}
    }
}
