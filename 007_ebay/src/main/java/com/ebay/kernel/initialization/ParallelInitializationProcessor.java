package com.ebay.kernel.initialization;

import com.ebay.kernel.cmdrunner.CommandRejectedException;
import com.ebay.kernel.cmdrunner.CommandRunner;
import com.ebay.kernel.cmdrunner.CommandRunnerFactory;
import com.ebay.kernel.cmdrunner.CommandRunnerPropertyBean;
import com.ebay.kernel.cmdrunner.ResponseCommand;
import com.ebay.kernel.cmdrunner.ResponseCommandTracker;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.util.RopeBuffer;
import com.ebay.kernel.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class's purpose is to handle shutting down and starting up modules, as
 * well as ordering them, and shutting them down in the opposite way
 * they were started up.
 */
public abstract class ParallelInitializationProcessor implements InitializationProcessorIntf
{
  /**
   * The toplevel modules to initialize
   */
	private final ModuleInterface[] m_topLevelModules;

  /**
   * Initialization order
   */
  private final ArrayList m_initOrder;

  /**
   * The highest index into the init order list
   * that has been queued for initialization.. index is incremented
   * as each module is handed to the command runner.
   */
  private int m_highestInitIndex = 0;

  /**
   * The initialization state
   */
  private InitializationState m_state = InitializationState.PRISTINE;  

  /**
   * Each entry is one level: a list of modules whose dependencies all sit in earlier levels.
   * initialize clears this field in its finally block.
   */
  private ArrayList m_chunkList;  
  private String m_tag;    


  /**
   * Constructor
   * 
   * The module list (array) passed into the constructor
   * must contain all the modules to initialize.
   *
	 * @param topLevelModules the top level modules to initialize
	 * @exception InvalidModuleSetException
	 */
	protected ParallelInitializationProcessor(ModuleInterface[] topLevelModules)
    throws InvalidModuleSetException
	{
		this(topLevelModules, "");
	}


  /**
	 * Constructor
	 * 
   * The list passed into the constructor
   * must contain all the modules to initialize.
	 * @param topLevelModules the top level modules to initialize
	 * @param tag a unique id, can be "", never null.
	 * @exception InvalidModuleSetException
	 */
	protected ParallelInitializationProcessor(ModuleInterface[] topLevelModules,
																String tag)
    throws InvalidModuleSetException
	{
    if (topLevelModules == null || topLevelModules.length == 0) {
      throw new EmptyModuleSetException();
    }

		m_topLevelModules = topLevelModules;

		// Maps every reachable module, top level or reached through dependencies, to its direct
		// dependencies. It is never null-valued: a missing dependency array is stored as an empty
		// one.
		Map moduleMap = getExpandedMapOfInitManagers(m_topLevelModules);

    m_chunkList = new ArrayList(15);
    // Fills m_chunkList as a side effect. Levels and m_initOrder are built in the same sequence,
    // so counting modules level by level gives positions in m_initOrder. A dependency cycle throws
    // here, so the object is never constructed.
    m_initOrder = calcInitOrder(moduleMap, m_chunkList);
    m_tag = tag;
	}


  /**
   * Gets the state of initialization
   *
   * @return the the InitializationState
   */
   public synchronized InitializationState getState() {
     return m_state;
   }


  /**
	 * Initialize the modules. This method should be used when
	 * initializing a set of modules for the first time.
	 * <p>
	 * @param context the initialization context. The ParallelInitializationContext
   *                for parallel initialization which extends 
   *                InitializationContext
	 * @throws InitializationException if an exception occurred
   *         during initialization.
	 * @throws NullPointerException if context is null.
	 */
	public synchronized void initialize(InitializationContext context)
   throws InitializationException
  {
    if (context == null) {
      throw new NullPointerException();
    }

    CommandRunner cmdRunner = CommandRunnerFactory.createCommandRunner(
      new CommandRunnerPropertyBean("ParallelInit",
                              5,    // int isolationLevel
                              5,    // int resizeInterval - size of pool
                              30000, //  int keepAliveTime - wait time to shrink pool
                              300000,   //  int suspendShutdownDelay - wait time to shutdown suspended
                              1000000,   //  inQueueSize,
                              120000,      // coordinatorTimeout - wait time for coordinator
                              Integer.MAX_VALUE));
    // An empty tag falls back to the class name, used only in log output and the status property.
    String initTag = m_tag.equals("")? this.getClass().getName() : m_tag;
    try {
      printModuleInitOrder(context);
      ArrayList notifyUponInitDoneMgrsList = new ArrayList(5);
      context.out("initializing '" + initTag + "' {");
      long startTime = System.currentTimeMillis();
      int initIndex = 0;
      int size = m_chunkList.size();
      for (int i = 0; i < size; i++) {
        List modulesToLoadNext = (List)m_chunkList.get(i);
        Iterator iter = modulesToLoadNext.listIterator();

        context.out("initializing Level:" + i + " having " +
                      modulesToLoadNext.size() + " Modules");
        ResponseCommandTracker rct = new ResponseCommandTracker();
        List commands  = new ArrayList(modulesToLoadNext.size());
        long sTime = System.currentTimeMillis();
        while (iter.hasNext()) {
          ModuleInterface module = (ModuleInterface)iter.next();
                    
          InitializationManagerInterface initManager =
            module.getInitializationManager();

          // Counts modules handed to the runner across all levels. shutdown starts from
          // m_highestInitIndex, so modules of levels never reached are not shut down. For example,
          // levels of 3 and 2 modules that fail in level 0 leave the index at 3, and shutdown
          // visits positions 2, 1, 0.
          initIndex++;
          if (initIndex > m_highestInitIndex) {
            m_highestInitIndex = initIndex;
          }

          ResponseCommand cmd = new ModuleInitCommand(initManager, context,
                                                      module);
          commands.add(cmd);                     
          rct.add(cmd);
          cmdRunner.add(cmd, "ModuleInitCommand");

          context.out("Added module:" + module.getClass().getName());
          if (initManager.isNotifyUponInitDone()) {
            notifyUponInitDoneMgrsList.add(initManager);
          }
        } // end while

        // wait until every module of this level has finished
        synchronized (rct) {
          // Barrier between levels. The next level depends on this one, so it must not start
          // before every command here reports done. The loop re-checks after each wake-up.
          while(!rct.isAllDone()) {
            rct.wait();
          }
          // Any failed module throws InitializationException, so later levels, parallel-work
          // checks and notifications are skipped.
          if (!rct.isAllSuccessful()) {
            checkCommandRunnerWork(commands);
          }
        }
          
        long eTime = System.currentTimeMillis();
        context.out("DONE Level:" + i + " " + (eTime - sTime) + "ms");

      } // end for

      // Failures reported by work that modules started through a ParallelInitializationContext
      // surface here, after all levels have finished.
      checkParallelWork(context);

      // Notifications run only after every level and the parallel-work check succeeded, in the
      // order the modules were queued.
      Iterator notifyUponInitDoneMgrsListIter = notifyUponInitDoneMgrsList.iterator();
      InitializationManagerInterface initMgr = null;
      while (notifyUponInitDoneMgrsListIter.hasNext()) {
        initMgr = (InitializationManagerInterface)notifyUponInitDoneMgrsListIter.next();
        initMgr.notifyInitDone();
      }
      long endTime = System.currentTimeMillis();
      context.out("initializing '" + initTag
                             + "' } DONE - time " + (endTime - startTime) + "ms");
      // This must stay the last state change in the try block; the finally block treats any other
      // state as failure.
      m_state = InitializationState.INITAILIZED;
      Map prop = new HashMap(2);
      prop.put("InitTag", initTag);
      prop.put("InitProcessorTime", "" + (endTime - startTime));
      InitializationStatus.getInstance().addProperty(prop);
      Registration.registerComponent(InitializationStatus.getInstance());
    } catch (CommandRejectedException cre) {
      throw new InitializationException(cre);
    } catch (InterruptedException ie) {
      throw new InitializationException(ie);
    } finally {
      // Runs on success and on every exception, so pool threads never outlive this call.
      cmdRunner.shutdown();
        
      if (m_state != InitializationState.INITAILIZED) {
        m_state = InitializationState.INITAILIZED_FAILED;
        context.out("initializing FAILED '" + initTag
                               + "' }");
      }

      // The levels are dropped after the first initialize, successful or not.
      m_chunkList = null;                               
    }

  }

  /**
   * Logs each failed module, at FATAL for an Error and ERROR otherwise, then throws one
   * InitializationException naming them all. It returns normally when every command succeeded.
   */
  private void checkCommandRunnerWork(List commands)
  {
    Logger logger = Logger.getInstance(getClass());
    RopeBuffer failedWorkClassesString = new RopeBuffer();
    Iterator iter = commands.iterator();
    boolean hasFailures = false;
    while (iter.hasNext()) {
      ModuleInitCommand command = (ModuleInitCommand)iter.next();
      if (command.isSuccess()) {
        continue;
      }
      hasFailures = true;
      Throwable exception = command.getError();
      ModuleInterface module = command.getModule();
      String complaint = module.getClass().getName() + " had exception " +
                                  StringUtils.serializeStackTrace(exception);
      failedWorkClassesString.append(complaint);

      if (iter.hasNext()) {
        failedWorkClassesString.append(", ");
      }

      LogLevel logLevel = (exception instanceof Error)
                                  ? LogLevel.FATAL : LogLevel.ERROR;
      logger.log(logLevel, complaint);
    }

    if (!hasFailures) {
      return;
    }

    Message message = new Message(MessageId.EXCEPTION_OCCURED_DURING_INITIALIZATION,
                                  Args.with(failedWorkClassesString.toString()));

    throw new InitializationException(message);                                   
  }


  private void checkParallelWork(InitializationContext context)
  {
    // A plain InitializationContext collects no work exceptions, so there is nothing to check.
    if (!(context instanceof ParallelInitializationContext)) {
      return;
    }

    ParallelInitializationContext parallelContext =
              (ParallelInitializationContext)context;

    ParallelInitializationContext.WorkExceptionIterator iter = 
        parallelContext.getWorkExceptions();
                  
    if (!iter.hasNext()) {
      return;
    }                  
                  
    Logger logger = Logger.getInstance(getClass());
    
    RopeBuffer failedWorkClassesString = new RopeBuffer();
    while (iter.hasNext()) {
      ParallelInitializationContext.WorkExceptionInfo exceptionInfo
        = iter.next();

      Throwable exception = exceptionInfo.getException();
      String complaint = exceptionInfo.getWorkTag() + " had exception " +
                                  StringUtils.serializeStackTrace(exception);
      failedWorkClassesString.append(complaint);

      if (iter.hasNext()) {
        failedWorkClassesString.append(", ");
      }

      LogLevel logLevel = (exception instanceof Error)
                                  ? LogLevel.FATAL : LogLevel.ERROR;
      logger.log(logLevel, complaint);
    }

    Message message = new Message(MessageId.PARALLEL_WORK_EXCEPTION,
                                  Args.with(failedWorkClassesString.toString()));

    throw new InitializationException(message);                                
  }


  private void printModuleInitOrder(InitializationContext context)
  {
    Iterator iter = m_initOrder.listIterator();
    int i = 0;
    context.out("module init order:");
    while (iter.hasNext()) {
      ModuleInterface module = (ModuleInterface)iter.next();
      context.out(i + ":  " + module.getClass().getName());
      i++;
    }
  }

	/**
	 * Shutdown the modules
	 * <p>
	 * @param context the initialization context.
	 * @throws NullPointerException if context is null.
	 */
	public synchronized void shutdown(InitializationContext context)
  {
    if (context == null) {
      throw new NullPointerException();
    }
    try {
      // Walks m_initOrder backwards from the highest queued position, the reverse of start-up
      // order. The index is decremented only after doShutdown returns, so when doShutdown throws,
      // the failing module is first again on the next call.
      ListIterator iter = m_initOrder.listIterator(m_highestInitIndex);
      while (iter.hasPrevious()) {
        ModuleInterface module = (ModuleInterface) iter.previous();
				InitializationManagerInterface initManager =
          module.getInitializationManager();

        initManager.doShutdown(context);
        m_highestInitIndex--;
      }
      m_state = InitializationState.SHUTDOWN;
    } finally {
      // Reached with an exception in flight from doShutdown; the state records the failure and the
      // exception still propagates.
      if (m_state != InitializationState.SHUTDOWN) {
        m_state = InitializationState.SHUTDOWN_FAILED;
      }
    }
   	 
	}

  /**
   * Calculates an init ordering of the modules from the modules list.
   * <p>
   * NOTE:  Cycles within the modules are not allowed, and will result in
   *        an exception being throw.
   * <p>
   * @param moduleMap a map containing the module initialization
   *            dependencies. The key is a module to initialize, and
   *            and object containing an array of modules that
   *            must be initialized before it can be initialized is
   *            stored as the value.
   * @return an array list containing the modules in the init order.
   * @throws CycleInModulesException
   */
  private static ArrayList calcInitOrder(Map moduleMap, ArrayList outChunkList)
    throws InvalidModuleSetException
  {
    // Leveled topological sort. Each pass takes every remaining module whose dependencies are all
    // placed. For example, if A and C depend on B, pass 1 yields {B} and pass 2 yields {A, C}.
    // Order within a level follows HashMap iteration.
    Map uncalculatedManagers = new HashMap(moduleMap);
    ArrayList initOrderList = new ArrayList(moduleMap.size());
    Map calculatedHash = new HashMap(moduleMap.size());
    while (uncalculatedManagers.size() > 0) {
      Iterator keyIter = uncalculatedManagers.keySet().iterator();

      // Modules found in this pass are held apart until the scan ends, so modules in the same pass
      // never satisfy each other and share a level.
      Vector newlyCalculated = new Vector();
      while (keyIter.hasNext()) {
        ModuleInterface module = (ModuleInterface) keyIter.next();
        ModuleInterface[] dependents =
                (ModuleInterface[])uncalculatedManagers.get(module);
        boolean allDependentsInHash = areAllInMap(dependents, calculatedHash);

        if (allDependentsInHash) {
          newlyCalculated.add(module);
        }
      } // end while

      // No progress while modules remain means each remaining module waits on another remaining
      // one. The message lists all remaining modules, not only the cycle members.
      if (newlyCalculated.size() == 0) {
        RopeBuffer buf = new RopeBuffer();
        buf.append("cycle in modules:  ");
        Iterator iter = uncalculatedManagers.keySet().iterator();
        while(iter.hasNext()) {
          buf.append(iter.next());

          if (iter.hasNext()) {
            buf.append(", ");
          }
        }
        throw new CycleInModulesException(buf.toString());
      }

      // add the newly calculated to the init order
      Iterator newCalcIter = newlyCalculated.iterator();
      // The Vector itself becomes the level list used by initialize.
      outChunkList.add(newlyCalculated);
      while (newCalcIter.hasNext()) {
        ModuleInterface module = (ModuleInterface) newCalcIter.next();
        initOrderList.add(module);
        // Only key presence is checked, so the value is null.
        calculatedHash.put(module, null);
        uncalculatedManagers.remove(module);
      } // end while

    } // end while


    return initOrderList;

  } // calcInitOrder


  /**
   * An empty dependency array returns true, placing such modules in the first pass.
   */
  private static boolean areAllInMap( ModuleInterface[] dependents, Map map )
  {
    for ( int i = 0; i < dependents.length; i++ )
    {
      if ( !map.containsKey( dependents[i] ) )
      {
        return false;
      }
    }

    return true;
  } // areAllInMap


  private Map getExpandedMapOfInitManagers(ModuleInterface[] topLevelModules)
    throws InvalidModuleSetException
  {
    if (topLevelModules == null || topLevelModules.length == 0) {
      throw new RuntimeException("assertion failed");
    }
    Map moduleMap = new HashMap( 50 );
    for ( int i = 0; i < topLevelModules.length; i++ ) {
      addModuleAndDependentsToMap( topLevelModules[i], moduleMap );
    }

    return moduleMap;
  } // getExpandedMapOfInitManagers()


	private void addModuleAndDependentsToMap(ModuleInterface module,
																					Map moduleMap)
    throws NullModuleException
	{
    if (module == null) {
      throw new NullModuleException();
    }

    // Already-visited modules stop the recursion. This also ends recursion on cycles, which
    // calcInitOrder reports later.
    if (moduleMap.containsKey(module)) {
      return;
    }

    ModuleInterface[] dependentModules =
      module.getInitializationManager().getDependentModules();

    if (dependentModules == null) {
      moduleMap.put( module, new ModuleInterface[0]);
    } else {
      // The entry is stored before recursing, so a module listing itself returns at the visited
      // check instead of recursing forever.
      moduleMap.put(module, dependentModules);
      for ( int i = 0; i < dependentModules.length; i++ ) {
        ModuleInterface depenentModule = dependentModules[i];
        if (depenentModule == null) {
          throw new NullModuleException("parent:  '" +
                                        module.getClass().getName() + ", " +
                     "check to make sure that the module is not " +
                     "refering to itself");
        }
        addModuleAndDependentsToMap(depenentModule, moduleMap);
      }
    }
	}


  /**
   * The initialization manager command that gets inserted into
   * the threadpool to initialize the modules in a worker thread
   * and pass the results back
   *
   */
  private class ModuleInitCommand extends ResponseCommand
	{
	  private InitializationManagerInterface m_im;
    private InitializationContext m_context;
    private ModuleInterface m_module;

		/**
		 * The initialization manager command that gets inserted into
		 * the threadpool
		 *
		 * @param im initialization manager
		 * @param context context to store errors in
		 * @param module module to initialize, used for tracing
		 */
		ModuleInitCommand(InitializationManagerInterface im,
                     InitializationContext context,
                     ModuleInterface module)
		{
      m_module = module;
		  m_im = im;
      m_context = context;
		}

    /**
     * Gets the module.  A module object may be stored
     * within this command so users can determine
     * which modules exactly failed, if the command failed.
     *
     * @return the module.
     */
    public ModuleInterface getModule() {
      return m_module;      
    }

		/**
		 * Do the initialization
		 */
		public void execute()
    {
      try {
        m_im.doInitialize(m_context);
        setSuccess(true);
      } catch (Throwable t) {
        setError(t);
        setSuccess(false);
      } finally {
        // Set whether doInitialize succeeded or threw, so completion is always marked.
        done = true;
      }
    }
  } // end ModuleInitCommand
}
