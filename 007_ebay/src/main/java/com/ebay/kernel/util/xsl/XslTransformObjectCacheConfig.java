package com.ebay.kernel.util.xsl;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

/**
 * Settings of the compiled-stylesheet cache of the XSL transform engines
 * ({@link XslTransformObjectCache}), kept in the configuration category
 * {@value #CONFIG_CATEGORY_ID}. Defaults can be overridden in
 * config/ukernelcore/XslTransformObjectCacheConfig.xml.
 * <p>
 * A cache reads the settings when it is created, so a change applies to engines created
 * afterwards.
 * <ul>
 * <li>TimeToLive - ms a compiled stylesheet stays cached after it was put in; 0 for no
 * limit</li>
 * <li>AccessTimeout - ms a compiled stylesheet stays cached without being used; 0 for no
 * limit (must not be larger than a non-zero TimeToLive)</li>
 * <li>MaxCacheSize - number of compiled stylesheets held; the least recently used are
 * evicted beyond it</li>
 * <li>SweeperInterval - ms between sweeps for expired entries (at least 100)</li>
 * <li>Expandable - whether the cache may grow past MaxCacheSize for a stylesheet that
 * keeps being evicted and used again</li>
 * <li>AdaptiveCachePolicyEnabled - whether, with a full cache, a new stylesheet used fewer
 * than CacheCandidateMinUsage times is kept out of it</li>
 * <li>CacheCandidateMinUsage - see AdaptiveCachePolicyEnabled</li>
 * </ul>
 */
public class XslTransformObjectCacheConfig extends BaseConfigBean {

	private static final long serialVersionUID = 1L;

	public static final String CONFIG_CATEGORY_ID = "com.ebay.kernel.util.xsl.XslTransformObjectCache";
	private static final String CONFIG_GROUP_ID = "ebay.kernel";

	private static final Logger s_logger = Logger.getInstance(XslTransformObjectCacheConfig.class);

	/**
	 * Volatile, since the values can be changed through the configuration category while cache
	 * threads read them.
	 */
	private volatile long m_timeToLive = 0;
	private volatile long m_accessTimeout = 0;
	/**
	 * Defaults: no time limits, 200 stylesheets, a sweep every 60000 ms (one minute), growth
	 * allowed, no adaptive policy.
	 */
	private volatile int m_maxCacheSize = 200;
	private volatile long m_sweeperInterval = 60000;
	private volatile boolean m_expandable = true;
	private volatile boolean m_adaptiveCachePolicyEnabled = false;
	private volatile int m_cacheCandidateMinUsage = 2;

	/**
	 * The first argument names a field declared above and must be kept equal to it; the second is
	 * the property name listed in the class comment.
	 */
	public static final BeanPropertyInfo TIME_TO_LIVE =
		createBeanPropertyInfo("m_timeToLive", "TimeToLive", true);
	public static final BeanPropertyInfo ACCESS_TIMEOUT =
		createBeanPropertyInfo("m_accessTimeout", "AccessTimeout", true);
	public static final BeanPropertyInfo MAX_CACHE_SIZE =
		createBeanPropertyInfo("m_maxCacheSize", "MaxCacheSize", true);
	public static final BeanPropertyInfo SWEEPER_INTERVAL =
		createBeanPropertyInfo("m_sweeperInterval", "SweeperInterval", true);
	public static final BeanPropertyInfo EXPANDABLE =
		createBeanPropertyInfo("m_expandable", "Expandable", true);
	public static final BeanPropertyInfo ADAPTIVE_CACHE_POLICY_ENABLED =
		createBeanPropertyInfo("m_adaptiveCachePolicyEnabled", "AdaptiveCachePolicyEnabled", true);
	public static final BeanPropertyInfo CACHE_CANDIDATE_MIN_USAGE =
		createBeanPropertyInfo("m_cacheCandidateMinUsage", "CacheCandidateMinUsage", true);

	/**
	 * Created lazily, so the constructor runs after the static property infos above exist.
	 */
	private static XslTransformObjectCacheConfig s_instance;

	/**
	 * @return the shared settings, created and registered on first use
	 */
	public static synchronized XslTransformObjectCacheConfig getInstance() {
		// Synchronized, so concurrent first calls create and register only one instance.
		if (s_instance == null) {
			s_instance = new XslTransformObjectCacheConfig();
		}
		return s_instance;
	}

	private XslTransformObjectCacheConfig() {
		// Stays null when the category cannot be created, and is passed on that way below.
		BeanConfigCategoryInfo beanInfo = null;
		try {
			beanInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CONFIG_CATEGORY_ID, null,
				CONFIG_GROUP_ID, false, true, null, "Cache of compiled XSL transforms", true);
		} catch (ConfigCategoryCreateException e) {
			// the settings still work, with their defaults, but cannot be changed
			s_logger.log(LogLevel.ERROR, "Cannot create configuration category " + CONFIG_CATEGORY_ID, e);
		}
		// The file's overrides are loaded before init so they are in place when the bean is
		// initialized.
		loadDefaultOverrides(beanInfo, "config/ukernelcore", "XslTransformObjectCacheConfig.xml");
		init(beanInfo, true);
	}

	public long getTimeToLive() {
		return m_timeToLive;
	}

	public long getAccessTimeout() {
		return m_accessTimeout;
	}

	public int getMaxCacheSize() {
		return m_maxCacheSize;
	}

	public long getSweeperInterval() {
		return m_sweeperInterval;
	}

	public boolean isExpandable() {
		return m_expandable;
	}

	public boolean isAdaptiveCachePolicyEnabled() {
		return m_adaptiveCachePolicyEnabled;
	}

	public int getCacheCandidateMinUsage() {
		return m_cacheCandidateMinUsage;
	}
}
