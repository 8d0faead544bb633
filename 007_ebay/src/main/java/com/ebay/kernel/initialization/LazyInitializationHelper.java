/*
 * Coordinates lazy module startup through one shared instance. doInitialize must run first: it
 * stores the top-level modules and scans them, and their dependencies, for REGISTER_COMMANDS and
 * NO_LAZY_INIT initializables, caching the results. It then initializes modules in a fixed order:
 * the configured eager subset, the declared eager modules, modules with command registrations, and
 * modules with NO_LAZY_INIT work. Last, it starts a background thread for modules used in a
 * previous run. Afterwards, initializeForCommand takes the module set attached to a command,
 * widens it to top-level modules with the same package prefix, and initializes whatever is still
 * uninitialized. All initialization funnels through initializeModules, which holds one monitor and
 * records each processor so shutdown can stop it.
 */
package com.ebay.kernel.initialization;

import com.ebay.kernel.component.Registration;
import com.ebay.kernel.context.LoggingContext;
import com.ebay.kernel.initialization.Initializable.CharacteristicEnum;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.memtrace.MemTrace;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.resource.ResourceUtil;
import com.ebay.kernel.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Its state is shared by the startup thread, command callers and the background thread, so
 * initialization paths take ipMonitor before they touch modules.
 */
public class LazyInitializationHelper {
	
	/**
	 * Each entry read from this file is a module class name. A name only counts if it also matches
	 * a module that declares itself non-lazy.
	 */
	public static final String DEFAULT_REAL_EAGER_MODULES_FILE = "eager_init_modules.txt";
	/**
	 * The command name and a period are appended to this prefix to build the details passed to
	 * handleInitProblem.
	 */
	private static final String INIT_ERROR_MSG = "Failed during lazy init for command: ";
	
	/**
	 * Built while the class loads, so the constructor reads the config flag and the system
	 * property only once; changing either later has no effect.
	 */
	private static final LazyInitializationHelper INSTANCE = new LazyInitializationHelper();

	public static LazyInitializationHelper getInstance() {
		return INSTANCE;
	}	

    /********************
     * Instance Members
     *******************/
     
    /** List of all top-level modules */
    private ModuleInterface[] m_topLevelModules;

    /** Cached Initializables grouped by Characteristic and Module */
    private Map<CharacteristicEnum, Map<ModuleInterface, List<Initializable>>> m_initializablesMap =
                 new HashMap<CharacteristicEnum, Map<ModuleInterface, List<Initializable>>>();

    /**
     * The value stored is always TRUE, and only presence is tested. The map is synchronized
     * because initializeForCommand reads it before taking any lock.
     */
    private Map<String, Boolean> m_commandsInitialized = Collections.synchronizedMap(new HashMap<String, Boolean>(10));
    
    /**
     * Each call to initializeModules that gets past its empty check appends one processor here, so
     * shutdown can reach every processor ever used.
     */
    private List<InitializationProcessorIntf> m_initializationProcessors = new ArrayList<InitializationProcessorIntf>();

	/**
	 * Written only by init(), so it stays fixed for the life of the instance.
	 */
	private boolean m_isLazyInitEnabled = false;
	
	private LazyInitializationHelper() {
		init();
	}
	
	private void init() {
		// Enabled only when the config allows lazy init and the property com.ebay.LazyInit equals
		// "true" in any case; if it is absent or has another value, the default false applies.
		if (InitializationConfig.getInstance().isAllowLazyInit()) {
			// Lazy initialization is not enabled by default
			m_isLazyInitEnabled = getSystemProperty("com.ebay.LazyInit", false);
		}
		else {
			m_isLazyInitEnabled = false;
		}		
	}
	
	private static Logger s_logger = null;
	/**
	 * Created on first use without locking; a race at worst asks Logger for the same instance
	 * twice.
	 */
	private static Logger getLogger() {
		if (s_logger == null) {
			s_logger = Logger.getInstance(LazyInitializationHelper.class);
		}
		return s_logger;		
	}

	/**
	 * Incremented while ipMonitor is held, so each command-driven initialization gets a distinct
	 * number in its tag.
	 */
	private static int s_callCount = 0;
    /**
     * Every module initialization takes this lock, so the foreground, command-driven and
     * background paths never run processors at the same time.
     */
    private final Object ipMonitor = new Object();

    /** Default class names of modules considered eager initializables */
    private static final String[] DEFAULT_NON_LAZY_MODULES = {
        "com.ebay.security.provider.Module",
        "com.ebay.app.pres.service.hosting.Module",
        "com.ebay.domain.asac.biz.Module",
        "com.ebay.service.experimentation.api.exec.impl.Module",
    };
    
    /**
     * Returns map of Module name to Module instance for all eager initializable modules.
     * @return a map of Module name to Module instance
     */
    private Map<String, ModuleInterface> getNonLazyModules (ModuleInterface[] moduleList) {
    	// Keyed by class name, so two module instances of one class keep only the one put last.
    	Map<String, ModuleInterface> modulesDeclaredNonLazy = new HashMap<String, ModuleInterface>();
    	for (int i = 0; i < moduleList.length; i++)
    	{
            ModuleInterface mod = moduleList[i];
            // A module counts as eager when its own manager reports it cannot be lazily
            // initialized; being named in the config file is not enough.
            if (!mod.getInitializationManager().isLazyInitable()) {
            	modulesDeclaredNonLazy.put(mod.getClass().getName(), mod);
            }
    	}
    	return modulesDeclaredNonLazy;
    }
    
    /**
     * Returns the real modules that need eager initialization.
     *
     * @return array of real modules that need eager initialization, or null if the module list is empty
     */
    private ModuleInterface[] getRealNonLazyModules (Map<String, ModuleInterface> nonLazyModulesMap) {
        // Get module list from config file or use defaults 
        InputStream resourceStream = null;
        List<String> moduleList = null;
        boolean isConfigFileFound = false;
        try {
            resourceStream =
            	ResourceUtil.getResourceAsStream("config/ukernelcore", DEFAULT_REAL_EAGER_MODULES_FILE);
            // Any exception from locating or parsing the file sends control to the catch, and the
            // built-in default list is then used.
            moduleList = ModuleListLoader.readModulesList(resourceStream);
            isConfigFileFound = true;
        } catch (Exception e) {
        	getLogger().log(LogLevel.WARN, "Error reading " + DEFAULT_REAL_EAGER_MODULES_FILE);
        	isConfigFileFound = false;
        }
        finally {
            try {
                // The stream is closed even when parsing fails; a failure on close is ignored so
                // it cannot hide the real result.
                if (resourceStream != null) resourceStream.close();
            } catch (IOException e) {
                /* ignore */
            }
        }
        // Defaults apply only when reading failed. If the file was read but listed no modules, the
        // method falls through to return null instead.
        if (!isConfigFileFound) {
        	// config file is missing. Use defaults
        	moduleList = new ArrayList<String>(DEFAULT_NON_LAZY_MODULES.length);
        	for (String modName : DEFAULT_NON_LAZY_MODULES) {
        		moduleList.add(modName);
        	}
        }
        // Only names that are also declared non-lazy survive. For example, a list of A and B where
        // only A is declared non-lazy gives a one-element array; if nothing matches, the result is
        // an empty array rather than null.
        if (moduleList != null && moduleList.size() > 0) {
        	Set<ModuleInterface> result = new HashSet<ModuleInterface>();
        	for (String modName : moduleList) {
        		ModuleInterface mi = nonLazyModulesMap.get(modName);
        		if (mi != null) {
        			result.add(mi);
        		}
        	}
        	// The HashSet drops duplicate names, so the array order is unspecified.
        	return result.toArray(new ModuleInterface[0]);
        }
        else {
        	return null;
        }    	
    }
	/**
	 * Determines if lazy initialization of modules is enabled. 
	 * @return True if lazy init of modules is enabled, else false.
	 */
	public boolean isLazyInitializationEnabled() {
		return m_isLazyInitEnabled;
	}
	
    /**
     * Doing initialization with CharacteristicInfo. This initializes the eager modules
     * and the REGISTER_COMMANDS and NO_LAZY_INIT initializables.
     * 
     * @param context Context object.
     * @param topLevelModules top-level module list.
     * @param initTag Initialization tag
     * @throws InvalidModuleSetException
     */
    public void doInitialize(InitializationContext context, ModuleInterface[] topLevelModules, String initTag)
         throws InvalidModuleSetException {

    	// The order of the phases below matters. Each phase sets the context characteristic, and
    	// that setting decides whether initializeModules skips modules that are already
    	// initialized.
    	context.out("Doing lazy initialization...");
        // Remember the list of all top-level modules
        m_topLevelModules = topLevelModules;

        context.out("LazyInit Setting up characteristic information.");
        // =============================================================
        // SCAN MODULES FOR REGISTER_COMMAND INITIALIZABLES
        // =============================================================
        Set<ModuleInterface> modulesWithInitializables = new HashSet<ModuleInterface>();
        // getInitializables includes initializables from dependent modules, so a top-level module
        // is selected when any of its dependencies registers commands.
        for (ModuleInterface mi : topLevelModules) {

        	// Get all registration initializables on this module
        	List<Initializable> initList = 
        		getInitializables(CharacteristicEnum.REGISTER_COMMANDS, mi);
        	if (initList.size() != 0) {
        		modulesWithInitializables.add(mi);
        	}
        	
        	// Register module as top-level module for each initializable.
        	@SuppressWarnings("unchecked")
            Set<ModuleInterface> topModules;
        	// Each registration initializable gets, as characteristic info, the set of top-level
        	// modules that reach it. This is the same Set shape that initializeForCommand later
        	// accepts as its info argument.
        	for (Initializable init : initList) {
                topModules = (Set<ModuleInterface>)
                    init.getCharacteristicInfo(CharacteristicEnum.REGISTER_COMMANDS);
                // The first top-level module to reach an initializable creates the set; later ones
                // add to it. An initializable shared by modules A and B ends with the set {A, B},
                // and repeats within one module collapse in the Set.
                if (topModules == null) {
                    topModules = new HashSet<ModuleInterface>();
                    init.setCharacteristicInfo(CharacteristicEnum.REGISTER_COMMANDS, topModules);
                }
                topModules.add(mi);
        	}
        }

        // =============================================================
        // SCAN MODULES FOR NO_LAZY_INIT INITIALIZABLES
        // =============================================================
        Set<ModuleInterface> modulesWithNoLazyInitializables = new HashSet<ModuleInterface>();
        // Only modules are collected here; unlike the registration scan, no characteristic info is
        // written.
        for (ModuleInterface mi : topLevelModules) {

        	// Get all NO_LAZY_INIT initializables on this module
        	List<Initializable> initList = 
        		getInitializables(CharacteristicEnum.NO_LAZY_INIT, mi);
        	if (initList.size() != 0) {
        		modulesWithNoLazyInitializables.add(mi);
        	}
        }

        // =============================================================
        // Always force initialize eager modules
        // =============================================================
        Map<String, ModuleInterface> nonLazyModulesMap = getNonLazyModules(topLevelModules);
        boolean hasRealEagerModules = false;
        ModuleInterface[] loadNow = null;

        // When eagerMode is true, the configured subset is skipped, so every declared non-lazy
        // module is initialized in the single pass below with a null characteristic.
        boolean useEagerMode = getSystemProperty("com.ebay.LazyInit.eagerMode", false);
        if (!useEagerMode) {
        	loadNow = getRealNonLazyModules(nonLazyModulesMap);
        	// An empty array and null both mean there is no configured subset.
        	hasRealEagerModules = (loadNow != null && loadNow.length > 0);
        }

        if (hasRealEagerModules) {
        	// initialize real eager modules first
	        context.out("LazyInit Initializing the REAL eager modules.");
	        String lazyInitTag = initTag + "(lazyinit: REAL eager modules)";
	        for (ModuleInterface m : loadNow) {
	            getLogger().log(LogLevel.ERROR, "REAL eager module: " + m.getClass());			        	
	        }
	        // A null characteristic makes initializeModules drop modules that are already
	        // initialized.
	        context.setCharacteristic(null);
	        initializeModules(context, loadNow, 0, lazyInitTag, "REAL Eager Modules");
        }

        // initialize regular eager modules
        context.out("LazyInit Initializing the eager modules.");
        String lazyInitTag = initTag + "(lazyinit: eager modules)";
        // Force lazy init characteristic if the real eager modules were initialized
        if (hasRealEagerModules) {
    	   // FORCE_LAZY_INIT is neither null nor NONE, so initializeModules passes every declared
    	   // eager module to the processor, including the ones just initialized in the first pass.
    	   context.setCharacteristic(CharacteristicEnum.FORCE_LAZY_INIT);
        } else {
	        context.setCharacteristic(null);
        }
        // HashMap values have no defined order, so this array's order is unspecified.
        ModuleInterface[] modulesDeclaredNonLazy = nonLazyModulesMap.values().toArray(new ModuleInterface[0]);
        initializeModules(context, modulesDeclaredNonLazy, lazyInitTag, "Eager Modules");

        // =============================================================
        // Always force initialize modules with registered commands 
        // =============================================================
        context.out("LazyInit Doing lazy initialization with characteristic:"
        			+ CharacteristicEnum.REGISTER_COMMANDS.getName());
        ModuleInterface[] modsToInit = 
        	modulesWithInitializables.toArray(new ModuleInterface[0]);
        lazyInitTag = initTag + "(lazyinit: register commands)";
        // REGISTER_COMMANDS also turns off the skipping of initialized modules, so each module
        // found by the registration scan is handed to the processor.
        context.setCharacteristic(CharacteristicEnum.REGISTER_COMMANDS);
        initializeModules(context, modsToInit, lazyInitTag, "Registered Commands");

        // =============================================================
        // Always force initialize modules with initializables tagged with
        // characteristic NO_LAZY_INIT
        // =============================================================
        context.setCharacteristic(null);
        context.out("LazyInit Doing lazy initialization with characteristic:"
        			+ CharacteristicEnum.NO_LAZY_INIT.getName());
        modsToInit = 
        	modulesWithNoLazyInitializables.toArray(new ModuleInterface[0]);
        lazyInitTag = initTag + "(lazyinit: NO_LAZY_INIT)";
        // The same rule applies to NO_LAZY_INIT: modules are not filtered by state.
        context.setCharacteristic(CharacteristicEnum.NO_LAZY_INIT);
        initializeModules(context, modsToInit, lazyInitTag, "Eager Initializables");
        
        // Reset characteristic
        context.setCharacteristic(null);

        // Registered only after all the foreground phases have run.
        Registration.registerComponent(InitializationModuleStatus.getInstance());
        
        // if needed do background init to init modules that were used in last init
        initializeInBackground(context, topLevelModules, initTag);
    }
    
    /**
     * Non blocking call to initialize favorite modules based on last run update to ModuleUsageMonitor.
     */
    private void initializeInBackground(
    		InitializationContext context, 
    		ModuleInterface[] topLevelModules, String initTag) {

    	// The run counter is incremented before the previous run's apps are read.
    	ModuleUsageMonitor.getInstance().incrementRun();
    	Set<String> favoriteApps = ModuleUsageMonitor.getInstance().getAppsFromPreviousRun(1);
    	// If no apps were recorded, no background thread is started.
    	if (favoriteApps.size() == 0) {
    		return;
    	}
    	
    	Set<ModuleInterface> favoriteModules = new HashSet<ModuleInterface>();
    	// Each entry is a package name stored by addToFavorites; findTopModulesWithPrefix resolves
    	// it to the matching top-level modules.
    	for (String appPrefix : favoriteApps) {
    		Set<ModuleInterface> appModules = findTopModulesWithPrefix(appPrefix);
    		favoriteModules.addAll(appModules);
    	}
    	
        // Modules already initialized by the foreground phases are dropped; if none remain, no
        // thread starts.
        ModuleInterface[] modsToInit = getUninitializedModules(favoriteModules).toArray(new ModuleInterface[0]); 
    	if (modsToInit.length <= 0) {
    		return;
    	}
    	
        // The background init uses its own context
        InitializationContext ctx = new ParallelInitializationContext() {
         	// The background context sends its progress messages to the logger at INFO level.
         	@Override
        	public void out(String message) {
        		getLogger().log(LogLevel.INFO, message);
        	}
        };
        
        Thread t = new ModuleInitThread(ctx, modsToInit, initTag);
        // Minimum priority, so this work yields to foreground threads where the scheduler honours
        // priorities.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    
    /**
     * An inner class, so it calls the outer instance's initializeModules and shares ipMonitor.
     * Each module is initialized in its own call, so foreground callers can take the lock between
     * modules.
     */
    private class ModuleInitThread extends Thread {
    	private InitializationContext m_context;
    	private ModuleInterface[] m_modsToInit;
    	
    	ModuleInitThread(InitializationContext context, ModuleInterface[] modulesToInit, String initTag) {
    		m_context = context;
    		m_modsToInit = modulesToInit;
    	}
    	
        @Override
        public void run() {
    		ModuleInterface[] singleModuleArr = new ModuleInterface[1];
        	String moduleName = null;
        	try {
                // The try block surrounds the whole loop, so the first failure ends the thread and
                // the remaining modules are left for command-driven initialization.
                for(int i = 0; i < m_modsToInit.length; i++) {
                	singleModuleArr[0] = m_modsToInit[i];
    	        	moduleName = singleModuleArr[0].getClass().getName();
    	        	System.out.println("Background ModuleInitThread initializing '" + moduleName + "' {");
    	        	long startTime = System.currentTimeMillis();
    	        	// getClass() here is the thread class, so the tag is that class name followed
    	        	// by the module class name in parentheses.
    	        	String lazyInitTag = getClass().getName() + "(" + moduleName + ")";
    	        	initializeModules(m_context, singleModuleArr, lazyInitTag, "");
    	        	long endTime = System.currentTimeMillis();
    	        	System.out.println("Background ModuleInitThread initializing '" + moduleName + "' } DONE - time " + 
    	        			           (endTime - startTime) + "ms");
    	        }
        	}
        	catch (Throwable t) {
        		final String message = "Background init failed when initing for top-level module:" + moduleName + ".";
        		// The failure is reported and logged but not rethrown, so the thread simply ends.
        		handleInitProblem(t, message);
        	}
        }    	
    }
    
    /**
     * Uses the same default preference of 0 that doInitialize passes explicitly for the configured
     * subset.
     */
    private void initializeModules(
    	InitializationContext context, 
    	ModuleInterface[] modulesToInit,
    	String initTag,
    	String componentTag)
    throws InvalidModuleSetException {
    	initializeModules(context, modulesToInit, 0, initTag, componentTag);
    }
    
    private void initializeModules(
    	InitializationContext context, 
    	ModuleInterface[] modulesToInit,
    	int preference,
    	String initTag,
    	String componentTag)
    throws InvalidModuleSetException {

    	synchronized (ipMonitor) {
    		ModuleInterface[] mods;
    		// With a characteristic other than null or NONE, modules are passed through unchanged.
    		// Otherwise, already-initialized modules are dropped: for example, [A initialized, B
    		// not] becomes [B].
    		if ((context.getCharacteristic() != null)  
			    && !context.getCharacteristic().equals(CharacteristicEnum.NONE)) {
    			mods = modulesToInit;
        	}
        	else {
        		// Going through a HashSet loses the caller's array order.
        		mods = getUninitializedModules(Arrays.asList(modulesToInit)).toArray(new ModuleInterface[0]);
        	}

        	// When nothing remains, the method returns before any processor is created or
        	// recorded.
        	if (mods.length == 0) {
    			return;
    		}
    		
        	// The property is read on every call, so the choice between parallel and serial can
        	// differ from call to call.
        	boolean parallelInitEnabled = getSystemProperty("com.ebay.ParallelInit", false);
        	InitializationProcessorIntf initializationProcessor;        	
    		if (parallelInitEnabled) {
    			context.out("**** Doing NEW PARALLEL initialization for init tag " + initTag + "****");
    			// The parallel processor receives neither preference nor componentTag; only the
    			// serial factory uses them.
    			initializationProcessor = new ParallelInitProcessor(mods, initTag, "", context);
    			m_initializationProcessors.add(initializationProcessor);
    			initializationProcessor.initialize(context);
    		} else {
    			context.out("**** Doing SERIAL initialization for init tag " + initTag + "****");
    			initializationProcessor = 
    				InitializationProcessorFactory.getInitializationProcessor(
    						mods, preference, initTag, componentTag);
    			m_initializationProcessors.add(initializationProcessor);
    			initializationProcessor.initialize(context);
    		}
        }
    }
    
    private void handleInitProblem(Throwable throwable, String details) {
    	
    	// The failure goes to the error reporter first, then to the log below with the full stack
    	// trace.
    	InitErrorReporter.reportExceptionWithDetails(details, throwable);

    	// log with the full stack trace
    	String complaint = details + " exception: " + StringUtils.serializeStackTrace(throwable);
    	getLogger().log(LogLevel.ERROR, complaint);
    }

    /**
     * Stores the package names of the given modules as the current run's apps.
     * initializeInBackground reads the previous run's apps from the same monitor.
     */
    private void addToFavorites(Collection<ModuleInterface> modules)
    {
    	Set<String> appPrefixes = new HashSet<String>();
    	for (ModuleInterface  o : modules) {
    		String currentPackage = o.getClass().getPackage().getName();
    		appPrefixes.add(currentPackage);
    	}
    	ModuleUsageMonitor.getInstance().addAppsToCurrentRun(appPrefixes);
        
    }
    
    /**
     * Initializes modules for the given command, if they are not already initialized.
     * 
     * @param commandName Command for which modules should be initialized
     * @param info Characteristic information attached to command class.
     */
    public void initializeForCommand (String commandName, Object info) {
        // SHORTCUT - Skip if already initialized for this command
        if (m_commandsInitialized.get(commandName) != null) {
            // This check runs without a lock, so two threads can both miss for the same command
            // and both go on to the initialization path.
            if (getLogger().isDebugEnabled()) {
                String mesg = "LazyInit INFO! Already initialized for: " + commandName;
                getLogger().debug(mesg);
            }
            return;
        }
        
        // Check info Object
        if (!checkInfoObject(info, commandName)) {
            return;
        }
        
        // Pause thread alloc tracing so our own allocations are not tracked
        try {
            // Tracing is resumed in the finally block even when initialization throws.
            MemTrace.getInstance().pauseThreadAllocTracing();

        	// checkInfoObject has confirmed a Set, but its elements are not checked; a non-module
        	// element fails on first use.
        	@SuppressWarnings("unchecked")
			Set<ModuleInterface> modulesList = (Set<ModuleInterface>) info;
            
            // Top-level modules belonging to the same application as the given modules
            Set<ModuleInterface> appModules = getAppModules(modulesList);

            // Computed before ipMonitor is taken, so it can include modules that another thread
            // finishes in the meantime.
            Set<ModuleInterface> modulesToInitNow = getUninitializedModules(appModules);
            
            // The command is marked on this path as well, and its modules are recorded as
            // favorites.
            if (modulesToInitNow.size() == 0) {
            	String mesg = "LazyInit INFO! All needed modules have been initialized for:" + commandName;
            	System.out.println(mesg);
            	getLogger().debug(mesg);
            	addToFavorites(appModules);
            	m_commandsInitialized.put(commandName, Boolean.TRUE);
            }
            else {
            	initializeModulesForCommand(commandName, info, modulesToInitNow);
            }
        }
        finally {
            // Resume thread alloc tracing
            MemTrace.getInstance().resumeThreadAllocTracing();
        }
    }

    /**
     * The method is synchronized and also takes ipMonitor, so callers hold both the instance lock
     * and the shared monitor while modules initialize.
     */
    private synchronized void initializeModulesForCommand(
            		String commandName, Object info,
            		Set<ModuleInterface> modulesToInitNow) {

    	synchronized (ipMonitor) {
            String mesg = "LazyInit INFO! Initializing for: " + commandName +
                " modules:" + modulesToInitNow.toString();

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(mesg);
            }
        	
            ModuleInterface[] modules = 
        		modulesToInitNow.toArray(new ModuleInterface[0]);
        	        	
            ++s_callCount;
            
            try {
            	// For example, the third call for the command "view" gets a tag of the class name
            	// followed by "_3(view)".
            	String initTag = getClass().getName() + "_" + s_callCount + "(" + commandName + ")";
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("LazyInit lazy initing with tag:" + initTag);                	
                }
                // Clears the logging context before the processor runs on this thread.
                LoggingContext.resetContext();
                ParallelInitializationContext initContext = new ParallelInitializationContext();
                	                	
                initializeModules(initContext, modules, initTag, "");
            }
            // Report the problem and pass it on to the caller.
            catch (InvalidModuleSetException e) {
                // The checked exception is wrapped in InitializationException so it can leave this
                // method, which declares no checked exceptions.
                handleInitProblem(e, INIT_ERROR_MSG + commandName + ".");
            	throw new InitializationException(e);
            }
            catch (RuntimeException e) {
                // Runtime exceptions and Errors are reported and rethrown unchanged; the command
                // is not marked, so a later call tries again.
                handleInitProblem(e, INIT_ERROR_MSG + commandName + ".");
                throw e;
            }
            catch (Error e) {
                handleInitProblem(e, INIT_ERROR_MSG + commandName + ".");
                throw e;
            }
            
            // Reached only when initialization did not throw.
            m_commandsInitialized.put(commandName, Boolean.TRUE);
        }
    }
    
    private boolean checkInfoObject(Object info, String commandName) {
        if (info == null) {
            String complaint = "LazyInit: COULD NOT FIND CHARACTERISTIC INFO for: " + commandName;
            System.out.println("ERROR! " + complaint);
        	getLogger().log(LogLevel.ERROR, complaint);
        	return false;
        }
        // The info must be the Set of modules built by the registration scan in doInitialize.
        if (!(info instanceof Set)) {
            String complaint = "LazyInit: CHARACTERISTIC INFO not a Set for: " + commandName;
            System.out.println("ERROR! " + complaint);
        	getLogger().log(LogLevel.ERROR, complaint);
        	return false;    	
        }
        return true;
    }
    
    private String getParentPackage(String packageName) {
    	// The trailing dot is kept so that prefix matching stays on package boundaries. For
    	// example, "a.b.biz" gives "a.b."; a name without dots, such as "app", gives "app.".
    	int lastDot = packageName.lastIndexOf(".");
    	if (lastDot >= 0) {
            String parentPackage = packageName.substring(0, lastDot + 1);
            return parentPackage;
    	}
    	else {
    		return packageName + ".";
    	}

    }

    private Set<ModuleInterface> getAppModules(Set<ModuleInterface> modules) {
            
        // Set of top-level modules for these modules
        Set<ModuleInterface> topModules = new HashSet<ModuleInterface>();
        
        // Each module's package is widened to the top-level modules of its application, and the
        // results are merged in the set.
        for (ModuleInterface mi : modules) {
            // Get the package-name storing the module class
            String currentPackage = mi.getClass().getPackage().getName();
            Set<ModuleInterface> appModules = findTopModulesWithPrefix(currentPackage);
            topModules.addAll(appModules);
        }
        
        return topModules;
    }

    private Set<ModuleInterface> getUninitializedModules(Collection<ModuleInterface> modules) {
        Set<ModuleInterface> uninitializedModules = new HashSet<ModuleInterface>();
        for (ModuleInterface mi : modules) {
            // Any state other than INITAILIZED counts as uninitialized, so modules still being
            // initialized are returned too.
            if (mi.getInitializationManager().getState() != InitializationState.INITAILIZED) {
                uninitializedModules.add(mi);
            }
        }
        return uninitializedModules;    	
    }
    
    private Set<ModuleInterface> findTopModulesWithPrefix(String modulePrefix) {

    	// Determine package to match top-level modules against
        String packageToCheck = null;
        // "x.y.biz" widens to "x.y.", which matches x.y.pres modules as well. "x.y.svc" only
        // matches classes under "x.y.svc.".
        if (shouldLoadHigherLevelModules(modulePrefix)) {
            packageToCheck = getParentPackage(modulePrefix);
        }
        else {
            packageToCheck = modulePrefix + ".";
        }
        
        // Find top level modules belonging to package
        Set<ModuleInterface> matchingModules = new HashSet<ModuleInterface>();
        // m_topLevelModules is set by doInitialize, so that method must have run before any prefix
        // lookup.
        for (ModuleInterface mi : m_topLevelModules) {
            if (mi.getClass().getName().startsWith(packageToCheck)) {
                matchingModules.add(mi);
            }
        }
        
        return matchingModules;
    }
    
    private boolean shouldLoadHigherLevelModules (String modulePrefix) {
        boolean shouldLoad = false;
        String[] packageNamesToInclude = {".biz", ".pres"};
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("shouldLoadTopLevelModules() - Module Prefix is - " + modulePrefix);
        }
        for (String pName : packageNamesToInclude) {
            // This is a suffix match with a leading dot: "a.biz" qualifies, but "a.xbiz" does not.
            if (modulePrefix.endsWith(pName)) {
                shouldLoad = true;
                break;
            }
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("shouldLoadTopLevelModules() - Should Load - " + shouldLoad);
        }
        
        return shouldLoad;
    }

    private List<Initializable> getInitializables(CharacteristicEnum characteristic,
                                                  ModuleInterface module) {
        // Results are cached per characteristic and per module, so each module's list is built
        // once and later calls return the cached list.
        Map<ModuleInterface, List<Initializable>> initMapForCharacteristic = 
        	m_initializablesMap.get(characteristic);
        if (initMapForCharacteristic == null) {
        	initMapForCharacteristic = new HashMap<ModuleInterface, List<Initializable>>();
        	m_initializablesMap.put(characteristic, initMapForCharacteristic);
        }
        
        List<Initializable> initializables = initMapForCharacteristic.get(module);
        if (initializables != null) {
            return initializables;
        }
        
        InitializationManagerInterface mgr = module.getInitializationManager();
        ModuleInterface[] dependentModules = mgr.getDependentModules();

        // Get initializables Tagged with characteristic
    	@SuppressWarnings("unchecked")
		List<Initializable> initList = Arrays.asList(
				mgr.getInitializablesWithCharacteristic(characteristic)
                );

    	// The list from Arrays.asList has a fixed size and would reject addAll, so it is copied
    	// into an ArrayList first.
    	List<Initializable> fullInitListForModule = new ArrayList<Initializable>(initList);
        
        if (dependentModules != null) {
            for (ModuleInterface mod : dependentModules) {
                // Recursively add all dependent initializables
            	List<Initializable> depInitList = getInitializables(characteristic, mod);
            	fullInitListForModule.addAll(depInitList);
            }
        }

        // The list is cached only after the recursion over dependencies has finished.
        initMapForCharacteristic.put(module, fullInitListForModule);
        
        return fullInitListForModule;
    }     
    
    /**
    * Shuts down all initialization processors and flushes the module usage data.
    */
    public void shutdown (InitializationContext context) {
      // Every processor recorded since startup is shut down in the order it was created, and only
      // then is usage data flushed.
      for (InitializationProcessorIntf ip : m_initializationProcessors) {
        ip.shutdown(context);
      }
      ModuleUsageMonitor.getInstance().flush();
    }
    
    /**
     * Looks up the system property specified in propertyName. If found returns
     * true or false depending on its value. If the property is not found then the
     * defaultValue is returned.
     * 
     * @param propertyName The name of the system property. Must not be null.
     * @param defaultValue The default value for this property.
     * @return the property value as boolean, or defaultValue
     */
    private static boolean getSystemProperty(String propertyName, boolean defaultValue) {
    	// "TRUE" gives true and "false" gives false; any other value, such as "yes", leaves the
    	// default. A Throwable from the lookup, such as a SecurityException, is logged at WARN and
    	// the default is returned.
    	boolean result = defaultValue;
    	try {
			String property = System.getProperty(propertyName);
			if (property != null) {
				if (property.equalsIgnoreCase("true")) {
					result = true;
				} else if (property.equalsIgnoreCase("false")) {
					result = false;
				} else {
					// continue and return defaultValue
				}
			}
    	} catch (Throwable e) {
    		// return default value
    		String[] params = {propertyName, "" + defaultValue};
			final Message msg = new Message(MessageId.EXCEPTION_OCCURED_DURING_INITIALIZATION, params);
			getLogger().log(LogLevel.WARN, msg);
    	}
    	return result;
   }
}
