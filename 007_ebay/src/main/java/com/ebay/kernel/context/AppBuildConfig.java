package com.ebay.kernel.context;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Provides access to properties which identify the runtime environment.
 * Properties are read from the variable map file and the config debug file
 * found under the configuration root.
 */
public class AppBuildConfig {

	/**
     * The default DNS Region when no DNS Region is defined default DNS Region is an empty string.
     */
    private static final String DEFAULT_DNSREGION_LC = "";
    
    /**
     * Variable Map file name
     */
    private static final String DEFAULT_VARIABLE_MAP_FILE = "ConfigVariableMap.properties";
    /**
     * Variable map property for debug config path
     */
    private static final String CONFIG_VAR_CONFIGDEBUG_PATH_PROP = "configDebugPath";
    /**
     * default configDebug Path
     */
    private static final String CONFIG_DEBUG_FILE = "WEB-INF/config/configDebug.txt";
  
  
    // CAL property names from the config debug file, and from ConfigVariableMap.properties for light-n-prod pools
    private static final String CALPOOL = "PoolName";
    private static final String CALPOOLENV = "Environment";
    private static final String CALSERVER = "SiteViewAddr";
    private static final String CALPOOL_LNP = "calPoolName";
    private static final String CALPOOLENV_LNP = "calLogEnvironment";
    private static final String CALSERVER_LNP = "calLogServer";
    
    // Property names from ConfigVariableMap.properties
    private static final String BUILDID_PROP = "buildid";
    private static final String LABEL_PROP = "label";
    private static final String POOL_TYPE_PROP = "pooltype";
    private static final String DELIVERABLE_PROP = "deliverable";
    private static final String POOLNAME_PROP = "poolname";
    private static final String CONTAINER_PROP = "container";
    private static final String LOCALE_PROP = "locale";
    private static final String DBENV_PROP = "dbenv";
    private static final String USER_ARGS ="userArguments";
    
    /* set by initAsBatch() */
    private static boolean s_isBatchDeliverable;

    /**
     * Built during class initialization, so the config root must already be set in RuntimeContext
     * when this class is first used. Otherwise no file is read and every value takes its default.
     */
    private static final AppBuildConfig s_instance = new AppBuildConfig();
    
    private final Properties m_props = new Properties();
    private final Properties m_calProps = new Properties();

    private final String m_calPoolName;
    private final String m_calLogEnv;
    private final String m_calServerName;
    private final String m_buildId;
    private final String m_label;
    private final String m_poolType;
    private final String m_deliverable;
    private final String m_deliverableLC;
    private final String m_poolName;
    private final String m_deploymentSlot;
    private final String m_deploymentSlotLC;
    private final String m_dbEnv;
    private final String m_container;
    
    private final boolean m_isLandP;
    private final boolean m_isProduction;
	private final boolean m_isSandbox;
    private final boolean m_isQATE;
    private final boolean m_isDev;
    private final boolean m_isPreProd;

    
    /**
     * Get the singleton instance.
     *
     * @return AppBuildConfig instance.
     */
    public static AppBuildConfig getInstance() {
        return s_instance;
    }

    public String getCalLogEnv() {
        return m_calLogEnv;
    }

    public String getCalPoolName() {
        return m_calPoolName;
    }

    public String getCalServerName() {
        return m_calServerName;
    }

    /**
     * The Build ID of this deployment.
     */
    public String getBuildId() {
        return m_buildId;
    }

    /**
     * The container type, "websphere" if not set.
     */
    public String getContainer() {
        return m_container;
    }
    /**
     * The Label is the label that was deployed to this environment.
     */
    public String getLabel() {
        return m_label;
    }

    /**
     * The Pool Type is the build type of the environment (eg. production, sandbox, staging, feature).
     * <b>IMPORTANT</b>: always lowercase
     */
    public String getPoolType() {
        return m_poolType;
    }

    /**
     * The deliverable name for this deployment.
     */
    public String getDeliverable() {
        return m_deliverable;
    }

    /**
     * The lower case deliverable name for this deployment.
     */
    public String getDeliverableLC() {
        return m_deliverableLC;
    }
    
    /**
     * Determine if this deliverable matches the given deliverable name
     *
     * @param delivName Deliverable name to match (case insensitive)
     * @param exactMatch match the entire deliverable name, if false, partial matching (start of string)
     * @return true if they match.
     */
    public boolean isDeliverable(String delivName, boolean exactMatch) {
    	// Uses the default locale, as m_deliverableLC does, so both sides are cased alike. A null
    	// delivName throws NullPointerException. An empty delivName with exactMatch false matches
    	// every deliverable.
    	String delivNameLC = delivName.toLowerCase(Locale.getDefault());
    	if (exactMatch) {
            return m_deliverableLC.equals(delivNameLC);
        }
    	return m_deliverableLC.startsWith(delivNameLC);
    }

    /**
     * The Pool Name is the site pool name
     */
    public String getPoolName() {
        return m_poolName;
    }

    /**
     * The deployment slot name, ie what the deployment is being used for (not the locale name)
     *
     * @deprecated call {@link #getDeploymentSlot()} instead
     */
    @Deprecated
    public String getLocale() {
        return m_deploymentSlot;
    }

    /**
     * The deployment slot name, ie what the deployment is being used for (not the locale name)
     * @return the deployment slot name in upper case
     */
    public String getDeploymentSlot() {
    	return m_deploymentSlot;
    }
    
    /**
     * Lowercase version of {@link #getLocale()}.
     */
    public String getDeploymentSlotLC() {
    	return m_deploymentSlotLC;
    }

    /**
     * Lowercase version of {@link #getLocale()}.
     *  If locale is empty or null, returns the DEFAULT_DNSREGION which is
     *  the empty string ("").
     */
    public String getDeploymentSlotLCNE() {
        // The constructor defaults the slot to "", so m_deploymentSlotLC is never null; an empty
        // slot yields "" either way.
        return (m_deploymentSlotLC == null || m_deploymentSlotLC.length() == 0) 
                ? DEFAULT_DNSREGION_LC 
                : m_deploymentSlotLC;
    }

    /**
     * The DB environment (ie dev, qe, stage, etc.)
     */
    public String getDbEnv() {
        return m_dbEnv;
    }

    /**
     * Returns the value of a property read from the variable map file
     * @param name Name of property to resolve.
     * @return Value associated with given property name.
     */
    public String getProperty(String name) {
        return m_props.getProperty(name);
    }

    /**
     * Returns the value of a property read from the variable map file
     * @param name Name of property to resolve.
     * @param defValue Default value to use if the named property is not found.
     * @return Value associated with given property name;  default value if no value found.
     */
    public String getProperty(String name, String defValue) {
        return m_props.getProperty(name, defValue);
    }

    /**
     * Constructor.
     */
    private AppBuildConfig() {
        // A null config root skips both reads, leaving both property sets empty so every field
        // below takes its default.
        URL cfgRoot = RuntimeContext.getConfigRoot();
        if (cfgRoot != null) {
        	
        	/**
        	 * Read each property from this variable map file and load it into properties
        	 */
        	InputStream inputStream = null;
        	try{
        		URL variablePropertyFile = new URL(cfgRoot, DEFAULT_VARIABLE_MAP_FILE);
        		inputStream = variablePropertyFile.openStream();
        		m_props.load(inputStream);
        	}catch (Exception e) {
        		Logger.getInstance(AppBuildConfig.class).log(LogLevel.WARN, "Error trying to read : " + DEFAULT_VARIABLE_MAP_FILE);	
			}finally{
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
					Logger.getInstance(AppBuildConfig.class).log(LogLevel.WARN, "Error trying to close stream while reading : " + DEFAULT_VARIABLE_MAP_FILE);
				}
			}
        	
        	/**
			 * Read configDebug file path from variable map  and read it as a property file.
			 */
        	String configDebugFilePath = null;
        	InputStream cfgDebugIS = null;
			try{
				// The variable map has to be loaded first because it may name the config debug
				// file. A missing or blank entry falls back to CONFIG_DEBUG_FILE, resolved against
				// the config root.
				configDebugFilePath = m_props.getProperty(CONFIG_VAR_CONFIGDEBUG_PATH_PROP);
				if (configDebugFilePath == null || configDebugFilePath.trim().length() <=0) {
					configDebugFilePath = CONFIG_DEBUG_FILE;
				}
				URL configDebugFile = new URL(cfgRoot, configDebugFilePath);
				cfgDebugIS = configDebugFile.openStream();
				loadConfigDebugAsProp(cfgDebugIS, m_calProps);
			}catch (IOException e) {
				Logger.getInstance(AppBuildConfig.class).log(LogLevel.WARN, "Error trying to read : " + configDebugFilePath);	
			}finally{
				try {
					if (cfgDebugIS != null) {
						cfgDebugIS.close();
					}
				} catch (Exception e) {
					Logger.getInstance(AppBuildConfig.class).log(LogLevel.WARN, "Error trying to close stream while reading : " + configDebugFilePath);
				}
			}
        }

        m_buildId = m_props.getProperty(BUILDID_PROP, "");
        m_label = m_props.getProperty(LABEL_PROP, "");
        m_container = m_props.getProperty(CONTAINER_PROP,"websphere");
        // Pool type and db env are lower-cased so the literal comparisons below match regardless
        // of input case. The deployment slot is upper-cased, and its LC copy is derived from the
        // upper-cased value.
        m_poolType = m_props.getProperty(POOL_TYPE_PROP, "").toLowerCase(Locale.getDefault()); // standardize on lowercase
        m_deliverable = m_props.getProperty(DELIVERABLE_PROP, "");
        m_poolName = m_props.getProperty(POOLNAME_PROP, "");
        m_deploymentSlot = m_props.getProperty(LOCALE_PROP, "").toUpperCase(Locale.getDefault());
        m_dbEnv = m_props.getProperty(DBENV_PROP, "").toLowerCase(Locale.getDefault());

        m_deploymentSlotLC = m_deploymentSlot.toLowerCase(Locale.getDefault());
        m_deliverableLC = m_deliverable.toLowerCase(Locale.getDefault());
        
        // These flags rely on the case normalization above, so they must follow it. For example,
        // pool type "feature" with dbenv "LP2" becomes "lp2" and counts as light-n-prod. Such a
        // pool is also QATE, since its type is "feature".
        m_isLandP = m_poolType.equals("feature") && m_dbEnv.startsWith("lp");
        m_isProduction = m_poolType.equals("production");
        // Pre-production can only be true for a production pool.
        m_isPreProd =  m_isProduction && extractPreprod(m_props);
        m_isSandbox = m_poolType.equals("sandbox");
        m_isQATE = m_poolType.equals("staging") || m_poolType.equals("feature");
        // A host whose name ends in this suffix counts as dev whatever its pool type.
        m_isDev = m_poolType.equals("dev") || ServerContext.getFullHostName().endsWith("corp.example");
        
        // Light-n-prod pools take CAL values from the variable map; all others take them from the
        // config debug file.
        if (!m_isLandP) {
            m_calPoolName = m_calProps.getProperty(CALPOOL, "");
            m_calLogEnv = m_calProps.getProperty(CALPOOLENV, "");
            m_calServerName = m_calProps.getProperty(CALSERVER, "");
        } else {
            m_calPoolName = m_props.getProperty(CALPOOL_LNP, "");
            m_calLogEnv = m_props.getProperty(CALPOOLENV_LNP, "");
            m_calServerName = m_props.getProperty(CALSERVER_LNP, "");
        }
    }

    /**
     * Read config debug file properties
     * Modify it if entry was a multi line entry
     * @param in
     * @param prop
     * @throws IOException
     */
    private static void loadConfigDebugAsProp(InputStream in, Properties prop) throws IOException {
    	// Parses "key: value" lines with the platform default charset. A "key: Start" line stores
    	// "Start". Lines without exactly one colon are buffered as body text. A later "key: End"
    	// stores the trimmed buffer under key, e.g. "Query: Start", "select 1", "Query: End" gives
    	// Query = "select 1". A value that itself holds a colon, such as host:1234, splits into
    	// three tokens and is buffered rather than stored.
    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String line = null;
		StringBuilder buf = new StringBuilder();
		while ((line = br.readLine()) != null) {
			// Blank and # lines are skipped even inside a Start/End block, so they never reach a
			// body.
			if (line.trim().startsWith("#") || line.trim().length() == 0) {
				continue;
			}
			String[] tokens = line.split(":");
			if (tokens.length == 2) {
				String key = tokens[0].trim();
				String value = tokens[1].trim();
				if (value.equalsIgnoreCase("End")) {
					String oldValue = prop.getProperty(key);
					//If already started
					if (oldValue != null && !oldValue.equalsIgnoreCase("Start")) {
						prop.remove(key);
						// When the stored value is not "Start", the plain entry is dropped and the
						// body is stored under "key:oldValue" instead.
						key += ":" + oldValue;
					}
					prop.put(key, buf.toString().trim());
					buf.setLength(0);
				}else{
					prop.put(key, value);	
				}
			}else{
				buf.append(line.trim()).append('\n');
			}
		}
    }

    /**
     * Is pool a light-n-prod pool?
     * @return True if the propType is 'feature', and DBENV starts with LP.
     */
    public boolean isLandP() {
        return m_isLandP;
    }

    /**
     * Is pool a prod pool?
     * @return True if the propType is 'production'.
     */
    public boolean isProduction() {
        return m_isProduction;
    }

    /**
     * Indicated if his pool is a sandbox.
     *
     * @return true, if he pool is a sandbox; false, otherwise
     */
    public boolean isSandbox() {
    	return m_isSandbox;
    }
    
    /**
     * Is pool a QATE pool?
     * @return True if the propType is 'feature' or 'staging'.
     */
    public boolean isQATE() {
        return m_isQATE;
    }
    
    /**
     * Is pool a developer pool?
     * @return True if the propType is 'dev' or the host is in the corp domain
     */
    public boolean isDev() {
        return m_isDev;
    }
    
    /**
     * Determines if the user arguments supplied to this VM mark a WSAD or Eclipse build
     *
     * @return true if the user arguments contain -wsad or -eclipse
     */
    public boolean isWsadBuild() {
        String userArgs = getProperty(USER_ARGS, "");
        // This is a case-sensitive substring test, so any argument containing "-wsad" or
        // "-eclipse" matches.
        return ((userArgs.indexOf("-wsad") >= 0)||(userArgs.indexOf("-eclipse") >= 0));
    }

    private static boolean extractPreprod(Properties props) {
    	String userArgs = props.getProperty(USER_ARGS, "");
        // Either the user argument, or the mere presence of the preproduction system property with
        // any value, counts. It is evaluated once, at construction.
        return ((userArgs.indexOf("-preproduction") >= 0)||
                System.getProperty("preproduction") != null);
    }
    /**
     * Gets whether the pools is in the preproduction state.
     *
     * @return true if the pool is preproduction state , false if not.
     */
    public boolean isPreProd()
    {
    	return m_isPreProd;
    }

    /**
     * Determines if a deliverable is a megajar.
     * @return true if the deliverable is a megajar, false otherwise.
     */
    public boolean isMegajar() {
    	return m_props.getProperty(USER_ARGS, "").indexOf("-useProjects") >= 0;
	}

    /**
     * Determines whether it is a batch deliverable
     *
     * @return true - it is a batch deliverable; false - not a batch deliverable
     */
    public boolean isBatchDeliverable() {
    	return s_isBatchDeliverable;
    }
    
    /**
     * set whether the service deliverable is a batch deliverable
     */
    public static void initAsBatch() {
    	// One-way: nothing in this class resets the flag.
    	s_isBatchDeliverable = true;
    }
    
    /**
     * Determine if access control list functionality should be enabled on QATE hosts.
     * To enable acl in staging/qe, use '-enableACL' in the jvm argument.
     */
    public boolean isAccessControlEnabledInQATE() {
    	// The test is case-insensitive, e.g. "-EnableACL" matches, and it always requires a QATE
    	// pool.
    	return isQATE() && m_props.getProperty(USER_ARGS, "").toLowerCase().indexOf("-enableacl") >= 0;
    }
  
}
