/*
 * Queues reflective service calls on a CommandRunner so they run later, away from the caller.
 * asyncCall wraps the stub, method and arguments in a Command named after the method and adds it
 * to the runner, with the stored ExecutionPolicy when one is set. When the runner executes it,
 * doExecute calls getResult, which sets the service config on the InvocationContext, brackets the
 * reflective call with the action manager's pre, exception and post hooks, and clears the config
 * again. The runner is shared by every call and is stopped by shutDown or, failing that, by
 * finalize.
 */
package com.ebay.kernel.service.invocation.callback;

import com.ebay.kernel.cmdrunner.Command;
import com.ebay.kernel.cmdrunner.CommandRejectedException;
import com.ebay.kernel.cmdrunner.CommandRunner;
import com.ebay.kernel.cmdrunner.CommandRunnerFactory;
import com.ebay.kernel.cmdrunner.CommandRunnerPropertyBean;
import com.ebay.kernel.cmdrunner.ExecutionPolicy;
import com.ebay.kernel.cmdrunner.InvalidPolicyException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManager;
import com.ebay.kernel.service.invocation.proxy.InvocationContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs service invocations asynchronously through a CommandRunner.
 */
public class BaseCallbackHandler implements CallbackHandler
{
    /**
     * Runner that executes every queued Command; shutDown sets it to null, so asyncCall must not
     * be used after that.
     */
    protected CommandRunner m_cmdRunner = null;
    /**
     * Optional policy; when null, commands are added without one.
     */
    protected ExecutionPolicy m_policy = null;

    public BaseCallbackHandler(CommandRunnerPropertyBean config, ExecutionPolicy policy)
    {
        m_cmdRunner = CommandRunnerFactory.createCommandRunner(config);
        m_policy = policy;
    }

    public BaseCallbackHandler(CommandRunner cmdRunner, ExecutionPolicy policy)
    {
        m_cmdRunner = cmdRunner;
        m_policy = policy;
    }


    public void asyncCall(final SvcInvocationConfig svcConfig,
                          final Object stub,
                          final Method method,
                          final Object[] args,
                          final SvcInvocationActionManager actionMgr) 
    {
        // The anonymous Command copies the arguments into its own fields so the call can run later
        // on the runner's side.
        Command cmd = new Command()
        {
            private SvcInvocationConfig m_svcConfig = svcConfig;
            private Object m_stub = stub;
            private Method m_method = method;
            private Object[] m_args = args;
            private SvcInvocationActionManager m_actionMgr = actionMgr;
        
            public void execute()
            {
                doExecute(m_svcConfig, m_stub, m_method, m_args, m_actionMgr);
            }
        };            

        // A rejected command or an invalid policy is only logged at ERROR and the command does not
        // run; asyncCall returns normally either way.
        try
        {
            if (m_policy != null)
            {
                m_cmdRunner.add(cmd, method.getName(), m_policy);
            }
            else
            {
                m_cmdRunner.add(cmd, method.getName());
            }
        }
        catch(CommandRejectedException exp)
        {
            Logger.getInstance(BaseCallbackHandler.class).log(LogLevel.ERROR, exp);
        }
        catch(InvalidPolicyException exp)
        {
            Logger.getInstance(BaseCallbackHandler.class).log(LogLevel.ERROR, exp);
        }
    }



    private void doExecute(SvcInvocationConfig svcConfig, 
                           Object stub, 
                           Method method, 
                           Object[] args,
                           SvcInvocationActionManager actionMgr)
    {
        // Runs on the runner; any Throwable from getResult ends here, and the result value is
        // dropped because asyncCall has no way to hand it back.
        try
        {
            getResult(svcConfig, stub, method, args, actionMgr);
        }
        catch(Throwable e)
        {
        }
    }



    protected Object getResult(SvcInvocationConfig svcConfig, 
                               Object stub, 
                               Method method, 
                               Object[] args,
                               SvcInvocationActionManager actionMgr) 
        throws Throwable
    {

        // The config is set only for the duration of the call and reset to null in the finally
        // block, so hooks and the target method can read it meanwhile.
        InvocationContext context = InvocationContext.getContext();
        context.setSvcConfig(svcConfig);
        try
        {
            if (actionMgr != null)
            {
                actionMgr.preInvoke(svcConfig.getSvcName(), method, args);
            }
            return method.invoke(stub, args);
        }
        catch(InvocationTargetException exp)
        {
            // Unwraps the exception thrown by the target method so the hook and the caller see it
            // rather than the reflection wrapper; other reflection failures skip exceptionInvoke
            // but still reach postInvoke.
            if (actionMgr != null)
            {
                actionMgr.exceptionInvoke(svcConfig.getSvcName(), method, args, exp.getTargetException());
            }
            throw exp.getTargetException();
        }
        finally
        {
            // postInvoke runs on every path: after a normal return, after exceptionInvoke when the
            // target threw, and even when preInvoke itself failed.
            context.setSvcConfig(null);
            if (actionMgr != null)
            {
                actionMgr.postInvoke(svcConfig.getSvcName(), method, args);
            }
        }    
    }


    public void shutDown()
    {
        // The null check makes a second shutDown a no-op.
        if (m_cmdRunner != null)
        {
            m_cmdRunner.shutdown();
            m_cmdRunner = null;
        }
    }



    @Override
    protected void finalize()
        throws Throwable
    {
        // Stops the runner if shutDown was never called; unlike shutDown it leaves the field set.
        if (m_cmdRunner != null)
        {
            m_cmdRunner.shutdown();
        }
    }
}
