package com.ebay.kernel.service.invocation.helper;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.cmdrunner.CommandRunner;
import com.ebay.kernel.cmdrunner.CommandRunnerFactory;
import com.ebay.kernel.cmdrunner.CommandRunnerPropertyBean;
import com.ebay.kernel.cmdrunner.ResponseCommand;
import com.ebay.kernel.cmdrunner.ResponseCommandTracker;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManager;
import com.ebay.kernel.service.invocation.client.exception.BaseClientSideException;
import com.ebay.kernel.service.invocation.client.exception.InvocationTimeoutException;
import com.ebay.kernel.service.invocation.client.exception.MessageId;
import com.ebay.kernel.service.invocation.proxy.InvocationContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This handler is used to help invocation on <beansServiceUsage> that has
 * maximum invocation duration limit.
 */
public class LimitedDurationInvocationHandler
{
  /**
   * The command runner used to run invocation in a thread pool
   */
  private CommandRunner m_cmdRunner = null;

  /**
   * Constructor
   * 
   * @param category - the category info to be used for logging
   */
  public LimitedDurationInvocationHandler(BeanConfigCategoryInfo category)
  {

    // Pool sizes come from the shared handler config, not from the per-service config; the
    // per-service config only supplies the wait duration used in invoke().
    LimitedDurationInvocationHandlerConfig ldConfig = LimitedDurationInvocationHandlerConfig.getInstance();
    createCommandRunner(category, ldConfig.getMinThreads(), ldConfig.getMaxThreads(), ldConfig.getMaxQueueSize());
  }

  /**
   * Invoke a service and return the service result
   * 
   * @param svcConfig - service invocation config for the service being invoked
   * @param stub - stub for the service being invoked
   * @param method - method to be invoked on the stub
   * @param args - arguments to be passed to the invoked method
   * @param actionMgr - invocation action manager to be triggered during
   *          invocation
   * 
   * @exception Throwable - thrown when error occurred during invocation
   */
  public Object invoke(SvcInvocationConfig svcConfig, Object stub, Method method, Object[] args,
      SvcInvocationActionManager actionMgr) throws Throwable
  {
    //
    // The invocation response command to be invoked in the limited duration
    // handler's command runner pool
    //
    InvocationResponseCommand cmd = new InvocationResponseCommand(svcConfig, stub, method, args, actionMgr);

    // A fresh tracker per call, so the wait below covers only this call's command; the tracker is
    // also the monitor this thread waits on.
    ResponseCommandTracker tracker = new ResponseCommandTracker();
    try
    {
      //
      // Add the command to the tracker, and add the command for execution in the
      // command runner.
      //
      tracker.add(cmd);
      // The command is added to the tracker before it is queued, so isAllDone() already accounts
      // for it by the time a pool thread can run it.
      m_cmdRunner.add(cmd, svcConfig.getSvcName());
      synchronized (tracker)
      {
        //
        // Now wait for all the commands created by this invoke() call to finish
        // for the time duration configured.
        //
        if (!tracker.isAllDone())
        {
          // Checking isAllDone() under the lock first avoids waiting the full duration for a
          // command that already finished; the duration is in milliseconds, and a configured 0
          // makes Object.wait block until notified, with no limit.
          tracker.wait(svcConfig.getLimitedDurationInvocationConfig().getMaxInvocationDuration());
        }
      }
    }
    catch (Throwable t)
    {
      // Only failures in queuing or waiting, such as an interrupt during wait(), end up here;
      // exceptions from the invoked method are returned through cmd below, not wrapped.
      getLogger().log(LogLevel.ERROR, t);
      throw new BaseClientSideException(t.getMessage(), t);
    }
    //
    // Timeout if the command cannot finish in time.
    //
    if (!tracker.isAllDone())
    {
      // The command may still be running on a pool thread; whatever it produces later is discarded
      // for this call.
      getLogger().log(LogLevel.WARN, "Invocation Timeout");
      Message msg = new Message(MessageId.INVOCATION_TIMEOUT, Args.with(svcConfig.getSvcName(), svcConfig
          .getLimitedDurationInvocationConfig().getMaxInvocationDuration()));
      InvocationTimeoutException e = new InvocationTimeoutException(msg);

      if (actionMgr != null)
      {
        // Only the timeout is reported here; exceptions thrown by the invoked method are reported
        // to the action manager inside execute().
        actionMgr.registerException(svcConfig.getSvcName(), method.getName(), e);
      }
      throw e;
    }

    //
    // Now return the result/throw the exception.
    //
    if (cmd.m_throwable != null)
    {
      // The stub's own exception, already unwrapped from InvocationTargetException in execute(),
      // is rethrown as is.
      throw cmd.m_throwable;
    }
    // If execute() hit any other Throwable, it logged and stored it, so it is rethrown above as
    // well.
    return cmd.m_result;
  }

  /**
   * Create the command runner for the duration limited invocation
   * 
   * @param category - the category info to be used for logging
   * @param minThreads - minimum threads/executors to be used for the command
   *          runner
   * @param maxThreads - maximum threads/executors to be used for the command
   *          runner
   * @param maxCommandQueueSize - maximum command queue size
   * 
   */
  private void createCommandRunner(BeanConfigCategoryInfo category, int minThreads, int maxThreads,
      int maxCommandQueueSize)
  {

    // Use a day as timeoutFinishTasks because timeout is tracked by tracker
    // explicitly, currently we don't need cmd runner to track the timeout

    CommandRunnerPropertyBean cmdConfig = new CommandRunnerPropertyBean(LimitedDurationInvocationHandler.class
        .getName(), minThreads, maxThreads, // min/max number of executors
        24 * 3600 * 1000, // timeoutFinishTasks,
        300000, // scanInterval
        2000, // ownerIdleTimeout,
        120000, // cmdQueueTimeout,
        maxCommandQueueSize, // Command queue size
        category);

    // Each handler owns its own runner; shutDown() or finalize() is what stops it.
    m_cmdRunner = CommandRunnerFactory.createCommandRunner(cmdConfig);
  }

  /**
   * Created lazily without locking; concurrent first calls may each call Logger.getInstance, and
   * the last assignment wins.
   */
  private static Logger s_logger = null;

  /**
   * Return the logger
   * 
   * @return Logger - the logger
   */
  private static Logger getLogger()
  {
    if (s_logger == null)
    {
      s_logger = Logger.getInstance(LimitedDurationInvocationHandler.class);
    }
    return s_logger;
  }

  /**
   * Represents the response command that contains remote call to the service
   * stub.
   */
  private static class InvocationResponseCommand extends ResponseCommand
  {
    /**
     * The service invocation configuration for the service being invoked.
     */
    private SvcInvocationConfig m_svcConfig;

    /**
     * The stub for the service being invoked.
     */
    private Object m_stub;

    /**
     * The method to be invoked.
     */
    private Method m_method;

    /**
     * The arguments for invocation
     */
    private Object[] m_args;

    /**
     * Action manager to be used during the invocation
     */
    private SvcInvocationActionManager m_actionMgr;

    /**
     * Save the result of the invocation
     */
    private Object m_result = null;

    /**
     * Save the throwable if an exception is thrown during the invocation
     */
    private Throwable m_throwable = null;

    /**
     * Constructor.
     * 
     * @param svcConfig - service invocation configuration for the service being
     *          invoked
     * @param stub - stub for the service being invoked
     * @param method - method to be invoked
     * @param args - arguments for invocation
     * @param actionMgr - invocation action manager to be used during the
     *          invocation
     */
    InvocationResponseCommand(SvcInvocationConfig svcConfig, Object stub, Method method, Object[] args,
        SvcInvocationActionManager actionMgr)
    {
      m_svcConfig = svcConfig;
      m_stub = stub;
      m_method = method;
      m_args = args;
      m_actionMgr = actionMgr;
    }

    /**
     * Perform the actual invocation and process the result.
     */
    @Override
    public void execute()
    {
      //
      // Set the context for the invocation just to pass the service
      // configuration
      // and other info down the chain.
      //
      InvocationContext context = InvocationContext.getContext();
      // This runs on the pool thread, so the config has to be set here for code further down the
      // stub to find it.
      context.setSvcConfig(m_svcConfig);
      try
      {
        if (m_actionMgr != null)
        {
          m_actionMgr.preInvoke(m_svcConfig.getSvcName(), m_method, m_args);
        }

        // Reflection errors and anything thrown by preInvoke fall into the generic catch below,
        // not the InvocationTargetException one.
        m_result = m_method.invoke(m_stub, m_args);
      }
      catch (InvocationTargetException exp)
      {
        // Store the stub's exception, not the reflection wrapper, so invoke() can rethrow it
        // unchanged.
        m_throwable = exp.getTargetException();
        if (m_actionMgr != null)
        {
          m_actionMgr.exceptionInvoke(m_svcConfig.getSvcName(), m_method, m_args, exp.getTargetException());
        }
      }
      catch (Throwable t)
      {
        getLogger().log(LogLevel.ERROR, t);
        m_throwable = t;
      }
      finally
      {
        //
        // Clear invocation context immediately, so we won't pollute the
        // pooled thread
        //
        context.setSvcConfig(null);
        if (m_actionMgr != null)
        {
          // postInvoke runs even when the call failed, and even if the caller has already given up
          // with a timeout.
          m_actionMgr.postInvoke(m_svcConfig.getSvcName(), m_method, m_args);
        }
      }
    }
  }

  /**
   * Shutdown the handler
   */
  public void shutDown()
  {
    if (m_cmdRunner != null)
    {
      // Clearing the field keeps finalize() from shutting the runner down a second time.
      m_cmdRunner.shutdown();
      m_cmdRunner = null;
    }
  }

  /**
   * Covers handlers that are dropped without shutDown(), so their runner threads are still
   * stopped.
   */
  @Override
  protected void finalize() throws Throwable
  {
    if (m_cmdRunner != null)
    {
      m_cmdRunner.shutdown();
    }
  }
}
