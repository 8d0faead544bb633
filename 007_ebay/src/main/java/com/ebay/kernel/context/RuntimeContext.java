package com.ebay.kernel.context;

import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.util.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides environment specific runtime information. eg.
 * This information may be common to a container cluster, or even an entire range.
 */
public class RuntimeContext {
    private static URL s_applicationRootUrl = null;
    private static String s_userRoot = null;
    private static URL s_persistentStore = null;
    private static URL s_configRoot = null;
    private static URL s_resourceRoot = null;
    private static URL s_externalConfigRoot = null;
    private static URL s_externalConfigRootOld = null;
    private static boolean s_initCompleted;
    private static String s_mBeanServerId = null;
    private static boolean s_isMBeanServerShared = false;
    private static String s_initError = null;

    private static final String WINDOWS_EXTERNAL_CONFIG_DIR = "c:\\ebayconfig";
    private static final String SOLARIS_EXTERNAL_CONFIG_DIR = "/ebay/config";
    private static final String SOLARIS_EXTERNAL_CONFIG_DIR_OLD = "/ebayconfig";
    private static final String EXTERNAL_CONFIG_DIR_SYS_PROP = "com.ebay.kernel.context.externalConfigRootUrl";
    
    /**
     * The default MBean server name.
     */
    private static final String MBEAN_SERVER_ID = "ebay.configuration";
    /**
     * A system property name that allows you to override the default mBean server name
     */
    private static final String MBEAN_SERVER_ID_SYS_PROP = "com.ebay.kernel.context.MbeanServerId";
    
    static {
        // Runs once at class load. An InitializationException thrown here fails class
        // initialization, and later uses of the class then fail.
        init();
    }
    private static void init() {
    	// Initialize the externalConfigDir first
    	initExternalConfigRootDirURL();
    	// Initialize MBeanServerId
    	initMBeanServerId();
		try {
			/* 
			 * initialize the application root to the canonical path of the current directory,
			 * ending with a separator
			 */
			String applicationRoot = new File(".").getCanonicalPath();
			// The trailing separator makes the URL end in "/", so relative URLs resolved against
			// it land inside this directory rather than replacing its last segment.
			if (!applicationRoot.endsWith(File.separator)) {
				applicationRoot += File.separator;
			}

			s_applicationRootUrl = (new File(applicationRoot).toURL());
			/**
			 *  user.dir is automatically set by the JVM
			 */
			s_userRoot = System.getProperty("user.dir");
		} catch (IOException e) {
			throw new InitializationException(e);
		}
    }

    private static void initMBeanServerId() {
        // If MBeanServerId has been set via system property, we will share the mbean server
        String mBeanServerId = System.getProperty(MBEAN_SERVER_ID_SYS_PROP);
        // An id given through the system property marks the server as shared. Only a generated id
        // turns sharing off.
        s_isMBeanServerShared = true;
        if (mBeanServerId == null) {
            // The class-loader's hashCode makes this server id unique on a class-loader basis.
            mBeanServerId = MBEAN_SERVER_ID + RuntimeContext.class.getClassLoader().hashCode();
            s_isMBeanServerShared = false;  // Disable sharing since we just generate the id
        }
        s_mBeanServerId = mBeanServerId;
    }
    
    /**
     * Get the location of the external config directory.
     */
    private static void initExternalConfigRootDirURL() {
    	String externalConfigRootDir = System.getProperty(EXTERNAL_CONFIG_DIR_SYS_PROP);
    	String externalConfigRootDirOld;
    	// With the system property set, the current and old roots are the same directory; on
    	// Windows the defaults are also the same.
    	if(externalConfigRootDir==null) {
	        if (PlatformUtils.isWindows()) {
                externalConfigRootDir = WINDOWS_EXTERNAL_CONFIG_DIR;
                externalConfigRootDirOld = externalConfigRootDir;
	        } else {
                externalConfigRootDir = SOLARIS_EXTERNAL_CONFIG_DIR;
                externalConfigRootDirOld = SOLARIS_EXTERNAL_CONFIG_DIR_OLD;
	        }
    	} else {
    	    externalConfigRootDirOld = externalConfigRootDir;
    	}

		try {
            // File.toURL adds a trailing "/" only when the directory exists at this moment, which
            // is why path building adds slashes itself.
            s_externalConfigRoot = (new File(externalConfigRootDir).toURL());
            s_externalConfigRootOld = (new File(externalConfigRootDirOld).toURL());
        } catch (MalformedURLException ex) {
			throw new InitializationException(ex);
		}
    }

    /**
     * Returns the root of where persistent data written by this server should be stored.
     * @return URL of root location for persistent data.
     */
    public static URL getPersistentStore() {
        return s_persistentStore;
    }

    /**
     * Sets the root of where persistent data written by this server should be stored.
     *
     * @param persistentStoreRoot - Store root.
     */
    public static void setPersistentStore(URL persistentStoreRoot) {
        s_persistentStore = persistentStoreRoot;
    }

    /**
     * Returns the URL of the root of application configuration files.
     * Use {@link #getExternalConfigRoot()} to get the Root of the external configuration, if the later is needed.
     * @return URL of configuration root.
     */
    public static URL getConfigRoot() {
        return s_configRoot;
    }

    /**
     * This is typically a variation of the <a href="#getConfigRoot">getConfigRoot</a> method.
     * However, this method returns a location that is OUTSIDE the code-bundles (projects and libraries).
     * This location stores the external (to the application) configuration.
     * <p/>
     * Use this to get the root of the external configuration, if this is needed by the application.
     * <p/>
     * Please note that the default <i>outside-the-bundles</i> config location differs by the OS used.
     * <ul>
     * <li>On Windows it is "c:\\ebayconfig"</li>
     * <li>On other platforms it is "/ebay/config"
     * </ul> 
     * <p/>    
     * @return URL of the root of the external configuration
     */
    public static URL getExternalConfigRoot() {
    	return s_externalConfigRoot;
    }
    /**
     * Get the old external config root
     */
    public static URL getExternalConfigRootOld() {
        return s_externalConfigRootOld;
    }

    /**
     * Same as {@link #getExternalConfigPath(String subPath, boolean addDeploymentSlot, String subPath2)},
     * but without adding the deployment slot or a second sub path.
     */
    public static URL getExternalConfigPath(String subPath) {
        return getExternalConfigPath(subPath, false, null);
    }

    /**
     * Get the URL for the absolute path to this configuration directory file.
     * 
     * @param subPath1 The first part of the relative path under the external config root, i.e. "i/o/common" or "foo/mydata.xml"
     * @param addDeploymentSlot boolean that specifies if the deployment slot is to be added/inserted into the path
     * @param subPath2 The second part of the relative path, i.e. "i/o/common" or "foo/mydata.xml"
     * @return The URL represented by the path above the external config root
     */
    public static URL getExternalConfigPath(String subPath1, boolean addDeploymentSlot, String subPath2) {
        URL root = getExternalConfigRoot();
        // With addDeploymentSlot true, this loads AppBuildConfig, which reads the config root, so
        // the config root should be set before calling.
        return getExternalConfigPath(root, subPath1, addDeploymentSlot, subPath2);
    }
    
    /**
     * Get the URL for the absolute path to this configuration directory file, under the old external config root.
     * 
     * @param subPath1 The first part of the relative path under the external config root, i.e. "i/o/common" or "foo/mydata.xml"
     * @param addDeploymentSlot boolean that specifies if the deployment slot is to be added/inserted into the path
     * @param subPath2 The second part of the relative path, i.e. "i/o/common" or "foo/mydata.xml"
     * @return The URL represented by the path above the old external config root
     */
    public static URL getExternalConfigPathOld(String subPath1, boolean addDeploymentSlot, String subPath2) {
        URL root = getExternalConfigRootOld();
        return getExternalConfigPath(root, subPath1, addDeploymentSlot, subPath2);
    }

    /**
     * Get the URL for the absolute path to this configuration directory file.
     * 
     * @param subPath1 The first part of the relative path under the root, i.e. "i/o/common" or "foo/mydata.xml"
     * @param addDeploymentSlot boolean that specifies if the deployment slot is to be added/inserted into the path
     * @param subPath2 The second part of the relative path, i.e. "i/o/common" or "foo/mydata.xml"
     * @return The URL represented by the path above the given root
     */
    private static URL getExternalConfigPath(URL root, String subPath1, boolean addDeploymentSlot, String subPath2) {
        StringBuilder sb = new StringBuilder();
        // Segments are joined as text rather than resolved as relative URLs. For example, root
        // "file:/cfg/", subPath1 "i/o", slot "dev1" and subPath2 "a.xml" give
        // "file:/cfg/i/o/dev1/a.xml".
        String basePath = root.toExternalForm();
        sb.append(basePath);
        // firstly add first subPath
        if (subPath1 != null && subPath1.length() > 0) {
            addSlash(sb);
            sb.append(subPath1);
        }
        // then add deployment slot
        if (addDeploymentSlot) {
            addSlash(sb);
            // An empty slot still adds a slash. The next segment reuses it, giving
            // "file:/cfg/i/o/a.xml" with no double slash.
            sb.append(AppBuildConfig.getInstance().getDeploymentSlotLC());
        }
        // then add the second subPath
        if (subPath2 != null && subPath2.length() > 0) {
            addSlash(sb);
            sb.append(subPath2);
        }
        String fullPath = sb.toString();
        try {
            return new URL(fullPath);
        } catch(MalformedURLException e) {
            // the sub paths did not form a valid URL
            throw new BaseRuntimeException("Invalid subPath1='" + subPath1 + "' and subPath2='" + subPath2 + "' resulting in '" + fullPath + "': " + e.toString(), e);
        }
    }
    
    /**
     * Add a slash to the end of the string builder, unless one is already there
     * @param sb
     */
    private static void addSlash(StringBuilder sb) {
        int length = sb.length();
        // Only the last character is checked; slashes at the start of or inside a segment are kept
        // as given. An empty builder also gets a slash.
        if (length == 0 || sb.charAt(length - 1) != '/') {
            sb.append('/');
        }
        
    }
    /**
     * Returns the URL of the root of application resources files.
     * This may be the same as configuration root.
     * @return URL of resource root
     */
    public static URL getResourceRoot() {
        return s_resourceRoot;
    }
    
    /**
     * Get the root of user.dir system property
     * @return value of user.dir system property
     */
    public static String getUserRoot() {
    	return s_userRoot;
    }

    
    /**
     * get Application Root Path
     * @return URL of the application path
     * 
     */
    public static URL getApplicationRoot() {
    	return s_applicationRootUrl;
    }
    
    /**
     * Sets the root of the configuration files.
     * 
     * @param configRoot - Configuration root.
     */
    public static void setConfigRoot(URL configRoot) {
        s_configRoot = configRoot;
    }
    
    /**
     * Sets the root of the external configuration files, for both the current and the old root.
     * 
     * @param extConfigRoot - External configuration root.
     */
    public static void setExternalConfigRoot(URL extConfigRoot) {
        // Both roots get the same value here, unlike the defaults, where they can differ.
        s_externalConfigRoot = extConfigRoot;
        s_externalConfigRootOld = extConfigRoot;
    }

    /**
     * Sets the root of resources.
     * 
     * @param resourceRoot - Resource root.
     */
    public static void setResourceRoot(URL resourceRoot) {
        s_resourceRoot = resourceRoot;
    }

    /**
     * Sets the root of application resources files.
     * @param appRootUrl - Application root.
     */
    public static void setApplicationRoot(URL appRootUrl) {
        s_applicationRootUrl = appRootUrl;
    }
    
    /**
     * Mark the initialization as completed
     */
    public static void setInitCompleted() {
        // Only sets the flag. Nothing here checks that the roots were set, and nothing clears it
        // again.
        s_initCompleted = true;
    }

    /**
     * Validate if initialization of this class has been completed successfully.
     * @return boolean - true if the init completed successfully
     */
    public static boolean isInitCompleted() {
        return s_initCompleted;
    }
    
    /**
     * Sets the MBeanServerId and a flag that indicates whether the MBean server is being shared<br/>
     * 
     * @param server The MBeanServer Id
     * @param isShared  the flag of if the MBean server is supposed to be shared
     */
    public static void setMBeanServerId(String server, boolean isShared) {
        s_mBeanServerId = server;
        s_isMBeanServerShared = isShared;
    }
    
    /**
     * Returns the MBeanServerId
     * @return the MBeanServer Id
     */
    public static String getMBeanServerId() {
        return s_mBeanServerId;
    }
    
    /**
     * This indicates whether the MBean server is shared with others.
     * 
     * @return the flag of if the MBean server is supposed to be shared
     */
    public static boolean isMBeanServerShared() {
        return s_isMBeanServerShared;
    }

	/**
	 * Return module that caused runtime error for a server.
	 *
	 * @return string representing module that caused error or null if no module set.
	 */
	public static String getErrorModule() {
		return s_initError;
	}

	/**
	 * Method to set error module.
	 * Indicates the application specific error module that caused a runtime failure.
	 * Note: this is not for general use.
	 * @param error
	 */
	public static void setErrorModule(String error) {
		 s_initError = error;
	}

}
