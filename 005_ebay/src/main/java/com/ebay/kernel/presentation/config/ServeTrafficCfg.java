package com.ebay.kernel.presentation.config;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.vendor.ContainerTypeEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * This class is a singleton implementation to manage the serve traffic status.
 * The status of ServeTraffic indicates whether this server is serving real traffic or not.
 *
 * This class provides methods to enable/disable ServeTraffic, and to check the status.
 */
public class ServeTrafficCfg {

	// Category id of the serve traffic config bean
	public static final String SERVE_TRAFFIC_CATEGORY_ID = makeConfigCategoryId();
	
	static final String SERVE_TRAFFIC_CATEGORY_GROUP = "ebay.kernel";
	public static final String ATTR_NAME = "Value";

	// Alias of the serve traffic config bean.
	public static final String SERVE_TRAFFIC_CATEGORY_ID_ALIAS = "ebay.kernel.ecv";

	public static final String JMX_DEFAULT_DOMAIN = "DefaultDomain";

	// Tomcat uses its own category id.
	private static final String makeConfigCategoryId() {
		String DEFAULT_CATEGORY_ID = "ebay.kernel.ServeTraffic";
		// The category id is fixed once, at class load, from the detected container type. Tomcat
		// registers under its own id, and every other container uses the default.
		if (ContainerTypeEnum.getDetectedContainerType() == ContainerTypeEnum.TOMCAT) {
			return "ebay.kernel.ServeTrafficTomcat";
		}
		return DEFAULT_CATEGORY_ID;
	}

	private static ServeTrafficBean s_bean;

	/**
	 * Initializes this class by creating the serve traffic config bean,
	 * whose default value is read from the system property
	 * com.ebay.ServeTrafficCfg
	 */
	public static void init() {
		// Must run before any other method of this class. Until then s_bean is null, and
		// disableTraffic, enableTraffic, isTrafficEnabled and addListener throw
		// NullPointerException.
		s_bean = createServeTrafficBean();
	}

	/**
	 * disables serve traffic for this server.
	 */
	public static void disableTraffic() {
		s_bean.setValue(ServeTrafficStatus.DISABLED);
	}

	/**
	 * enables serve traffic for this server.
	 */
	public static void enableTraffic() {
		s_bean.setValue(ServeTrafficStatus.ENABLED);
	}

	/**
	 * Indicates whether traffic is enabled for this server
	 * @return boolean
	 * true if this server is serving traffic.  False otherwise
	 */
	public static boolean isTrafficEnabled(){
		// Only ENABLED counts as serving traffic. DISABLED and SOFT_MARK_DOWN both return false.
		return ( ServeTrafficStatus.ENABLED.equals(s_bean.getValue()) );
	}

	/**
	 * Register a listener for changes to ServeTrafficCfg.
	 * @param listener
	 */
	public static void addListener(PropertyChangeListener listener) {
		s_bean.addPropertyChangeListener(listener);
	}

	/**
	 * Config bean holding the serve traffic status.
	 * Sets the traffic alert in its PropertyVetoListener.
	 */
	static class ServeTrafficBean extends BaseConfigBean {

		private static final long serialVersionUID = 9104992602451373787L;

		// System property key
		private static final String PROP_SERVE_TRAFFIC_CFG = "com.ebay.ServeTrafficCfg";

		// Stored server traffic config value
		private ServeTrafficStatus m_value = getSystemDefault();

		/**
		 * The first argument names the field m_value as a string, so renaming the field means
		 * updating this string too.
		 */
		public static final BeanPropertyInfo VALUE = createBeanPropertyInfo("m_value", ATTR_NAME, true);

		// -- Methods -- //

		/**
		 * @param categoryInfo
		 */
		ServeTrafficBean(BeanConfigCategoryInfo categoryInfo) {

			// The category is set up before the veto listener is added and before the initial
			// warning is set below.
			super.init(categoryInfo, true);

			// Register the change listener
			addVetoableChangeListener(new VetoableChangeListener() {
				public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
					// The cast assumes every proposed value is a ServeTrafficStatus. Any other
					// type throws ClassCastException out of the veto check.
					Object obj = evt.getNewValue();
					ServeTrafficStatus objHolder = (ServeTrafficStatus)obj;
					setTrafficAlert(objHolder);
				}
			});

			// Set default value after register listener
			setTrafficAlert(m_value);
		}

		/**
		 * Accesses the Value property.
		 * @return
		 */
		public ServeTrafficStatus getValue() {
			return m_value;
		}

		/**
		 * mutate the value property.
		 */
		public void setValue(ServeTrafficStatus val) {
			// The change goes through changeProperty instead of assigning m_value, so the
			// listeners registered on this bean take part in it.
			changeProperty(VALUE, this.m_value, val);
		}

		// -- Helper -- //

		/**
		 * Gets the status on server init by reading System properties (command line or in startup script).
		 * If the property is not set, the converter returns ServeTrafficStatus.DISABLED.
		 *
		 * @return
		 */
		ServeTrafficStatus getSystemDefault() {
			String valueStr = System.getProperty(PROP_SERVE_TRAFFIC_CFG);

			// A missing or empty system property converts to DISABLED. Non-numeric text that
			// matches no status name throws NumberFormatException while the bean is being
			// constructed.
			final ServeTrafficStatus value = (ServeTrafficStatus)ServeTrafficStatus.getTypeConverter().convert(valueStr);

			return value;
		}

		/**
		 * Set warning description to Config Bean..
		 * @param value if DISABLED, sets warning description to Config Bean, otherwise clears it.
		 */
		private void setTrafficAlert(ServeTrafficStatus value) {
			// A null message clears the warning. Every status other than DISABLED clears it,
			// including SOFT_MARK_DOWN.
			setWarning(PROP_SERVE_TRAFFIC_CFG, ServeTrafficStatus.DISABLED.equals(value) ? "Server traffic is disabled"
					: null);
		}
	}

	// -- Helper method
	private static final ServeTrafficBean createServeTrafficBean() {

		ServeTrafficBean serveTrafficBean = null;

		try {
			final boolean published = true;
			BeanConfigCategoryInfo category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(SERVE_TRAFFIC_CATEGORY_ID, SERVE_TRAFFIC_CATEGORY_ID_ALIAS, SERVE_TRAFFIC_CATEGORY_GROUP, true, published, null, "Serve Traffic to this server.", true);
			serveTrafficBean = new ServeTrafficBean(category);
		} catch (ConfigCategoryCreateException ccEx) {
			// A failure to create the category becomes an InitializationException, and s_bean
			// stays unset.
			throw new InitializationException(ccEx);
		}

		return serveTrafficBean;
	}
}
