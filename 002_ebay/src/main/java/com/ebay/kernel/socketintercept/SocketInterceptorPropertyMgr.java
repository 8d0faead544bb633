package com.ebay.kernel.socketintercept;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.ConfigCategoryCreateException;
import com.ebay.kernel.bean.configuration.DynamicBeanPropertyCreationException;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.Initializable;
import com.ebay.kernel.initialization.InitializationContext;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.resource.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Manager class for the dynamic configuration for Socket Interceptor.  The configuration
 * stuff is based on a simple config bean.  Call getConfigBean() to get access to current
 * config bean
 */
public class SocketInterceptorPropertyMgr {

    /**
     * Directory for the config file
     */
    public final static String UKERNEL_CONFIG_DIR = "config" + File.separator + "ukernel";

    /**
     * Category of dynamic configuration that this bean is responsible for
     */
    public static final String CONFIGURATION_CATEGORY_ID = "com.ebay.socket.intercept";

    /**
     * Alias for the category above
     */
    public static final String CONFIGURATION_CATEGORY_ID_ALIAS = "com.ebay.socket.intercept_alias";

    /**
     * Group id
     */
    public static final String CONFIGURATION_CATEGORY_GROUP = "ebay.kernel";

    /**
     *  The name of the persisted config file, looked up in the config directory and then relative to this package
     */
    public static final String DEFAULT_CONFIG_FILE = "SocketInterceptorConfig.xml";

    /**
     * The actual configuration property holder.  This could be persisted, dynamic or both.  Set via initilization
     * call when not peristent
     */
    private static volatile SocketInterceptorPropertyBean s_configBean = null;

    private static volatile boolean s_bOKToLoadJavaOnly = false;

    private static SocketInterceptorPropertyBean.ImplTypeEnum s_origImplType = null;

    /**
     * Reference the initializable
     */
    private static Initializable s_Initializable = null;


    private static volatile SocketInterceptorPropertyBean.ImplTypeEnum implTypeDefault = null;

    /**
     * Returns an initializable that can be used to lazy initialize the
     *  socket interceptor.
     */
    public static synchronized Initializable getInitializable() {
        {
            // This only logs the caller's stack for diagnosis and has no effect on the result.
            String stackTrace= "";
            //just checking stack here to see who gets called first
            Exception e = new Exception("TestMode - getInitializable() checking call stack");
            stackTrace = SocketInterceptor.getStackTrace(e);
            SocketInterceptor.info("getIntializable called - heres stack:"+'\n'+stackTrace);
        }
        // The same Initializable is returned on every call. Its initialize and shutdown delegate
        // to initSocketInterceptor and cleanup.
        if (s_Initializable != null) return s_Initializable;

        BaseInitializable initializable = new BaseInitializable() {
            @Override
            protected void initialize(InitializationContext context) {
                SocketInterceptorPropertyMgr.initSocketInterceptor();
            }

            @Override
            protected void shutdown(InitializationContext context) {
                SocketInterceptorPropertyMgr.cleanup();
            }
        };
        s_Initializable = initializable;
        return s_Initializable;
    }

    /**
     * injecting bean
     */
    public synchronized static void setConfigBean(SocketInterceptorPropertyBean bean) {
        if (bean != null) {
            SocketInterceptor.info("SocketInterceptorPropertyMgr.setConfigBean called bean=" + bean);
        } else {
            SocketInterceptor.info("SocketInterceptorPropertyMgr.setConfigBean called bean=null");
        }
        s_configBean = bean;
    }

    public static void loadConfigOverride(Boolean enabled,String layerPattern) {
        loadConfigReal(enabled,layerPattern);
    }

    public static void loadConfig() {
        loadConfig(null);
    }

    /**
     * A null implType keeps any default set earlier. The default only reaches the bean if it is
     * set before the bean is first created.
     */
    public static void loadConfig(SocketInterceptorPropertyBean.ImplTypeEnum implType) {
        if (implType != null) {
            implTypeDefault = implType;
        }
        // Plain loading always enables interception with this fixed layer pattern. Use
        // loadConfigOverride for other values.
        loadConfigReal(true,"DAL.datasource.*;DAL.query.*.*");
    }

    /**
     * simple bean init.  This is the way to init when not using the normal kernel Initilializable mechanism.  Idea: minimal footprint...classloader basically.  Just
     * snapshot the current settings for SocketInterceptor and act on that.
     */
    private synchronized static void loadConfigReal(Boolean enabled,String layerPattern) {
        // if we haven't yet been initialized (created)
        // and haven't been cleaned up
        if ((s_configBean == null) && !s_cleanedUp)
        {
            // makeBean throws InitializationException if the config category or file cannot be
            // created, and s_configBean then stays null.
            s_configBean = makeBean(DEFAULT_CONFIG_FILE,false,enabled,layerPattern);

            boolean actv = EBaySocketImplFactory.isActive();
            boolean enb = EBaySocketImplFactory.isEnabled();
            if (SocketInterceptor.isVerbose()) {
                    SocketInterceptor.debug(0,"loadConfigReal actv=" + actv + ",enabled=" + enb);
            }
        }
    }

    /**
     * Allows loading JAVA_ONLY and initializes the socket interceptor
     * @param enabledByPC if false nothing is done
     */
    public static void initSocketInterceptor(boolean enabledByPC) {
        // Allowing JAVA_ONLY must happen before init so that a JAVA_ONLY saved earlier can be
        // restored.
        if(enabledByPC) {
            setOKToLoadJavaOnly(true);
            initSocketInterceptor();
        }
    }
    /**
     * Requires s_configBean to be set first through loadConfig, loadConfigOverride or
     * setConfigBean, because it is dereferenced without a null check. The steps run in a fixed
     * order: default the implType, force NATIVE when disabled, apply the JAVA_ONLY rules, check
     * the Java factory, then initialize.
     */
    public static void initSocketInterceptor() {

        boolean forceReinit=false;

        try {
            SocketInterceptor.setDefaults();
            //get the enabled parameter
            Boolean bEnabled = s_configBean.getBooleanValueProp("enabled");
            // A missing "enabled" property counts as disabled, which forces NATIVE below.
            if (bEnabled == null) {
                bEnabled=false;
            }
            Object obj = s_configBean.getProperty("implType");

            Boolean overridePC = s_configBean.getBooleanValueProp("overridePC");
            Boolean ebox = s_configBean.getBooleanValueProp("eboxEnv");
            if (overridePC == null) {
                overridePC = Boolean.FALSE;
            }

            if (ebox == null) {
                ebox = Boolean.FALSE;
            }

            // An eBox environment is treated the same as an explicit overridePC and also permits
            // JAVA_ONLY.
            overridePC = (overridePC == Boolean.TRUE) || (ebox == Boolean.TRUE);
            if ( overridePC )
            	setOKToLoadJavaOnly(true);

            // Empty string stands for "no implType configured", so later equals() calls never see
            // null.
            String implTypeFromConfig=(obj==null?"":(obj+""));


            //if implType is null that means the apps config did not choose one and
            //      is relying on a correct default
            if (implTypeFromConfig.equals("")) {
                SocketInterceptor.warn("SocketInterceptorPropertyMgr.initSocketInterceptor: We have no impltype");
                // A default is chosen only when enabled. When disabled, the block below sets
                // NATIVE regardless.
                if (bEnabled) {
                    if (SocketInterceptor.isOkToRunWinsockMode()) {

                        try {
                            s_configBean.setPropertyDirect("implType", SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK+"");

                        } catch (DynamicBeanPropertyCreationException e) {
                            SocketInterceptor.error(e);
                        }
                        SocketInterceptor.warn("default impltype to WINSOCK");
                    } else {

                        try {
                            if ( overridePC) {
                                SocketInterceptor.warn("On UNIX impltype is null so default impltype=NATIVE ");
                                s_configBean.setPropertyDirect("implType", SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE+"");
                            } else {
                                SocketInterceptor.warn("On UNIX default impltype to NATIVE ");
                                s_configBean.setPropertyDirect("implType", SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE+"");
                            }
                        } catch (DynamicBeanPropertyCreationException e) {
                            SocketInterceptor.error(e);
                        }
                    }
                }
            }

            //if enabled is off, set native
            if (!bEnabled) {
                SocketInterceptor.warn("On UNIX or Windows and NOT Enabled -> set impltype=NATIVE ");
                try {
                    s_configBean.setPropertyDirect("implType", SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE+"");
                } catch (DynamicBeanPropertyCreationException e) {
                    SocketInterceptor.error(e);
                }
            }
            //let's do sanity checks and defaulting here.  Both the impl type and the enabled...

            String final_impltype = (String)s_configBean.getProperty("implType");
            Boolean final_enabled = s_configBean.getBooleanValueProp("enabled");

            //if we can't load java only, then we must have a backup type...here WINSOCK or NATIVE
            if (!isOKToLoadJavaOnly() && !overridePC && !SocketInterceptor.getBatchMode()) {

                // Remember a configured JAVA_ONLY before it is downgraded below, so a later
                // initSocketInterceptor(true) call can restore it once JAVA_ONLY loading is
                // allowed.
                if (implTypeFromConfig.equals(SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY+"")) {
                    // may need to load JAVA ONLY later
                    s_origImplType = SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY;
                    SocketInterceptor.warn("Saving s_origImplType="+s_origImplType);

                }
                if (SocketInterceptor.isOkToRunWinsockMode()) {
                    implTypeFromConfig=(final_impltype==null?"":(final_impltype+""));

                    //if running javaonly change to winsock
                    if (implTypeFromConfig.equals(SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY+"")) {

                        try {
                            s_configBean.setPropertyDirect("implType", SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK+"");
                        } catch (DynamicBeanPropertyCreationException e) {
                            SocketInterceptor.error(e);
                        }
                    }
                } else {
                    //otherwise use native
                    try {
                        s_configBean.setPropertyDirect("implType", SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE+"");
                    } catch (DynamicBeanPropertyCreationException e) {
                        SocketInterceptor.error(e);
                    }
                }
            } else {
            	SocketInterceptor.warn("It is OK to load java, the current impltype="+final_impltype);
                // if we allow, then we must have intended to save it
            	if ( s_origImplType != null && s_origImplType.equals(SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY) ) {
                    //now reset implType to the saved original value
                    SocketInterceptor.warn("Setting implType to the original Impl Type="+s_origImplType);
                    try {
                        s_configBean.setPropertyDirect("implType", SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY+"");
                    } catch (DynamicBeanPropertyCreationException e) {
                        SocketInterceptor.error(e);
                    }            		
            	}
            }
            // if we did the set get the config and print
            final_impltype = (String)s_configBean.getProperty("implType");
            final_enabled = s_configBean.getBooleanValueProp("enabled");

            //if the factory is NOT installed and we're impltype is JAVA_ONLY then reset the impltype
            //because we won't be able to get into JAVA_ONLY mode
            if (!SocketInterceptor.isJavaFactoryInstalled() && final_impltype.equals(SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY.toString())) {
            	SocketInterceptor.warn("Must have LOAD_FACTORY_ON_STARTUP=true in order to set implType=JAVA_ONLY ");
                if (SocketInterceptor.isOkToRunWinsockMode()) {
                	try {
                		s_configBean.setPropertyDirect("implType", SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK+"");
                	} catch (DynamicBeanPropertyCreationException e) {
                		SocketInterceptor.error(e);
                	}
                } else {
                	try {
                		s_configBean.setPropertyDirect("implType", SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE+"");
                	} catch (DynamicBeanPropertyCreationException e) {
                		SocketInterceptor.error(e);
                	}            	
                }
            }

            SocketInterceptorPropertyBean.ImplTypeEnum finalIT = s_configBean.getImplType();
            //if its not finalized,  i.e. if its null, then set from config
            if (finalIT == null) {
                SocketInterceptor.warn("setting FINAL ImplType from config bean, it should be set already.");
                // valueOf throws if the stored implType is null or is not an ImplTypeEnum name,
                // and that exception propagates out of this method.
                finalIT = SocketInterceptorPropertyBean.ImplTypeEnum
                        .valueOf((String) s_configBean.getProperty("implType"));
            }
            if (finalIT != null) {
                final_impltype = finalIT.toString();
            } else {
                final_impltype = "NULL";
            }
            final_enabled = s_configBean.getBooleanValueProp("enabled");


            SocketInterceptor.warn("FINAL Enabled=" + final_enabled+" impltype="+final_impltype);


            SocketInterceptorPropertyBean.ImplTypeEnum implRunning = SocketInterceptor.getImplType();
            // When the interceptor already runs the chosen type, initialize() is skipped, so
            // calling this again with an unchanged config changes nothing.
            if ((implRunning!=null) && implRunning.toString().equals(final_impltype)) {
                SocketInterceptor.warn("Already running enabled=" + final_enabled+" impltype="+final_impltype);
            } else {

                // On failure the type is switched for the reinitialize below. WINSOCK falls back
                // to NATIVE. Any other type falls back to WINSOCK only where WINSOCK mode is
                // allowed, and otherwise keeps the same type.
                if (!SocketInterceptor.initialize()) {
                    forceReinit=true;
                    SocketInterceptor.warn("Could not initialize SocketInterceptor with implType=" + final_impltype);

                    // try a different impl type before reinitializing
                    if (final_impltype.equals(SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK + "")) {
                        try {
                            s_configBean.setProperty("implType", SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE+"");
                        } catch (DynamicBeanPropertyCreationException e) {
                            SocketInterceptor.error("Coudn't not put into SocketInterceptor NATIVE mode");
                        }
                    } else if (SocketInterceptor.isOkToRunWinsockMode()) {
                        try {
                            s_configBean.setProperty("implType", SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK+"");
                        } catch (DynamicBeanPropertyCreationException e) {
                            SocketInterceptor.error("Coudn't not put into default SocketInterceptor WINSOCK mode");
                        }
                    }

                }
            }
        } catch (Throwable e) {
            throw e;
        }
        // Reinitialization happens outside the try so that it runs only after the fallback
        // implType is stored. An exception thrown above skips it.
        if (forceReinit) {
            SocketInterceptor.warn("Reinitializing now");
            SocketInterceptor.reInitialize();
        }

    }

    // Flag to indicate that we've already been cleaned up.
    private static boolean s_cleanedUp = false;

    private synchronized static void cleanup() {
        // The flag is set even when no bean exists, which blocks any later lazy creation in
        // loadConfigReal.
        s_cleanedUp = true;
        if (s_configBean != null) {
            SocketInterceptor.info("SocketInterceptorPropertyMgr.cleanup called ");
            s_configBean.cleanup();
            s_configBean = null;
        }
    }

    /**
     * Get the config bean
     */
    public static SocketInterceptorPropertyBean getConfigBean() {
        // If this is still NULL then print a warning
        if ( s_configBean == null ) {
            String msg="SocketInterceptorPropertyMgr's configbean is not initialized yet";
            //throttle every 60 seconds
            int seconds=60;
            // The warning is logged at most once per 60 seconds. Callers still receive null and
            // must handle it.
            if(SocketInterceptor.throttleMsg(msg,seconds)) { 
                SocketInterceptor.warn(msg);
            }
        }
        return s_configBean;
    }

    /**
     * Initializes the socket interceptor.
     */
    @Deprecated
    public static void makeAndSetDefaultNonPersisted() {
            initSocketInterceptor();
    }

    /**
     * Create the config bean
     */
    private static SocketInterceptorPropertyBean makeBean(String persistFile,boolean useExistinCategoryInfo,Boolean enabled,String layerPattern) {

        SocketInterceptorPropertyBean bean = null;
        try {
            URL configFileUrl=null;
            String theFileName = null;
            boolean loadedFromFile=false;

            if (persistFile == null) {
                throw new IllegalArgumentException("persistFile can't be null");
            }

            configFileUrl = ResourceUtil.getResource(UKERNEL_CONFIG_DIR, persistFile);

            // The ukernel config directory is tried first and this package second. Whichever is
            // found first supplies the file name.
            if (configFileUrl != null && configFileUrl.getFile() != null) {
                theFileName = configFileUrl.getFile();
                loadedFromFile=true;
            } else {
                SocketInterceptor.warn("SocketInterceptorPropertyMgr.makeBean()  could not load file location ("
                        + UKERNEL_CONFIG_DIR + ") file=" + persistFile);
                theFileName = null;
            }


            if (theFileName == null) {
                //try loading for our package
                configFileUrl = ResourceUtil.getResource(SocketInterceptorPropertyMgr.class, persistFile);
                if (configFileUrl != null) {
                    theFileName = configFileUrl.getFile();
                    loadedFromFile=true;
                    if (SocketInterceptor.isVerbose()) SocketInterceptor.debug("SocketInterceptorPropertyMgr.makeBean() theFileName="+theFileName);
                } else {
                    SocketInterceptor.warn("SocketInterceptorPropertyMgr.makeBean()  could not load file package ("
                            + SocketInterceptorPropertyMgr.class.getPackage().getName() + ") file=" + persistFile);
                }
            }

            // The bean is persistent only when a file was found. Otherwise it holds in-memory
            // values only, built from the given enabled, layerPattern and implTypeDefault.
            boolean persistent = (theFileName != null);

            SocketInterceptor.info("SocketInterceptorPropertyMgr.makeBean()  persistent="+persistent+" file="+(theFileName==null?"no file":theFileName));

            BeanConfigCategoryInfo categoryInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CONFIGURATION_CATEGORY_ID,
                        CONFIGURATION_CATEGORY_ID_ALIAS, CONFIGURATION_CATEGORY_GROUP, persistent, true, theFileName, null,useExistinCategoryInfo);

            bean = new SocketInterceptorPropertyBean(categoryInfo,theFileName,loadedFromFile,enabled,layerPattern,implTypeDefault);

            return bean;
        } catch (ConfigCategoryCreateException e) {
            // Checked creation failures are rethrown unchecked so that initialization callers see
            // one exception type.
            throw new InitializationException(e);
        } catch (IOException e) {
            throw new InitializationException(e);
        }

    }

    public static SocketInterceptorPropertyBean.ImplTypeEnum getImplTypeDefault() {
        return implTypeDefault;
    }

    public static SocketInterceptorPropertyBean.ImplTypeEnum getOriginalImplType() {
        return s_origImplType;
    }
    
    public static void setImplTypeDefault(SocketInterceptorPropertyBean.ImplTypeEnum it) {
        implTypeDefault = it;
    }

    public static void setOKToLoadJavaOnly(boolean b) {
        s_bOKToLoadJavaOnly=b;
    }
    public static boolean isOKToLoadJavaOnly() {
        return s_bOKToLoadJavaOnly;
    }

}
