package com.ebay.raptor.kernel.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class holds global key/value constants, so that they are not scattered around the project.
 */
public final class RaptorConstants {
	/**
	 * Throws even if the constructor is reached through reflection, so no instance can exist.
	 */
	private RaptorConstants() {  throw new AssertionError(); }
	
	public static final String IS_SERVICE_REQUEST = "isServiceRequest";
	/**
	 * Directory where Raptor static configuration files go. 
	 */
	public static final String RAPTOR_CONFIG_DIR = "raptorconfig";
	/**
	 * Directory where application static configuration files go. 
	 */
	public static final String APP_CONFIG_DIR = "appconfig";
	/**
	 * Name of the file with the config variable map.
	 */
	public static final String CONFIG_VAR_MAP_PROPS = "ConfigVariableMap.properties";
	/**
	 * Marker file name for skipping the copy of config files.
	 */
	public static final String DO_NOT_COPY_CONFIG_FILE = "DoNotOverride";
	
	/**
	 * this is the property that governs how objects are managed by the webapp's pool
	 */
	public static final String POOL_TYPE_PROP = "pooltype";
	/** 
	 * Development environment attribute
	 */
	public static final String DEV_ENV = "dev";
	/** 
	 * Context path attribute - used by the servlet container to identify the context path that is used to select this web application 
	 */
	public static final String WEB_CONTEXT_PATH = "Web-ContextPath";
	/**
	 * Fixed host and port. Only meaningful where the app listens on 8080 locally.
	 */
	public static final String LOCALHOST_URL = "http://localhost:8080/";
	/**
	 * These are the valid empty webcontexts which are ignored
	 */
	public static final Set<String> ignoredWebContexts = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("/", "/admin", "/ressvr")));
	/**
	 * These are the valid empty webcontexts which are ignored
	 */
	public static final Set<String> IGNORED_WEB_CONTEXTS = Collections.unmodifiableSet(RaptorConstants.ignoredWebContexts);
	/** 
	 * Traffic Mirror attribute - HTTP header indicating whether the request is a traffic mirror 
	 */
	public static final String MIRROR_ON= "IsRaptorTrafficMirror";
	/**
	 * Name of resource properties file
	 */
	public static final String RESOURCE_FILE_NAME = "resource.properties";
	/**
	 *  Name of class for Raptor framework initializable modules; none at Raptor level.
	 */
	public static final String PARAM_SYSTEM_INIT_MODULE = null; 
	/**
	 * Name of class for kernel framework initializable modules.
	 */
	public static final String PARAM_APP_INIT_MODULE = "com.ebay.raptor.kernel.init.Module";
	/** Name of Raptor system config class */
	public static final String PARAM_SYSTEM_CONFIG = "com.ebay.raptor.kernel.init.RaptorSystemConfig";
	// The following parameters are null
	public static final String PARAM_PRESENTATION_CONFIG = null;
	/**
	 * These null names make callers skip the matching config class. Any code reading them must
	 * handle null.
	 */
	public static final String PARAM_RESREPO_CONFIG = null;
	public static final String PARAM_ENV_CONFIG = null;
	public static final String PARAM_RESOURCE_CONFIG = null;
	
	// Default prefix
	public static final String DEFAULT_PREFIX = "_";
	
	/** Error-related params from <code>javax.servlet.error.*</code> */
	public static final String SERVLET_ERROR_MESSAGE = "javax.servlet.error.message";
	/**
	 * The first three keys are the standard servlet error request attributes. The exception key
	 * has a "raptor." prefix, so it is not the container's own exception attribute.
	 */
	public static final String SERVLET_STATUS_CODE = "javax.servlet.error.status_code";
	public static final String SERVLET_REQUEST_URI = "javax.servlet.error.request_uri";
	public static final String SERVLET_ERROR_EXCEPTION = "raptor.javax.servlet.error.exception";
	/** Name of the default error servlet **/
	public static final String DEFAULT_ERROR_SERVLET = "ErrorServlet";
	
	/** 
	 * Command data field used to store error information.
	 */
	public static final String RAPTOR_ERROR_DATA = "RaptorErrorData";
	
	/**
	 *  Name of error handler for generic exception handler
	 */
	public static final String DEFAULT_ERROR_HANDLER = "errorpath";

	/** 
	 * Raptor originating url 
	 */
	public static final String RAPTOR_ORIG_URL = "com.ebay.raptor.original.url";
	// Raptor client identifier used for PDS Smart Client calls
	public static final String SYSINFO_PDS_CLIENT = "PDSSmartClient";
	
	// named var used in user's session object to hold the Secure Token used to call other services
	public static final String SECURE_SERVICE_TOKEN = "serviceIAFToken";
	
	// minification override flag; example: _minification=false  
	public static final String DEBUG_MINIFICATION_FLAG = "_minification"; 
	
	// URL prefix parameter
	public static final String WEBRES_URL_PREFIX = "_urlPrefix";
	
	// system slot flag parameter
	public static final String WEBRES_SYSTEM_SLOT_ENABLED = "_systemSlotEnabled";
	
	// extended error page parameter
	public static final String EXTENDED_ERROR_PARAM = "_exterr";
	
	// tracking system information
	public static final String SYSINFO_MOBILE_URL = "mobiurl";
	/**
	 * Both the key and its value are set at the time of use. Changing a key breaks every reader
	 * that still uses the old name.
	 */
	public static final String SYSINFO_NEXT_STAGE_ID = "com.ebay.raptor.kernel.cmd.NextStageId";
	public static final String SYSINFO_TERMINATED_CMD_HANDLER_POSITION = "cmd_handler_skip_position";
	public static final String SYSINFO_SKIPPED_CMD_HANDLER_SET = "cmd_handler_set";
	public static final String SYSINFO_SECURITY_REDIRECT_URL = "Security_redirect_url";
	
	// context keys
	public static final String EXPERIMENTATION_CONTEXT_KEY = "ExperimentationContext";
	/**
	 * Keys under which per-request context objects are stored and looked up. Writers and readers
	 * must use the same constant.
	 */
	public static final String USERPREFS_CONTEXT_KEY = "UserPrefsContext";
	/** The locale that the user prefers **/
	public static final String USERPREFS_LOCALE_KEY = "UserPrefsLocale";
	public static final String USER_PREFERENCES_KEY = "UserPreferences";
	public static final String SYSINFO_OUTBOUND_CONTEXT = "outbound.context";
	
	/**
	 * The marketplace header name is built from this prefix, so changing the prefix changes that
	 * header too.
	 */
	public static final String RAPTOR_HEADER_PREFIX = "X-EBAY-C-";
	public static final String SYS_CONTEXT_HEADER_MARKETPLACE_ID = RAPTOR_HEADER_PREFIX + "MARKETPLACE-ID"; 
	
	/** Chunk id of the last chunk */
	public static final int LAST_CHUNK_ID = -1;
	
	/** Param to request a dynamic page to be generated with the specified permutation
	 *  (example:  URL=/xyz.jsp?Permutation=US)*/
	public static final String SYSINFO_PERMUTATION = "Permutation";
	
	/*** Bpool - Active **/
	public static final String BPOOL_ACTIVE = "BPool_Active";
	
	// Decides if content should be converted to datauri while processing css content
	public static final String CSS_DATAURI = "_cssdatauri";
	
	// The application metadata that comes in as query parameters.
	public static final String SYSINFO_METADATA = "app_metadata";
	/** Differentiate the different type of events URL transaction type */
	public static final String CAL_TYPE_URL_CLEANUP = "URL_cleanup";
	public static final String CAL_TYPE_URL_USER = "URL_usr";
	
    /**
     * Attribute key for the application token, kept apart from the user token under
     * SECURE_SERVICE_TOKEN.
     */
    public static final String APPINFO_IAF_TOKEN = "appinfo_iaf_token";
	
	/** Constants to keep assembler and deployer script version **/
	public static final String APP_ASSEMBLER_VERSION = "assembler-version";
	/**
	 * Property keys for the assembler, deployer and parent versions, which appear to be read from
	 * RAPTOR_PACKAGER_INFO_FILE.
	 */
	public static final String DEPLOYER_SCRIPT_VERSION = "deployer-version";
	public static final String RAPTOR_PARENT_VERSION = "raptor-version";
	public static final String RAPTOR_PACKAGER_INFO_FILE = "raptor-components-version.properties";
	
	/** 
	 * Context attribute flag for resource processing
	 */
	public static final String RES_PROCESSOR_PARAM = "_res_processor_param";
	
	/**
	 * The SYSINFO_ and plain request-id and end-user-context constants have identical values, so
	 * either name reaches the same entry.
	 */
	public static final String SYSINFO_X_EBAY_C_REQUEST_ID = "X-EBAY-C-REQUEST-ID";
	public static final String SYSINFO_X_EBAY_C_REQUEST_ID_MULTIVALUE = "X_EBAY_C_REQUEST_ID_MULTIVALUE";
	public static final String X_EBAY_C_REQUEST_ID="X-EBAY-C-REQUEST-ID";
	public static final String X_EBAY_C_ENDUSERCTX="X-EBAY-C-ENDUSERCTX";
	public static final String SYSINFO_X_EBAY_C_ENDUSERCTX="X-EBAY-C-ENDUSERCTX";
	public static final String X_EBAY_C_CULTURAL_PREF="X-EBAY-C-CULTURAL-PREF";
	/**
	 * The END_USER_* and USER_CULTURAL_PREF_* values are short field names, apparently inside the
	 * end-user context and cultural-preference header values. They are not header names
	 * themselves.
	 */
	public static final String USER_AGENT="userAgent";
	public static final String END_USER_ID="id";
	public static final String END_USER_ID_PROVIDER = "idp";
	public static final String END_USER_STARTING_POINT_URI = "uri";
	public static final String END_USER_REFERER = "referer";
	public static final String END_USER_AGENT="userAgent";
	public static final String END_USER_IP="ip";
	public static final String END_USER_PROXIED="isProxied";
	public static final String END_USER_XFF="xff";
	public static final String END_USER_DEVICE_ID="deviceId";
	public static final String END_USER_AGENT_ACCEPT = "userAgentAccept";
	public static final String END_USER_AGENT_ACCEPT_ENCODING = "userAgentAcceptEncoding";
	public static final String END_USER_AGENT_ACCEPT_CHARSET = "userAgentAcceptCharset";
	public static final String END_USER_PHYSICAL_LOCATION="physicalLocation";
	public static final String END_USER_PHYSICAL_LOCATION_STATE="state";
	public static final String END_USER_PHYSICAL_LOCATION_COUNTRY="country";
	public static final String END_USER_PHYSICAL_LOCATION_ZIP="zip";
	public static final String END_USER_PHYSICAL_LOCATION_LATITUDE="latitude";
	public static final String END_USER_PHYSICAL_LOCATION_LONGITUDE="longitude";
	public static final String USER_CULTURAL_PREF_TIMEZONE="timezone";
	public static final String USER_CULTURAL_PREF_UNITS="units";
	public static final String USER_CULTURAL_PREF_CURRENCY="currency";
	public static final String ACCEPT_LANGUAGE = "Accept-Language";
	public static final String END_USER_CONTEXTUAL_LOCATION = "contextualLocation";
	public static final String X_EBAY_C_IDENTITY = "X-EBAY-C-IDENTITY";
	/**
	 * Lower-case charset name. Java charset lookup ignores case, so "UTF-8" comparisons still
	 * match there.
	 */
	public static final String UTF_8 = "utf-8";
	
	/** Attributes set in context for security**/
	public static final String APPINFO_OAUTH_TOKEN = "oauth_token";
	/**
	 * The SECURITY_* keys use dotted names. The plain ones, such as clientId, are end-user context
	 * fields.
	 */
	public static final String END_USER_CLIENT_ID="clientId";
	public static final String SECURITY_SUBJECT_ID = "Security.Subject.Id";
	public static final String SECURITY_CLIENT_ID = "Security.ClientId";
    public static final String SECURITY_DEVICE_ID = "Security.DeviceId";
    public static final String SECURITY_SUBJECT_DOMAIN = "Security.Subject.Domain";
    public static final String USER_OAUTH_CACHE = "userOAuthCache";
    public static final String ORIG_USER_ID = "origUserId";
    
    /** Error handling keys */
    public static final String APP_HANDLED_ERROR = "appHandledError";
	/**
	 * The keys in this group and the config group below follow the pattern "ClassName.property".
	 */
	public static final String RAPTOR_ERR_RES_HANLDER_SHOWPROD = "RaptorErrorResponseHandler.showProductionErrorBehavior";
	public static final String WRITE_ERR_LOG = "writeErrorLog";
	public static final String RAPTOR_RES_HDL_TIME_FROM_CONTEXT_SETUP = "RaptorResponseHandler.logTimeFromContextSetup";
	
	/** Config **/
	public static final String RAPTOR_TRADE_SERV_UTIL_APPID_KEY = "RaptorTradingServiceUtil.appIdKey";
	/**
	 * These key names hold no credentials; the values are looked up in config under these names.
	 */
	public static final String RAPTOR_TRADE_SERV_UTIL_CERTID_KEY = "RaptorTradingServiceUtil.certIdKey";
	public static final String RAPTOR_TRADE_SERV_UTIL_DEVID_KEY = "RaptorTradingServiceUtil.devIdKey";
	public static final String RAPTOR_INIT_SERVER_NAME_FOR_SITE_CFG = "RaptorInitializer.serverNameForSiteConfig";
	public static final String SYSOUT_ENABLED = "Sysout.enabled";
	public static final String URLSERVICEUTIL_RETURN_URL_AS_IS = "UrlServiceUtil.returnURLAsIs";
	public static final String FAVICON_INIT_URL = "FaviconConfig.initURL";
	public static final String CROSS_DOMAIN_RESOURC_CONFIG_INIT_URL = "CrossDomainResourceConfig.initURL";
	public static final String SIFR_IS_ENABLED = "SIFR.isEnabled";
	
	/**
	 * CAL transaction type for URLs.
	 */
	public static final String CAL_URL_TRANSACTION_TYPE= "URL";
	
	/**
	 * Name of the "bad" command.
	 */
	public static final String BAD_COMMAND = "BadCommand";
	
}
