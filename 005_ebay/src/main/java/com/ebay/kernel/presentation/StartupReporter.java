/*
 * Gathers startup figures into Properties, encodes them as a form body and posts them to a
 * collector URL. As a Runnable it is meant to run on its own thread. The path runs from run to
 * sendReport, then getStartupProperties, asPostData and post. getStartupProperties returns null
 * unless the train, pool type and init time qualify, and a null body means post sends nothing. Any
 * Exception along the way is logged as a warning and dropped.
 */
package com.ebay.kernel.presentation;

import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.initialization.BaseInitializable;
import com.ebay.kernel.initialization.InitializationStatus;
import com.ebay.kernel.initialization.LazyInitializationHelper;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.util.FastURLEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

class StartupReporter implements Runnable {
	/**
	 * Only the three slowest initializers are reported.
	 */
	private static final int     MAX_INITIALIZERS = 3;

	/**
	 * Where the figures go: the system property com.ebay.kernel.presentation.StartupReporter.collectorUrl,
	 * by default a collector on this machine.
	 */
	private final String  COLLECTOR_URL  = System.getProperty(
			"com.ebay.kernel.presentation.StartupReporter.collectorUrl",
			"http://127.0.0.1:9080/tctool/StartupDataCollector");

	/**
	 * These keys become the form field names in the posted body.
	 */
	private static final String  VERSION      = "ver";
	private static final String  CREATION_DATE = "creationDate";
	private static final String  START_TIME    = "startTime";
	private static final String  POOLTYPE     = "poolType";
	private static final String  TRAIN        = "train";
	private static final String  NEW_CONFIGSPEC = "newConfigSpec";
	private static final String  CONFIG_SPEC   = "config";
	private static final String  DELIVERABLE   = "deliverable";
	private static final String  JVM           = "JVM";
	private static final String  OS            = "OS";
	private static final String  LOCALE        = "locale";
	private static final String  USER_NAME     = "USERNAME";
	private static final String  MIN_MEM       = "minStaticMemory";
	private static final String  TOTAL_MEM     = "totalMemory";
	private static final String  FREE_MEM      = "freeMemory";
	private static final String  CONFIG_ID     = "configId";
	private static final String  HOST          = "host";
	private static final String  MEGAJAR       = "megajar";
	private static final String  LAZY_INIT     = "lazyInit";
	private static final String  INIT_STATE      = "initState";
	private static final String  INIT_PROBLEM   = "initError";
	private static final String  INIT_ERROR_MODULE   = "initErrorModule";	
	/**
	 * A rank suffix is appended to these two keys, giving TOP_INIT_CLASS1 through TOP_INIT_CLASS3
	 * and likewise for TOP_INIT_TIME.
	 */
	private static final String  TOP_INIT_CLASS = "TOP_INIT_CLASS";
	private static final String  TOP_INIT_TIME  = "TOP_INIT_TIME";
	private static final String  DEBUG = "debugMode";
	
	/**
	 * Sent under the creationDate key, while m_serverInitTime is sent under startTime.
	 */
	private long m_serverStartTime;
	/**
	 * A negative value suppresses the whole report in shouldReport.
	 */
	private long m_serverInitTime;
	private String m_errModule;
	private boolean m_initState;

	/**
	 * Its toString is sent as initError when it is not null.
	 */
	private Throwable m_throwable;

	/**
	 * Note the parameter order: the init time comes first and the start time third.
	 */
	public StartupReporter(long initTime, boolean initState, long startTime, String errModule, Throwable t) {
		m_serverInitTime = initTime;
		m_serverStartTime = startTime;
		m_errModule = errModule;
		m_initState = initState;
		m_throwable = t;
	}

	private void addServerInfo(Properties props) {
    	RuntimeMXBean RuntimemxBean = ManagementFactory.getRuntimeMXBean();
    	List<String> argsList = RuntimemxBean.getInputArguments();
    	boolean debugMode = false;
    	for (String arg: argsList) {
    		// Matches only when an argument begins with this exact prefix. For example,
    		// "-agentlib:jdwp=transport=dt_socket,suspend=y,address=8000" matches, but
    		// "...dt_socket,server=y,suspend=y" does not.
    		if (arg.startsWith("-agentlib:jdwp=transport=dt_socket,suspend=y")) {
    			debugMode = true;
    			break;
    		}
    	}
   		props.setProperty(DEBUG, debugMode + "");
   		// read the build config id
    	String logsLogicDir = System.getProperty("com.ebay.log.dir");
    	if (logsLogicDir != null) {
        	// For example, a log directory of /x/logs gives
        	// /x/logs/../ce/logs/buildconfig.properties. Read errors are ignored, and configId is
        	// then simply omitted.
        	String buildConfigFolder = logsLogicDir + "/../ce/logs";
        	File buildConfigFile = new File(buildConfigFolder, "buildconfig.properties");
        	if(buildConfigFile.exists()){
        		Properties builConfigProp = new Properties();
        		FileInputStream fis = null;
        		try{
        			fis = new FileInputStream(buildConfigFile);
        			builConfigProp.load(fis);
        			String configId = builConfigProp.getProperty("build.configid");
        			if(configId != null){
        				props.setProperty(CONFIG_ID, configId);
        			}
        		}catch (IOException ex) {

        		}finally{
        			if (fis != null)
        				try { fis.close(); } catch (IOException ioex) {}
        		}
        	}
    	}
	}

	private void addSlowestInitializers(Properties props) {
		List list = InitializationStatus.getInstance().getProperties();
		// Sorted by the comparator, which by its name orders by descending init time. As in any
		// TreeSet, maps the comparator ranks equal collapse into one entry.
		TreeSet treeSet = new TreeSet<Map>(new BaseInitializable.InitTimeDescComparator());

		Iterator iter = list.iterator();
		while(iter.hasNext()) {
			Map map = (Map)iter.next();
			// Entries without an InitTime are left out of the ranking.
			if (map.containsKey("InitTime"))
				treeSet.add(map);
		}

		int count = 1;
		iter = treeSet.iterator();

		while (iter.hasNext()) {
			Map map = (Map)iter.next();
			// The loop runs over the whole set, but only ranks 1 to 3 are written.
			if (count <= MAX_INITIALIZERS) {
				props.setProperty(TOP_INIT_CLASS + count, map.get("ClassName").toString());
				props.setProperty(TOP_INIT_TIME  + count, map.get("InitTime").toString());
			}
			count ++;
		}
	}

	private String asPostData(Properties props) {
		// A null Properties, meaning the report was suppressed, yields null, which post treats as
		// nothing to send.
		if(props == null) {
			return null;
		}

		// Properties gives no defined key order. Keys are appended as they are and only values are
		// encoded, for example "a=1&b=" followed by the encoded value of b.
		Enumeration keys = props.propertyNames();
		boolean isFirstProp = true;
		StringBuilder postData = new StringBuilder();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = props.getProperty(key);

			if (isFirstProp) {
				isFirstProp = false;
			} else {
				postData.append("&");
			}

			postData.append(key).append("=").append(FastURLEncoder.encode(value));
		}

		return postData.toString();
	}

	private String getJvmInfo() {
		// When java.fullversion is absent, the vendor, name and version of the VM are joined with
		// spaces instead.
		String vminfo = System.getProperty("java.fullversion");
		
		if (vminfo == null) {
			vminfo =
				System.getProperty("java.vm.vendor") + " " +
				System.getProperty("java.vm.name")   + " " +
				System.getProperty("java.vm.version");
		}

		return vminfo;
	}

	private Properties getStartupProperties() throws IOException {
		Properties props = new Properties();
		int train = BuildContextHelper.getTrain();
		String poolType = BuildContextHelper.getPoolType();
		
        // Checked before any figures are gathered, so a suppressed report costs nothing more.
        if (!shouldReport(train, poolType)) {
        	return null;
        }

        props.setProperty(VERSION, "1.0");
        props.setProperty(CREATION_DATE, Long.toString(m_serverStartTime));
        props.setProperty(START_TIME,    Long.toString(m_serverInitTime));
        props.setProperty(POOLTYPE, BuildContextHelper.getPoolType());
        props.setProperty(MEGAJAR, BuildContextHelper.isMegajarBuild()+"");
        props.setProperty(DELIVERABLE, AppBuildConfig.getInstance().getDeliverable());
        props.setProperty(LAZY_INIT, LazyInitializationHelper.getInstance().isLazyInitializationEnabled()+"");
         props.setProperty(CONFIG_SPEC, "del" );
        props.setProperty(LOCALE, AppBuildConfig.getInstance().getDeploymentSlot());
        props.setProperty(TRAIN, BuildContextHelper.getTrain() + "");
        props.setProperty(NEW_CONFIGSPEC, BuildContextHelper.isNewConfigSpec() + "");
        // A failure to resolve the local host throws an IOException here. sendReport catches it,
        // and then no report is sent.
        props.setProperty(HOST, InetAddress.getLocalHost().getHostName());

        // Memory
        long totalMem = Runtime.getRuntime().totalMemory();
        props.setProperty(TOTAL_MEM,  totalMem + "");
        long freeMem = Runtime.getRuntime().freeMemory();
        props.setProperty(FREE_MEM, freeMem + "");
        // Memory in use, for example 512 MB total minus 200 MB free gives 312 MB.
        props.setProperty(MIN_MEM, (totalMem - freeMem) + "");

        // OS and JVM
        props.setProperty(OS,         System.getProperty("os.name") + " ");
        props.setProperty(JVM,        getJvmInfo());
        props.setProperty(USER_NAME, getUserName());
        
        // Initializers
        addSlowestInitializers(props);

        // Debug
        addServerInfo(props);

        // Sent as "true" or "false".
        props.setProperty(INIT_STATE, m_initState + "");

        if(m_throwable != null) {
        	props.setProperty(INIT_PROBLEM, m_throwable.toString());
        }

        if(m_errModule != null) {
        	props.setProperty(INIT_ERROR_MODULE, m_errModule);
        }

        return props;
	}

	private static String getUserName() {
		String userName = System.getProperty("user.name");

		// Substitutes a fixed marker so that setProperty never receives a null value.
		if(userName == null) {
			userName = "User_Not_Found";
		}

		return userName;
	}

	private void post(String postData) throws MalformedURLException, IOException {
		PrintWriter writer = null;
		BufferedReader reader = null;

		// A null body means shouldReport declined, so no connection is opened.
		if (postData != null) {
	        URL url = new URL(COLLECTOR_URL);
	        URLConnection conn = url.openConnection();
	        // Enabling output makes the HTTP connection send the body as a POST.
	        conn.setDoOutput(true);
	        writer = new PrintWriter(conn.getOutputStream());
	        writer.print(postData);
	        // The writer must be closed before the response is requested, so that the whole body
	        // is sent.
	        writer.close();

	        writer = null;
	        // The response body is never read. Opening the input stream completes the exchange,
	        // and an HTTP error status surfaces here as an IOException.
	        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()) );
        	reader.close();

	        reader = null;
		}
	}

	public void run() {
		// The whole report runs on the caller's thread, and run never throws on an Exception.
		sendReport();
	}

	private void sendReport() {
		try{
			String postData = asPostData(getStartupProperties());
			post(postData);
		}
		catch(Exception e){
			// Any failure is only logged at WARN level, so reporting cannot stop the caller.
			Logger.getInstance(StartupReporter.class).log(LogLevel.WARN, e);
		}
	}

	// Decides if the report is to be sent
	private boolean shouldReport(int train, String poolType) {
		// A negative train, a missing pool type or a negative init time suppresses the report.
		if(train < 0 || poolType == null || m_serverInitTime < 0) {
			return false;
		}

		// Only the dev, feature and staging pools report, in any letter case. For example,
		// "Staging" reports, while any other pool name does not.
		if (!poolType.equalsIgnoreCase("dev") &&
			!poolType.equalsIgnoreCase("feature") &&
			!poolType.equalsIgnoreCase("staging")
		) {
			return false;
		}

		return true;
	}
}
