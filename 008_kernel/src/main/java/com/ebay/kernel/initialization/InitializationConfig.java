package com.ebay.kernel.initialization;

import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.resource.ResourceUtil;
import com.ebay.kernel.util.StringUtils;

/**
 * The initialization configuration encapsulates the Initialization.xml
 * configuration that controls whether lazy and parallel initialization
 * are allowed.
 *
 */
class InitializationConfig {

   	private boolean m_allowLazyInit = false;
   	private boolean m_allowParallelInit = false;

   	// This is created on demand by getLogger
	private static Logger s_logger = null;
	
	/**
	 * Declared after s_logger because static initializers run in order, so a logger created while
	 * this constructor runs is not reset to null afterwards.
	 */
	private static final InitializationConfig INSTANCE = new InitializationConfig();

	/*
	 * Return the logger, creating it if necessary
	 */
	private static Logger getLogger() {
	    if (s_logger == null) {
	      s_logger = Logger.getInstance(InitializationConfig.class);
	    }
	    return s_logger;
	}
	
  	/**
  	 * Get an instance
  	 */
  	static InitializationConfig getInstance() {
  		return INSTANCE;
  	}
  	
	/**
	 * Private constructor
	 */
	private InitializationConfig() {
		// Runs once, during class initialization, through INSTANCE.
		initialize();
	}
	
	/**
	 * Loads Initialization.xml and reads the lazy and parallel settings,
	 * applying any overrides.
	 */
	private void initialize() {
		
	    // Any failure is logged and swallowed; settings read before it keep their values and the
	    // rest stay false.
	    try {
	    	
			ConfigurationManager configMgr = 
						ConfigurationManager.getInstance();

			configMgr.loadConfigFile(ResourceUtil.getResource(
					"config/ukernelcore", "Initialization.xml"), "Initialization");
			
			String allow = (String) configMgr.getAttributeValue(
					InitializationConfig.class.getName(), 
						"AllowLazyInitAttributes");
			
			// Case-insensitive; a missing attribute or any text other than "true" leaves the
			// setting off.
			if (allow != null && allow.equalsIgnoreCase("true")) {
				m_allowLazyInit = true;
			} else {
				m_allowLazyInit = false;
			}
			
			allow = (String) configMgr.getAttributeValue(
					InitializationConfig.class.getName(), 
						"AllowParallelInitAttributes");
			
			if (allow != null && allow.equalsIgnoreCase("true")) {
				m_allowParallelInit = true;
			} else {
				m_allowParallelInit = false;
			}
			
			// Overrides can only switch a setting off
			Boolean override = (Boolean) configMgr.getAttributeValue(
													InitializationConfig.class.getName() 
														+ "Override", 
													"lazy");
				
			
			// Only FALSE acts; TRUE or no override keeps the value from the main attribute. A
			// value of another type throws ClassCastException, caught below.
			if (override != null) {
				if (override.equals(Boolean.FALSE)) {
					m_allowLazyInit = false;
				}
			}
			
			override = (Boolean) configMgr.getAttributeValue(
				InitializationConfig.class.getName() + "Override",
				"parallel"
			);
			
			if (override != null && override.equals(Boolean.FALSE)) {
				m_allowParallelInit = false;
			}
				
			
		} catch (Throwable e) {
			String complaint = StringUtils.serializeStackTrace(e);
			getLogger().log(LogLevel.WARN, complaint);
			System.out.println(complaint);
		}
	}
	/**
	 * Check if we allow lazy initialization - returns true if we do, else
	 * false if we don't.
	 */
	protected boolean isAllowLazyInit() {
		return m_allowLazyInit;
	}
	/**
	 * Check if we allow parallel initialization - returns true if we do, else
	 * false if we don't.
	 */
	protected boolean isAllowParallelInit() {
		return m_allowParallelInit;
	}
} // end of InitializationConfig
