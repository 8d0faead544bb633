package com.ebay.kernel.gc;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.initialization.InitializationException;

import java.util.Calendar;
import java.util.Date;

/**
 * Config bean with the property GcTime, registered in the configuration
 * category 'ebay.kernel.gc'. Setting GcTime (to any new date, e.g. in the
 * config console) asks for a garbage collection: {@link GcListener}, started
 * at start-up when InitializerServlet.properties has GcListener=true, runs
 * System.gc() on each change.
 */
public class GcConfigBean extends BaseConfigBean {

	private static final long serialVersionUID = 2690127430957683118L;

	/** The configuration category of the bean. */
	private static final String CONFIG_CATEGORY_ID = "ebay.kernel.gc";

	/** The property's name as it appears in the configuration console. */
	private static final String ATTRIBUTE_GC_TIME = "GcTime";

	/**
	 * Volatile so the unlocked first check in getBean only ever sees a fully constructed bean.
	 */
	private static volatile GcConfigBean s_instance;

	/** The time of the last requested garbage collection; the bean's start time at first. */
	private Date m_gcTime = Calendar.getInstance().getTime();

	/** The GcTime property. */
	public static final BeanPropertyInfo GC_TIME =
		createBeanPropertyInfo("m_gcTime", ATTRIBUTE_GC_TIME, true);

	private GcConfigBean(BeanConfigCategoryInfo category) {
		super();
		init(category, false);
	}

	/**
	 * @return the singleton bean, registered on first use
	 * @throws InitializationException if the category cannot be registered
	 */
	public static GcConfigBean getBean() {
		// Fast path: once the bean exists, no lock is taken.
		if (s_instance != null) {
			return s_instance;
		}
		synchronized (GcConfigBean.class) {
			// Checked again under the lock because another thread may have created the bean while
			// this one waited.
			if (s_instance == null) {
				try {
					BeanConfigCategoryInfo category = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
						CONFIG_CATEGORY_ID, CONFIG_CATEGORY_ID, "ebay.kernel", false, true, null,
						"Set GcTime to run a garbage collection. DO NOT execute under heavy load.", true);
					s_instance = new GcConfigBean(category);
				} catch (Exception any) {
					// Any failure is wrapped and s_instance stays null, so the next call tries to
					// register again.
					throw new InitializationException(any);
				}
			}
		}
		return s_instance;
	}
}
