/*
 * Bootstraps the server. It records how long the JVM ran before startup, sets the configuration,
 * application, external and resource roots on RuntimeContext, and loads
 * InitializerServlet.properties. It then starts the logger and applies the optional CAL, GC
 * listener, config command and daemon command-runner switches. Modules are initialized next: first
 * each module in the serial list with its own processor, then the top-level list through a lazy,
 * new parallel or default processor. PerfMon and the thread settings follow. The processors are
 * kept in fields so that shutdown can later stop the same modules, which means shutdown relies on
 * init having run first.
 */
package com.ebay.kernel.presentation;

import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.cmdrunner.CommandRunner;
import com.ebay.kernel.configuration.ConfigCommandControl;
import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.gc.GcListener;
import com.ebay.kernel.initialization.BaseInitializationContext;
import com.ebay.kernel.initialization.BaseInitializationProcessor;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.initialization.InitializationProcessorFactory;
import com.ebay.kernel.initialization.InitializationProcessorIntf;
import com.ebay.kernel.initialization.InitializationStatus;
import com.ebay.kernel.initialization.InvalidClassException;
import com.ebay.kernel.initialization.InvalidModuleSetException;
import com.ebay.kernel.initialization.LazyInitializationHelper;
import com.ebay.kernel.initialization.ModuleInterface;
import com.ebay.kernel.initialization.ModuleListLoader;
import com.ebay.kernel.initialization.ParallelInitProcessor;
import com.ebay.kernel.initialization.ParallelInitializationContext;
import com.ebay.kernel.initialization.ParallelModuleListLoader;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.logger.LoggerInitHelper;
import com.ebay.kernel.resource.ExternalResolverInitializer;
import com.ebay.kernel.resource.ResourceUtil;
import com.ebay.kernel.threadpoolsize.ThreadPoolSizeBeanInitializer;
import com.ebay.kernel.util.ThreadSLACheckConfigBean;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Runs the bootstrap initialization. This does not extend from ModuleInitializers because it is the mechanism
 * for bootstrapping that mechanism.
 *
 */
public class PrimordialInitializer {

    /**
     * Set by doParallelnitialization only when lazy initialization is off. Shutdown uses it on
     * that same non-lazy path, so it is never read in lazy mode, where it stays null.
     */
    private InitializationProcessorIntf m_initializationProcessor = null;
    /**
     * Holds one processor per serial module, in the order they were initialized. Shutdown walks
     * this list in the same order after the main processor.
     */
    private List<InitializationProcessorIntf> m_serialInitProcessors = new ArrayList<InitializationProcessorIntf>();
    /**
     * Caches the parallel-init system property once it is first read. The boxed Boolean gives a
     * third state, where null means the property has not been read yet.
     */
    private volatile Boolean m_isParallelInitEnabled = null;

    /**
     * System property name. Only the value "true", in any letter case, turns new parallel mode on.
     */
    private static final String PARALLEL_INIT_ENABLED = "com.ebay.ParallelInit";

    /**
     * Instantiate this and begin the initialization process
     * @param primordialInitContext Stores initialization related startup values.
     */
    public static PrimordialInitializer init(PrimordialInitContext primordialInitContext) {
        // Construction and initialization happen in one step. The returned instance is the one
        // whose stored processors shutdown later uses.
        PrimordialInitializer initializer = new PrimordialInitializer();
        initializer.instanceInit(primordialInitContext);
        return initializer;
    }

    /** Should never be instantiated outside of this class. Only an instance of type PrimordialInitializer should call {@link #instanceInit(PrimordialInitContext)} */
    protected PrimordialInitializer() {
    }

    protected void instanceInit(PrimordialInitContext primordialInitContext) {
    	RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();

		long jvmStartTime = mxBean.getStartTime();
		System.out.println(" JVM start time is " + new Date(jvmStartTime));
		long currentSysTime = System.currentTimeMillis();
		// Time spent before initialization began. For example, a JVM start at 1,000 ms and a
		// current time of 4,500 ms give 3,500 ms, which is stored in InitializationStatus.
		long preProcessingTimeMillis = currentSysTime - jvmStartTime;
		InitializationStatus.getInstance().setPreProcessingTime(preProcessingTimeMillis);
        System.out.println("\n" + new Date().toString() + " InitializerServlet begins");
        // The return value is discarded; only the call itself matters here.
        ConfigurationContext.getClassLoadTime();
        runBootStrapInitializer(primordialInitContext);
    }

    private void runBootStrapInitializer(PrimordialInitContext primordialInitContext) {
        URL configURL = primordialInitContext.getConfigurationRoot();
        // The config root is always recorded first, because the resource root below is resolved
        // against it.
        RuntimeContext.setConfigRoot(configURL);

        URL applicationRootUrl = primordialInitContext.getApplicationRoot();
       	// With no application root only the config root is recorded; otherwise the application
       	// root is set as well.
       	if(applicationRootUrl == null) {
       		RuntimeContext.setConfigRoot(configURL);
       	} else {
       		RuntimeContext.setApplicationRoot(applicationRootUrl);
       	}

        URL externalConfigRoot = primordialInitContext.getExternalConfigRoot(); //if we have any sort of external configuration
        if(externalConfigRoot != null) {
            RuntimeContext.setExternalConfigRoot(externalConfigRoot);
        }

        Properties props = null;
        try {
            // The default resource root is resolved against the config root URL. For example,
            // file:/app/ gives file:/app/WEB-INF/config/resources/. Without a trailing slash on
            // the config root, its last path segment would be replaced instead.
            URL resourceURL = primordialInitContext.getResourceRoot() == null? new URL(configURL, "WEB-INF/config/resources/") : primordialInitContext.getResourceRoot();
            RuntimeContext.setResourceRoot(resourceURL);
            ExternalResolverInitializer.init(resourceURL);

            // A missing properties file, or any exception thrown while setting up resources,
            // leaves an empty Properties. Every flag below then falls back to its "false" default.
            props = ResourceUtil.getResourceAsProperties(getClass(), "InitializerServlet.properties");
            if (null == props) {
                props = new Properties();
            }
        } catch (Exception e) {
            props = new Properties();
            e.printStackTrace();
        }

        System.out.println("Initializing Logger...");
        // The logger is started before initCal and before any module runs, since their failure
        // paths log through Logger.
        LoggerInitHelper.initLogger();

        initCal(props);

        // emit CAL transactions for the server start
        CalEventHelper.writeLog("SERVER_START", "Server Starting", "Server Started and the initialization of the modules is underway", "STARTING");

        // Each optional feature turns on only when its property is exactly "true", in any letter
        // case. A missing or other value leaves the feature off.
        if (props.getProperty("GcListener", "false").equalsIgnoreCase("true")) {
            System.out.println("Initializing GcListener...");
            GcListener.init();
        }

        if (props.getProperty("ConfigCommandControl.enableConfigCommand", "false").equalsIgnoreCase("true")) {
            System.out.println("ConfigCommandControl.enableConfigCommand = true");
            ConfigCommandControl.enableConfigCommand(true);
        }

        // mark the command runner threads as daemon threads to not block the server from terminating
        if (props.getProperty("CommandRunner.setDaemonWorkers", "false").equalsIgnoreCase("true")) {
            System.out.println("CommandRunner.setDaemonWorkers = true");
            CommandRunner.setDaemonWorkers(true);
        }

        try {
            // The lazy flag is read once and passed to both phases, so the serial and parallel
            // phases agree on the mode.
            boolean isLazyInit =  LazyInitializationHelper.getInstance().isLazyInitializationEnabled();
            
            // Serial modules are fully initialized before the top-level module list starts.
            doSerialInitialization(primordialInitContext, isLazyInit);
            doParallelnitialization(primordialInitContext, isLazyInit);
        } catch (InvalidClassException e) {
            // Each checked failure from module loading or initialization is wrapped in
            // InitializationException, which this method does not declare, so startup stops here.
            throw new InitializationException(e);
        } catch (IOException e) {
            throw new InitializationException(e);
        } catch (InvalidModuleSetException e) {
            throw new InitializationException(e);
        } catch (InterruptedException e) {
            throw new InitializationException(e);
        }

        // invoked after the module initialization completes
        initPerfMon(props);
        
        // Called only to create the singleton; the returned instance is discarded.
        ThreadSLACheckConfigBean.getInstance();
        
        ThreadPoolSizeBeanInitializer.defferedInitialize();
    }

    /**
     * The CAL initializer is loaded by class name at run time, and only when CalInitializer=true.
     * Any failure is logged as a warning and startup continues without CAL.
     */
    protected void initCal(Properties props) {
        //call initializer for CAL - Must explicitly specify!
        if (props.getProperty("CalInitializer", "false").equalsIgnoreCase("true")) {
            System.out.println("Initializing CalInitializer...");
            String className = "com.ebay.kernel.calinit.CalInitializer";
            String methodName = "init";
            try {
                callStaticMethod(className, methodName );
            } catch (Exception e) {
                Logger.getInstance(getClass()).log(LogLevel.WARN, "could not load or execute " + className + "." + methodName + "()", e);
            }
        }

    }

    /**
     * Runs after all modules have initialized. It follows the same opt-in, warn-and-continue
     * pattern as initCal, using the PerfMonInitializer property.
     */
    protected void initPerfMon(Properties props) {
      //call initializer for PerfMon - Must explicitly specify
        if (props.getProperty("PerfMonInitializer", "false").equalsIgnoreCase("true")) {
            System.out.println("Initializing PerfMonInitializer...");
            String className = "com.ebay.kernel.perfmon.PerfMonInitializer";
            String methodName = "init";
            try {
                callStaticMethod(className, methodName);
            } catch (Exception e) {
                Logger.getInstance(getClass()).log(LogLevel.WARN, "could not load or execute " + className + "." + methodName + "()", e);
            }
        }
    }

    /**
     * Looks up a public no-argument method by name and invokes it with a null receiver, so the
     * method must be static. An exception thrown inside the method arrives wrapped in
     * InvocationTargetException.
     */
    protected static void callStaticMethod(String className, String methodName) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class theClass = Class.forName(className);
        Method initMethod = theClass.getMethod(methodName);
        initMethod.invoke(null);
    }

    /**
     * Does serial processing, ignoring nested framework level dependencies. These modules are
     * initialized in the order listed, each by its own processor.
     */
    private void doSerialInitialization(PrimordialInitContext primordialInitContext, boolean isLazyInitialization) throws IOException, InvalidClassException, InvalidModuleSetException {
    	// In lazy mode this returns at once, so m_serialInitProcessors stays empty.
    	if(isLazyInitialization) {
    		// no serial modules are initialized in lazy mode
    		return;
    	}
    	URL topLevelModulesFileUrl = primordialInitContext.getTopLevelSerialModulesFile();
    	if(topLevelModulesFileUrl == null) {
    		System.out.println("Serial Initialization was skipped because TopLevelSerialModulesForInit URL was null");
    		return; //we don't have any serial initialization to perform.
    	}
    	
    	ModuleInterface[] topLevelModules = null;
    	try {
    		// Only FileNotFoundException is treated as "nothing to do"; any other IOException
    		// propagates to runBootStrapInitializer.
    		topLevelModules = ModuleListLoader.loadModules(topLevelModulesFileUrl);
    	} catch(FileNotFoundException fnfe) {
    		// a missing module list is not an error, so no stack trace is printed
    		System.out.println("Serial Initialization was skipped because '" + topLevelModulesFileUrl + "' was not detected.");
    		return;
    	}
    	
    	for(ModuleInterface module: topLevelModules) {
    		// Each module gets its own context and processor, so no initialization state is shared
    		// between serial modules.
    		BaseInitializationContext serialContext = new BaseInitializationContext();
       	    ModuleInterface[] modules = new ModuleInterface[] { module };
       	    
       	    // An empty anonymous subclass is used because an instance of the base type itself is
       	    // required. Each processor is named after its module's class.
       	    InitializationProcessorIntf initProcessor = new BaseInitializationProcessor(modules, module.getClass().getName()) {
       	    	//must be a non abstract instance of this type
       	    };
       	    
        	initProcessor.initialize(serialContext);       	    

        	// A processor is stored only after initialize returns. If a module throws, neither it
        	// nor any later module is added.
        	m_serialInitProcessors.add(initProcessor);
        }
    }

    /**
     * Loads the top-level modules and initializes them, either lazily, in the new parallel mode
     * or with the default processor.
     */
    private void doParallelnitialization(PrimordialInitContext primordialInitContext,  boolean isLazyInitialization) throws IOException, InvalidClassException, InvalidModuleSetException, InterruptedException {
        // Unlike the serial list, this URL is not checked for null; it is passed to the loaders as
        // it is.
        URL topLevelModulesFileUrl = primordialInitContext.getTopLevelModulesFile();

        ModuleInterface[] topLevelModules = null;

        // The parallel-mode flag chooses which loader reads the module list. It is checked again
        // below to choose the processor.
        if(newParallelMode()) {//by default this will be false running it serially
        	System.out.println("**** Doing NEW PARALLEL loading *****");
        	Logger.getInstance(getClass()).log(LogLevel.INFO, "**** Doing NEW PARALLEL loading *****");
        	topLevelModules = ParallelModuleListLoader.loadModules(topLevelModulesFileUrl);
        }
        else {
        	topLevelModules = ModuleListLoader.loadModules(topLevelModulesFileUrl);
        }

        ParallelInitializationContext initContext = new ParallelInitializationContext();
        
        // In lazy mode the loaded modules are handed to LazyInitializationHelper and
        // m_initializationProcessor is never set. Shutdown takes the matching lazy path.
        if(isLazyInitialization) {
        	LazyInitializationHelper.getInstance().doInitialize(initContext, topLevelModules, getClass().getName());
        	return;
        }
        
        if(newParallelMode()) { //by default this will be false running it serially
        	System.out.println("**** Doing NEW PARALLEL Initialization *****");
        	Logger.getInstance(getClass()).log(LogLevel.INFO, "**** Doing NEW PARALLEL Initialization *****");
        	m_initializationProcessor = new ParallelInitProcessor(topLevelModules, getClass().getName(), "", initContext);
        }
        else { //run serial
        	// In the default mode the factory chooses the processor for the module list.
        	m_initializationProcessor = InitializationProcessorFactory.getInitializationProcessor(topLevelModules, getClass().getName());
        }

        m_initializationProcessor.initialize(initContext);
    }

    public void shutdown() {
        // Each shutdown uses a fresh context rather than any context used during init.
        BaseInitializationContext initContext = new BaseInitializationContext();
        
        // The lazy flag is read again here, so it must report the same value as during init.
        // Otherwise m_initializationProcessor could be null on the non-lazy path.
        boolean isLazyInitialization =  LazyInitializationHelper.getInstance().isLazyInitializationEnabled();
        
        if(isLazyInitialization) {
        	LazyInitializationHelper.getInstance().shutdown(initContext);
        }
        else {
	        // The top-level processor stops first, then each serial processor in the order it was
	        // initialized.
	        m_initializationProcessor.shutdown(initContext);
	
	        for(InitializationProcessorIntf initProcessor : m_serialInitProcessors) {
	        	initProcessor.shutdown(initContext);
	        }
	    }        
    }
    
    private boolean newParallelMode() {
    	// Calls are not synchronized. Concurrent first calls may each read the property, but they
    	// compute the same value.
    	if(m_isParallelInitEnabled == null) {
			String property = System.getProperty(PARALLEL_INIT_ENABLED);
			
			// For example, -Dcom.ebay.ParallelInit=TRUE enables new parallel mode, while "yes" or
			// an absent property disables it.
			if(property != null && property.equalsIgnoreCase("true")) {
				m_isParallelInitEnabled = true;
			}
			else {
				m_isParallelInitEnabled = false;
			}
		}
    	return m_isParallelInitEnabled;
    }
}
