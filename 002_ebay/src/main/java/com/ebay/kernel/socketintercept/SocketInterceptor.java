package com.ebay.kernel.socketintercept;

import com.ebay.jni.socketinterceptor.NativeJNISocketInterceptor;
import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.Computable;
import com.ebay.kernel.util.Memoizer;
import com.ebay.kernel.util.PlatformUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class to interact with the EBaySocketImpl. Used to track some stats on sockets we are using.
 */

public class SocketInterceptor {
	



	
	
	/**
	 * As an output level, this means every indent is printed.
	 */
	public static final int SHOW_DEBUG_OUTPUT = -1;
	public static final String SI_VERSION = "0315101" ;

	// static so it can be used everywhere
	public static String NEWLINE = System.getProperty("line.separator", "\n");
	public static int JVMBITMODE = 32 ;

	static {
		String sVal = "" ;
		try {
			sVal = System.getProperty("com.ibm.vm.bitmode" , "32") ;
			JVMBITMODE = Integer.parseInt(sVal) ;
		} catch ( Exception e ) {
			SocketInterceptor.debug(e, "Can't determine com.ibm.vm.bitmode from system property (value is:" + sVal + ")") ;
		}
	}
	
	private final static Object s_InitializeLock = new Object();
	private static int s_initAttempt = 0;

	/**
	 * initial static values will be got from the dynamic config facility, if dynamic config is not available we
	 * will use what is in these variables
	 */

	private static volatile boolean s_siEnabled = false;
	private static volatile boolean s_siTrace = false;
	private static String s_loadFailedMessage = null;

	private static ComponentStatus s_componentStatus = null;

	private static final ThreadLocal<SocketThreadContext> s_activeContext = new ThreadLocal<SocketThreadContext>();

	// the percent of calls we can allow before we start blocking when we hit the AllowableBlockTime
	public static int s_allowedBlockTimeFailurePercent = 100;

	// allow output so multi-line strings don't have to go off the screen
	public static boolean s_bFormatWithNewLine = false;

	private final static AtomicInteger s_nextAssociationKey = new AtomicInteger(1);
	/**
	 * Gives each distinct association string a stable int, counting up from 1: "a" gets 1, "b"
	 * gets 2, and "a" again gets 1. Because of this, beginSocketTracking and
	 * closeAssociatedSockets pass the same number to the native side for the same key.
	 */
	private final static Memoizer<String, Integer> s_keyAssociations = new Memoizer<String, Integer>(
			127, new Computable<String, Integer>()
			{
				public Integer getValue(String arg)
				{
					return Integer.valueOf(s_nextAssociationKey.getAndIncrement());
				}
			});

	private static volatile Logger s_logger = null;

	public static Logger getLogger() {
		if (s_logger == null) {
			s_logger = Logger.getInstance(SocketInterceptor.class);
		}
		return s_logger;
	}

	public static String getLoadFailedMessage() {
		return s_loadFailedMessage;
	}
	
	private synchronized static boolean coreInitWinsock () {
		
		boolean ret = false;
		// Cleared first so that a reason from an earlier attempt does not survive a successful
		// load.
		s_loadFailedMessage = null;
		if (!isOkToRunWinsockMode()) {
			s_loadFailedMessage = "WINSOCK mode is currently only supported on  Windows 32 bit platform (not 64bit or unix) - not loaded";
			getLogger().log(LogLevel.WARN, s_loadFailedMessage);
			setActiveWinsock(false) ;
		} else {
			NativeJNISocketInterceptor.initializeJNI();
			setActiveWinsock(true);
			ret = true;
		}
		return ret;
	}
	
	public static void coreInit () {
		coreInit (false);
	}

	/**
	 * Starts the core provider for the current impl type.
	 * 
	 * @param inInitProcess true when called from initialize()
	 * @return true if the core provider was started
	 */
	private static boolean coreInit ( boolean inInitProcess ) {
		
		boolean ret = false;
		synchronized (SocketInterceptor.s_InitializeLock) {
		
			if ( isJavaImpl() ) {
				info("SocketInterceptor:coreInit() initialize JavaOnly ");
				if ( isVerbose() ) {
					Exception e = new Exception("SocketInterceptor.coreInit");
					String stack = getStackTrace(e) ;
					debug(stack);
				}	
				EBaySocketImplFactory.initialize();
				EBaySocketImplFactory.setInService(true);

				boolean actv = EBaySocketImplFactory.isActive();
				boolean enb = EBaySocketImplFactory.isEnabled() ;
				if ( isVerbose() )
				   debug("SI: actv=" + actv + ",enabled=" + enb);
				ret = true;
			   
			} else if ( isWinSockImpl() ) {
				
				ret = coreInitWinsock();
			   
			} else if ( isNative() ) {

				// 	we run our standalone core so "assume" it is there and that it works
				//	- there is no code in java to disable or enable it
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Tells you if we will use the JAVA_ONLY impl (EBaySocketImplFactory)
	 * 
	 * @return true if java
	 */
	public static boolean isJavaImpl() {
		// False when no impl type has been assigned yet, as with isWinSockImpl and isNative.
		return ( getImplType() == SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY )  ;
	}

	/**
	 * Tells you if we will use the WINSOCK based impl (winsock32 based shutdown of connections)
	 * 
	 * @return true if winsock
	 */
	public static boolean isWinSockImpl() {
		return ( getImplType() == SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK ) ;
	}

	/**
	 * Tells you if we will use the NATIVE impl
	 * 
	 * @return true if native
	 */
	public static boolean isNative() {
		return ( getImplType() == SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE ) ;
	}

	/**
	 * Initialize the Socket Interceptor core provider.  This may be called more than once.
	 *
	 */
	static boolean initialize () {

		// Takes EBaySocketImplFactory.lockFactory before s_InitializeLock. Keep this order
		// anywhere both are held. coreInit re-enters s_InitializeLock, which is reentrant for the
		// same thread.
		synchronized ( EBaySocketImplFactory.lockFactory ) {
			
			assignImplType();
			
			// For JAVA_ONLY the factory is taken out of service first. coreInit puts it back only
			// when the bean is enabled, so a disabled config leaves it out of service.
			if (s_siImplType == SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY) {
			  EBaySocketImplFactory.setInService(false);
			} 
			
			info("SI.initializing:"+s_siImplType.toString());
		
			boolean ret = false;
	
			// Counts every call, whether enabled or not. A value above 1 means an enable happened
			// after startup, which triggers the warning that sockets created earlier are
			// untracked.
			s_initAttempt++;
	
			// Register for status information
			if (s_componentStatus == null) {
				s_componentStatus = new ComponentStatus() {
	
					// The same map is reused on every call. loadFailedReason is removed when no
					// reason is set, so a stale one is not shown.
					private Map m_props = new HashMap();
	
					public String getName() {
						return "SocketInterceptor";
					}
	
					public String getStatus() {
						if (isActive()) { return "loaded"; }
						else { return "not loaded"; }
					}
	
					public List getProperties() {
						List propList = new ArrayList();
						SocketInterceptorPropertyBean bean = SocketInterceptorPropertyMgr.getConfigBean();
						m_props.put("Active", (isActive() ? "true" : "false"));
						m_props.put("EBay factory", (isJavaFactoryInstalled() ? "true" : "false"));
						m_props.put("Enabled",(isEnabled() ? "true" : "false"));
						m_props.put("Live implType", s_siImplType.toString());
						m_props.put("SI bean's implType", bean.getImplType().toString());
						m_props.put("DynConfig bean's implType", bean.getProperty("implType").toString());
						m_props.put("version (MMDDYY#)", SocketInterceptor.SI_VERSION);
						m_props.put("Able to load java?", SocketInterceptorPropertyMgr.isOKToLoadJavaOnly() ) ;
						m_props.put("Is batch mode?", getBatchMode() ) ;
						m_props.put("OverridePC?", bean.isOverridePC());						
						m_props.put("ConfigFile",bean.getLoadFromFile());
						m_props.put("Last reinit Action",bean.getLastActionTime());
						if (s_loadFailedMessage != null) {
							m_props.put("loadFailedReason", s_loadFailedMessage);
						} else {
							m_props.remove("loadFailedReason");
						}
						propList.add(m_props);
						return propList;
					}
	
					public String getAlias() {
						return "socketinterceptor";
					}
				};
				 Registration.registerComponent(s_componentStatus);
			}
	
			synchronized (SocketInterceptor.s_InitializeLock) {
				
				SocketInterceptorPropertyBean bean = SocketInterceptorPropertyMgr.getConfigBean();
				if ( bean != null &&  bean.isEnabled() ) {
					try {
						ret = coreInit(true);
						if (s_initAttempt > 1) {
							s_loadFailedMessage = "WARNING: Enabling after initial " + 
							"startup will only track sockets created after we were enabled.  Existing sockets will not be tracked.";
						}
					} catch (Throwable ex) {
						s_loadFailedMessage = "SocketInterceptor failed to load: " + ex.getMessage();
						getLogger().log(LogLevel.WARN, s_loadFailedMessage);
					} 
				} else {
					setEnabled(false) ;
					if ( bean == null ) {
						s_loadFailedMessage = "Not loaded because the config bean was not loaded";
					} else {
						String fromFile = bean.getLoadFromFile() ;
						if ( fromFile == null ) {
							s_loadFailedMessage = "Not loaded because disabled in runtime config bean (no persist location)";
						} else {
							String msg = "config file not found" ;
							if ( bean.isLoadedFromFile() ) {
								msg = "disabled in config" ;
							} 
							s_loadFailedMessage = "Not loaded because " + msg + ": " + fromFile;
						}
					}

					warn (s_loadFailedMessage + " default implType=" + s_siImplType ) ;
				}
			}
			info("SI.initialized:"+s_siImplType.toString() +" state="+isActive());
			return ret;
		}
	}
	
	private static SocketInterceptorPropertyBean.ImplTypeEnum s_siImplType = null;
	private static SocketInterceptorPropertyBean.ImplTypeEnum s_previousImplType = null;
	
	private static void assignImplType () {
		
		s_previousImplType = s_siImplType;
		SocketInterceptorPropertyBean bean = SocketInterceptorPropertyMgr.getConfigBean();
		if ( bean == null ) {
			String msg = "SocketInterceptor.assignImplType bean==null" ;
			int seconds = 60 ;
			if ( throttleMsg( msg, seconds ) ) {
				warn( msg ) ;
			}
			// With no bean, an already assigned type is kept. If none has been assigned yet,
			// JAVA_ONLY is chosen.
			if ( s_siImplType == null ) {
				if ( s_previousImplType != null ) {
					s_siImplType = s_previousImplType ;
					warn("SocketInterceptor.assignImplType setting implType=" + s_siImplType.toString() ) ;
				} else {
					int version = 2 ;
					if ( version == 2 ) {
						s_siImplType = SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY ;
					} else {
						error("SocketInterceptor.assignImplType implType==null") ;
						if ( SocketInterceptorPropertyMgr.getImplTypeDefault() != null ) {
							s_siImplType = SocketInterceptorPropertyMgr.getImplTypeDefault() ;
						} else {
							if ( isOkToRunWinsockMode() )
								s_siImplType = SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK ;
							else
								s_siImplType = SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE ;
						}
					}
				}
			}
			return ;
		}

		
		SocketInterceptorPropertyBean.ImplTypeEnum tmpIT = bean.getImplType() ;
		// The type is unchanged, so no warning is logged.
		if ( tmpIT != null && tmpIT  == s_siImplType ) {
			return ;
		} 		
		
		// Outside 32-bit Windows, a WINSOCK or null request from the bean keeps the current type,
		// and NATIVE is used if there is none. On 32-bit Windows the bean's type is taken as is,
		// and null becomes WINSOCK.
		if ( !isOkToRunWinsockMode() ) {
			if ( tmpIT != null && ! tmpIT.equals(SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK)) {
				s_siImplType = tmpIT ;
			}
			if ( s_siImplType == null ) {
				s_siImplType = SocketInterceptorPropertyBean.ImplTypeEnum.NATIVE ;
			}
		} else {
			s_siImplType = tmpIT ;
			if ( s_siImplType == null ) {
				s_siImplType = SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK ;
			}
		}
		warn("SocketInterceptor.assignImplType final implType=" + s_siImplType.toString()) ;
	}
	
	private static ConcurrentMap<String , Long > s_throttleMsg = new ConcurrentHashMap<String, Long>(127) ;
	
	public static boolean throttleMsg ( String msg, int seconds ) {
		
		boolean okToPrint = false ;
		Long lastTime = s_throttleMsg.get(msg) ;
		Long currentTime = System.currentTimeMillis() ;
		// Compares whole seconds. With the last print at 100.9 s and seconds=60, a call at 161.2 s
		// prints (160 < 161), but a call at 160.5 s does not (160 < 160 is false). The stored time
		// moves only when the message prints.
		if ( (lastTime != null ) && ( ( lastTime/1000L + seconds) <   currentTime/1000L )) {
			okToPrint = true ;
			info("Next msg is throttled by " + seconds + " seconds") ;
			s_throttleMsg.put(msg,  currentTime) ;
		}
		// The first call for a given message always prints.
		if ( lastTime == null ) {
			s_throttleMsg.putIfAbsent(msg,  currentTime) ;
			okToPrint = true ;
		}
		return okToPrint ;
	}



	/**
	 * if enabled for interception
	 * 
	 * @return true if core module "is" enabled.
	 */
	public static boolean isEnabled() {
		return s_siEnabled;
	}

	/**
	 * Does not reload or reinit the socket interceptor, simply sets /whether/ it is enabled.
	 * Disabling while active stops the socket interceptor.
	 */
	public static void setEnabled(final boolean p_enable) {
		
		try {
			// The interceptor is stopped before the flag is cleared. Enabling does not start
			// anything. Only initialize does that.
			if ( p_enable == false && isActive() ) {
				stopSocketInterceptor();
			} 
			s_siEnabled = p_enable ;

		} catch ( Exception e ) {
			error(e);
		}
	}


	public static void stopSocketInterceptor() {
		
		// NATIVE has nothing to stop from Java.
		if ( s_siImplType == SocketInterceptorPropertyBean.ImplTypeEnum.WINSOCK ) {
			setActiveWinsock(false);
		} else if ( s_siImplType == SocketInterceptorPropertyBean.ImplTypeEnum.JAVA_ONLY ) {
			EBaySocketImplFactory.setInService(false);
		}
	}
	
	/**
	 * A version of {@link SocketInterceptor#isActive()} for the JAVA_ONLY impl
	 * 
	 * @return true if the JAVA_ONLY impl is in use
	 */
	public static boolean isJavaOnlyActive () {
		// True whenever the impl type is JAVA_ONLY, whatever the factory's service state.
		// isJavaFactoryInstalled reports the factory itself.
		return isJavaImpl();
	}

	/**
	 * @return true if the EBaySocketImplFactory is active
	 */
	public static boolean isJavaFactoryInstalled() {
		return EBaySocketImplFactory.isActive();
	}


	public static boolean isWinsockActive () {
		
		boolean active = false ;
		try {
			// The native call is made only on 32-bit Windows. Any Throwable, including a linkage
			// error, yields false.
			if ( isOkToRunWinsockMode() ) {
				active = NativeJNISocketInterceptor.nativeIsActive();
			}
		} catch ( Throwable e ) {
			if ( isVerbose() ) {
				debug("EXCEPTION from NativeJNISocketInterceptor.nativeIsActive()");
				debug( e.getClass().getName() + ":" + e.getMessage() ) ;
			}
		}
		return active;
	}
	
	/**
	 * @return true if the current impl (JAVA_ONLY or WINSOCK) is active
	 */
	public static boolean isActive() {
		boolean active = false ;
		// NATIVE and a null impl type always report inactive, so the tracking and close-reason
		// methods do nothing for them.
		if ( isJavaImpl() ) {
			active = isJavaOnlyActive() ;
		} else if ( isWinSockImpl() ) {
			active = isWinsockActive() ;			
		}
		return active;
	}

	public static void setActive(boolean active) {
		throw new RuntimeException("Can't set ACTIVE! Only determined by initialize() for WINSOCK or JAVA") ;
	}
	
	private static void setActiveWinsock(boolean active) {
		 NativeJNISocketInterceptor.nativeSetActive(active);
	}
	

	public static boolean isTrace() {
		boolean ret = s_siTrace ;
		// While WINSOCK is active, the native trace flag is authoritative and is cached in
		// s_siTrace.
		if ( isActive() && isWinSockImpl() ) {
			ret = NativeJNISocketInterceptor.nativeIsTrace() ;
			s_siTrace = ret ;
		}
		return ret ;
	}

	public static void setTrace(boolean p) {
		s_siTrace = p;
		if ( isActive() && isWinSockImpl() ) {
			NativeJNISocketInterceptor.nativeSetTrace(s_siTrace);
		}
	}

	/**
	 * Block times are only honoured in test mode.
	 * 
	 * @return true if block times should be passed on
	 */
	private static boolean shouldAllowBlockTime() {
		return isTestmode() ;
	}
	
	/**
	 * Start tracking sockets for the given context
	 * 
	 * @param context
	 */
	public static void beginSocketTracking(SocketThreadContext context) {

		// The context must not be null, since it is dereferenced here. Pinning the impl type on
		// the context makes getImplType follow it on this thread even if the system type changes
		// later.
		context.setCurrentImplType(getImplType()) ;
		if ( getOutputlevel() >= 3 ) {
			info("beginSocketTracking=" + context +"");
		}
		if (isActive() && isEnabled()) {
			if ( isVerbose(LogLevel.FINER) ) {
				finer("beginSocketTracking "+getImplType().toString()+" Active && Enabled");
			}
			// 0 is never handed out by s_keyAssociations, because its counter starts at 1.
			int assocKey = 0;
			int connectBlockTime = 0;
			int readBlockTime = 0;
			int writeBlockTime = 0;
			if (context != null) {
				assocKey = getAssociationKey(context.m_associationKey);
				connectBlockTime = context.m_connectBlockTime;
				readBlockTime = context.m_readBlockTime;
				writeBlockTime = context.m_writeBlockTime;
			}
			
			boolean bIsShouldAllowTimeout = shouldAllowBlockTime() ;
			
			if ( isVerbose(LogLevel.FINER) )
				finer ( "beginSocketTracking m_connectTimeout=" +context.m_connectTimeout
						+"m_readTimeout="+context.m_readTimeout 
						);
			
			// Outside test mode only the timeouts reach the native side. The block times are
			// zeroed.
			if ( !bIsShouldAllowTimeout ) {
				connectBlockTime = 0 ;
				readBlockTime = 0 ;
				writeBlockTime = 0 ;
			}
			if ( isJavaImpl() ) {
				EBaySocketImplFactory.beginSocketTracking(context);
			} else if ( isWinSockImpl() ) {
				NativeJNISocketInterceptor.nativeBeginSocketTracking(
						context.m_connectTimeout, context.m_readTimeout, context.m_writeTimeout,
						connectBlockTime, readBlockTime, writeBlockTime, assocKey);
			}
			// Checks activity again so that a context is recorded only if tracking actually
			// started.
			if (isActive()) {
				setActiveContext(context);
			}
		} else {
			int seconds = 60 ;
			String msg = getImplType().toString()+ " is NOT Active && Enabled" ;
			if ( throttleMsg (msg, seconds) ) {
				warn ( msg );
			}
		}
	}

	/**
	 * Stop tracking sockets and clear the active context of this thread
	 */
	public static void endSocketTracking() {
		if ( isVerbose(LogLevel.FINER) ) {
			finer("endSocketTracking setting "+s_activeContext.get() + "" +" to null");
		}
		// The thread's context is removed only while active. A context set before deactivation
		// stays on the thread and keeps steering getImplType.
		if (isActive()) {
			// if we're not active then we haven't recorded the start

			if ( isWinSockImpl() ) {
				NativeJNISocketInterceptor.nativeEndSocketTracking();
			}
			s_activeContext.remove();
			
			SocketThreadContext stc =  getActiveThreadContext();
			if ( isVerbose(LogLevel.FINER) ) {
				if ( stc != null ) {
					finer  ("endSocketTracking after remove context is not NULL = " + stc + " should be" + " null");
				} else {
					finer  ("endSocketTracking after remove context OK is null" );
				}
			}
		}
	}

	public static SocketThreadContext getActiveThreadContext() {
		return s_activeContext.get();
	}

	public static CloseReasonEnum getCloseReason() {
		CloseReasonEnum cre = CloseReasonEnum.NONE;
		
		if (isActive()) {
			if ( isJavaImpl() ) {
				SocketThreadContext context = s_activeContext.get();
				if (context != null) {
					if ( context.getCloseReason() != null ) {
						cre = context.getCloseReason() ;
						if ( isVerbose() ) {
							debug("CloseReason="+cre) ;
						}
					}
				}
			}  else if ( isWinSockImpl() ) {
				// Native codes without a matching constant map to UNKNOWN.
				cre = CloseReasonEnum.getElseReturn( NativeJNISocketInterceptor.nativeGetCloseReason() , CloseReasonEnum.UNKNOWN ) ;
			}
		}
		return cre;
	}

	public static int getRawCloseReason() {
		int reason = 0 ;
		if (isActive()) {
			if ( isJavaImpl() ) {
				SocketThreadContext context = s_activeContext.get() ;
				if ( context != null ) {
					reason = context.getRawCloseReason() ;
				}
			} else if ( isWinSockImpl() ) {
				reason = NativeJNISocketInterceptor.nativeGetCloseReason();
			}
		}
		return reason;
	}

	public static CloseOperationEnum getCloseOperation() {
		CloseOperationEnum coe = CloseOperationEnum.NONE;
		if (isActive()) {
			if ( isJavaImpl() ) {
				SocketThreadContext context = s_activeContext.get();
				if (context != null) {
					if (context.getCloseOperation() != null) {
						coe = context.getCloseOperation();
					}
				}
			} else if ( isWinSockImpl() ) {
				coe =  CloseOperationEnum.get( NativeJNISocketInterceptor.nativeGetCloseOperation() );
			}
		}
		return coe;
	}

	public static void closeAssociatedSockets(final String key) {
		closeAssociatedSockets(key, false);
	}

	public static void closeAssociatedSockets(final String key, boolean onlyClosePending) {
		if ( isVerbose() ) 
			debug("in SI.closeAssociatedSockets(key,onlyclosePending):");
		if (isEnabled() && isActive() ) {
			
			// The JAVA factory is checked before the impl type, so an installed factory takes
			// priority over WINSOCK here.
			if (isJavaFactoryInstalled()) {
				EBaySocketImplFactory.closeAssociatedSockets(key, onlyClosePending);
			} else if (isWinSockImpl() ) {
				int assocKey = getAssociationKey(key);
	
				NativeJNISocketInterceptor.nativeCloseAssociatedSockets(assocKey, onlyClosePending);
			}
		}
	}

	static int getAssociationKey (final String key)
	{
		return s_keyAssociations.getValue(key).intValue();
	}

	private static boolean testmode=false ;
	
	public static boolean isTestmode() {
		return testmode;
	}

	public static void setTestmode(boolean testmode) {
		SocketInterceptor.testmode = testmode;
	}
	
	/**
	 * SHOW_DEBUG_OUTPUT (-1) prints every indent level to System.out in test mode.
	 */
	private static int s_outputlevel = SHOW_DEBUG_OUTPUT ;
	/**
	 * Sets the test mode and the output level. In test mode, messages whose indent is not above
	 * the output level (or all messages if the level is SHOW_DEBUG_OUTPUT) are also printed to System.out.
	 * 
	 * @param testmode print messages to System.out
	 * @param level highest indent that is printed
	 */
	public static void setTestmode(boolean testmode, int level ) {
		SocketInterceptor.testmode = testmode;
		s_outputlevel = level;
	}
	
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}
	
	/**
	 * Logs a debug message if verbose
	 * 
	 * @param msg
	 */
	public static void debug ( String msg ) {
		debug(4, msg);
	}
	
	public static void debug ( Throwable e, String msg ) {
		String stackTrace = getStackTrace(e) ;
		debug(4, msg + " message" + e.getMessage() + "\n" + stackTrace );
	}
	/**
	 * True in test mode, when tracing, or when the logger is enabled for the level
	 * 
	 * @param level
	 */
	public static boolean isVerbose( LogLevel level ) {
		boolean trc = s_siTrace ;
		boolean loggr =  getLogger().isLogEnabled(level) ;
		// Test mode or trace makes this true even when the logger is not enabled for the level.
		return testmode || trc || loggr ;
	}
	
	public static boolean isVerbose ( ) {
		return isVerbose( LogLevel.DEBUG ) ;
	}
 
	public static void debug ( int indent, String module, String msg ) {
		debug ( indent, "[" + module + "] " + msg ) ;
	}

	public static void debug ( int indent, String msg ) {
		if ( isVerbose() ) {
			println(indent, LogLevel.DEBUG, msg ) ;
		}
	}
	
	public static void info ( String msg ) {
		info( 3, msg ) ;
	}
	public static void finer ( String msg ) {
		if (  getLogger().isLogEnabled(LogLevel.FINER) ) {
			println(5, LogLevel.FINER, msg ) ;
		}
	}
	public static void finest ( String msg ) {
		if (  getLogger().isLogEnabled(LogLevel.FINEST) ) {
			println(5, LogLevel.FINEST, msg ) ;
		}
	}
	
	public static void info ( int indent, String msg ) {
		if (  getLogger().isLogEnabled(LogLevel.INFO) ) {
			println(indent, LogLevel.INFO, msg ) ;
		}
	}

	public static void warn ( String msg ) {
		warn( null, msg ) ;
	}

	public static void warn ( Exception e ) {
		warn( e, "" ) ;
	}
	
	public static void warn ( Exception e, String msg ) {
		if (  getLogger().isLogEnabled(LogLevel.WARN) ) {
			String emsg = "" ;
			String stackTrace = "" ;
			if ( e != null ) {
				stackTrace = getStackTrace(e) ;
				emsg = e.getMessage() ;
			}
			println(0, LogLevel.WARN, msg + " " + emsg + "\n" +  stackTrace) ;
		}
	}
	
	public static void error (Throwable e ) {
			String stackTrace = getStackTrace(e) ;
			println(0, LogLevel.ERROR, e.getMessage() + "\n" +  stackTrace) ;
	}

	public static void error ( Exception e ) {
		String stackTrace = getStackTrace(e) ;
		println(0, LogLevel.ERROR, e.getMessage() + "\n" +  stackTrace) ;
	}

	public static void error ( String msg ) {
		println(0, LogLevel.ERROR, msg ) ;
	}

	/**
	 * Formats the message and logs it; in test mode it is also printed to System.out.
	 */
	static String println ( int tabs, LogLevel level, String msg ) {

		String fmtMsg = null;
		int tabspace = 4 ;

		// This is the common prefix for each debug statement.
		Date dt = new Date() ;
		// A new formatter is created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss SSS");
		String fmtDt = sdf.format(dt);
		String dtHeader = fmtDt + " - ";
		String thread = Thread.currentThread().getName();
		SocketThreadContext ctx = SocketInterceptor.getActiveThreadContext() ;
		String ctxName = "notSet";
		if ( ctx != null )
			ctxName = ctx + "";
		// Keeps only the part from '@' onward. "pkg.Ctx@1a2b" becomes "@1a2b".
		int ind = ctxName.indexOf("@") ;
		if (ind > 0 ) {
			ctxName = ctxName.substring(ind) ;
		}

		StringBuilder spaces = new StringBuilder() ;
		// Gives (tabs-1)*4 spaces. tabs 0 or 1 gives none, 3 gives 8, and 5 gives 16.
		for ( int j = 1; j <= ((tabs-1)*4) ; j++ ) {
			spaces.append(" ");
		}
		
		int lineMax = 140 ;
		// The header "HH:mm:ss SSS - " is 15 characters. For tabs=3 this is 140 - (12 + 15) = 113
		// characters per line, and for tabs=5 it is 105.
		int putNLEvery = lineMax - ( (tabs*tabspace) + dtHeader.length() );
		
		StringBuilder sbMsg = new StringBuilder() ;

		 SocketInterceptorPropertyBean.ImplTypeEnum impl = getImplType() ;
		 String header = null ;
		 if ( impl != null )  {
			 header = thread+"/"+ctxName+"/" + impl.toString() +"/" ;
		 } else {
			 header = thread+"/"+ctxName+"/" + "no_impl" + "/" ;
		 }
		 
		 fmtMsg = SI_VERSION + "/" + header+msg ;
		 // Line breaks are removed so each entry, including stack traces, is one log line. They
		 // are reinserted only when s_bFormatWithNewLine is set.
		 fmtMsg = fmtMsg.replace("\n", "") ;
		 fmtMsg = fmtMsg.replace("\r", "") ;
		 
		if ( s_bFormatWithNewLine ) {
			 StringBuilder dtHeaderSpaces = new StringBuilder() ;
			 for ( int j = 0 ; j <  dtHeader.length() ; j++ ) {
					dtHeaderSpaces.append(" ");
			 }
			for ( int j=0 ; j < fmtMsg.length() ; j++ ) {
				sbMsg.append(fmtMsg.charAt(j));
				// Breaks after index putNLEvery, 2*putNLEvery, and so on. Continuation lines are
				// indented by the header width plus the indent.
				if ( j != 0 && (j % putNLEvery) == 0 ) {
					sbMsg.append("\n").append(dtHeaderSpaces).append(spaces.toString()) ;
				}
			}
		} else {
			sbMsg = new StringBuilder( fmtMsg ) ;
		}
		 fmtMsg = dtHeader + spaces.toString()  + sbMsg.toString();
		if (  getLogger().isLogEnabled(level) ) {
			getLogger().log(level, fmtMsg ) ;
		}
		// System.out output happens only in test mode, and only for indents up to s_outputlevel
		// unless it is SHOW_DEBUG_OUTPUT.
		if ( tabs <= s_outputlevel || s_outputlevel == SHOW_DEBUG_OUTPUT ) {
			if ( testmode )  {
				System.out.println (fmtMsg) ;
			}
		}
		return fmtMsg;
	}

	
	/**
	 * @return the Impl type that applies to this call, if there is an active context
	 *          for the current thread then it is the impl for that thread (context) otherwise
	 * 			it will return the impl for the system.  The system is determined at init time.
	 *         May be null if no impl type has been assigned yet.
	 */
	public static SocketInterceptorPropertyBean.ImplTypeEnum getImplType() {
		// A thread's tracking context overrides the system-wide type until endSocketTracking
		// removes it.
		SocketThreadContext ctx = s_activeContext.get() ;
		SocketInterceptorPropertyBean.ImplTypeEnum it = null ;
		if ( ctx != null ) {
			it = ctx.getCurrentImplType() ;
		} 
		if ( it == null ) {
			it = s_siImplType ;
		}
		return it ;
	}
	
	
	
	public static void setImplType( SocketInterceptorPropertyBean.ImplTypeEnum impl ) {
		SocketInterceptorPropertyBean bean = SocketInterceptorPropertyMgr.getConfigBean() ;
		// This only updates the bean. The live type changes on the next initialize, through
		// assignImplType. The bean and impl must be non-null.
		bean.propertyChange("implType", impl.toString() ) ;
	}
	
	static void setActiveContext( SocketThreadContext context ) {
		s_activeContext.set(context) ;
	}
	
	public static int getOutputlevel() {
		return s_outputlevel;
	}

	/**
	 * A level of 4 or more turns trace on, which makes isVerbose true and lets debug() output, at
	 * indent 4, through.
	 */
	public static void setOutputlevel(int level) {
		if ( level >= 4 ) {
			setTrace(true) ;
		} else {
			setTrace(false) ;
		}
		SocketInterceptor.s_outputlevel = level;
	}
	
	/**
	 * Set true if you are running a batch application 
	 * where you are creating many many many threads
	 * 
	 * @param b
	 */
	private static boolean s_batchMode=false;
	public static void setBatchMode(boolean b) {
		info("batch mode is set to : "+b);
		s_batchMode=b;
	}

	public static boolean getBatchMode() {
		// Logs at INFO on every call, including from the component status properties.
		info("get batch mode ->  "+s_batchMode);
		return s_batchMode ;
	}

	/**
	 * Rebuilds the socket interceptor core providers and restarts if necessary.
	 */
	public static boolean reInitialize() {
		return initialize();
	}

	/**
	 * Loads the SocketInterceptor config
	 */
	public static void setDefaults() {
		setDefaults(Boolean.valueOf(false));
	}

	/**
	 * Loads the SocketInterceptor config
	 *
	 * @param pLoadFactory true if you want to load factory in part of this method
	 */
	public static void setDefaults(Boolean pLoadFactory) {
		// create dynamic property bean
		SocketInterceptorPropertyMgr.loadConfig();
		// get handle on instance of created dynamic Bean
		SocketInterceptorPropertyBean bean = SocketInterceptorPropertyMgr.getConfigBean();
		Boolean loadFact = false;
		// get the "LOAD_FACTORY_ON_STARTUP" property from dynamicBean
		loadFact = bean.getBooleanValueProp("LOAD_FACTORY_ON_STARTUP");
		// if pLoadFactory is true or "LOAD_FACTORY_ON_STARTUP" is true,
		// initialize EBaySocketImplFactory.
		if(pLoadFactory || (loadFact != null && loadFact.booleanValue())) {
			EBaySocketImplFactory.initialize();
		}		
	}

	/**
	 * Merely parses the configuration file for name/value attributes and returns the Properties object.
	 * NOTE: this is hand-parsed (rough) parsing
	 *
	 * @param configFile file that has name="..." value="..." attributes to dictate what properties should be setup
	 * @return the properties found in the file
	 */
	public static Properties parseConfig(String configFile) {
		// A missing file yields an empty Properties. Duplicate names are resolved by the later
		// line.
		Properties prop = new Properties() ;		
		File f = new File(configFile) ;
		FileReader fr = null ;
		BufferedReader bfr = null ;
		try {
			fr = new FileReader(f) ;
			bfr = new BufferedReader (fr) ;
		} catch ( FileNotFoundException e ) {
			debug(e, "1) IGNORE THIS ") ;
		}
		String line = null ;
		try {
			while ( bfr != null && (line = bfr.readLine() ) != null ) {
				String[] tmpProp = getProperty(line);
				if (tmpProp.length == 2 && tmpProp[0] != null && tmpProp[1] != null) {
					prop.setProperty(tmpProp[0], tmpProp[1]) ;
				}
			}
		} catch (IOException e) {
			warn(e) ;
		} finally {
			if ( bfr != null )  {
				try {
					bfr.close();
				} catch (IOException e) {
					debug(e, "2) IGNORE THIS") ;
				}
			}
			if ( fr != null ) {
				try {
					fr.close();
				} catch (IOException e) {
					debug(e, "3) IGNORE THIS") ;
				}
			}
		}
		
		return prop ;
	}



	 /**
	  * Extracts the name and value attributes from a line
	  * @param line
	  * @return name and value, either may be null
	  */
	 private static String[] getProperty(String line) {
		 // The attribute must be preceded by a space, so a line starting with name=" is not
		 // matched. Only the first occurrence counts. For <p name="a" value="b"/> this yields a=b.
		 // A line missing either attribute is skipped.
		 String[] nameArr = line.split(" name=\"") ;
		 String name = null ;
		 String value = null ;
		 String[] res ;
		 res = new String[2] ;

		 if ( nameArr.length > 1 ) {
			 name = getValueUntilQuote(nameArr[1]) ;
		 }

		 String[] valueArr = line.split(" value=\"");
		 if ( valueArr.length > 1 ) {
			 value = getValueUntilQuote(valueArr[1]) ;
		 }

		 res[0] = name ;
		 res[1] = value ;
		 return res ;
	 }
	 
	 /**
	  * Returns the text up to the first double quote
	  * @param nameArr
	  * @return nameBuf.toString();
	  */
	 private static String getValueUntilQuote(String nameArr ) {
		 StringBuilder nameBuf = new StringBuilder() ;
		 char[] ch = nameArr.toCharArray() ;
		 // Without a closing quote, the rest of the line is returned.
		 for ( int i=0 ; i < ch.length ; i++ ) {
			 if ( ch[ i ] == '\"' ) {
				 break ;
			 }
			 nameBuf.append(ch[ i ]) ;
		 }
		 return nameBuf.toString() ;
	 }
	
	 /**
	  * @return true only on a 32 bit JVM on Windows
	  */
	 public static boolean isOkToRunWinsockMode () {
		 
		 boolean bOk = true ;
		 // Returns false for a 64-bit JVM, as reported by JVMBITMODE, or any non-Windows platform.
		 if ( ( SocketInterceptor.JVMBITMODE == 64 ) || ! PlatformUtils.isWindows() )
			 bOk = false ;
		 return bOk ;
	 }
}
