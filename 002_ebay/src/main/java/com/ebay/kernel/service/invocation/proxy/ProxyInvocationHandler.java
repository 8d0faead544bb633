package com.ebay.kernel.service.invocation.proxy;

import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.LimitedDurationInvocationConfig;
import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManager;
import com.ebay.kernel.service.invocation.callback.CallbackHandler;
import com.ebay.kernel.service.invocation.client.exception.MessageId;
import com.ebay.kernel.service.invocation.client.exception.SvcMarkdownException;
import com.ebay.kernel.service.invocation.helper.LimitedDurationInvocationHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is the invocation handler for the dynamic service proxy.
 *
 *
 */
public class ProxyInvocationHandler implements InvocationHandler
{
    /**
     * Service invocation configuration
     */
    private SvcInvocationConfig m_svcConfig;

    /**
     * Stub for the service that will be invoked when invoking the service.
     */
    private Object m_stub;

    /**
     * Callback handler used for invoking a service asynchronically.
     */
    private CallbackHandler m_callback;

    /**
     * Invocation action manager that will be invoked during service invocation.
     */
    private SvcInvocationActionManager m_actionMgr;

    /**
     * Limited duration invocation handler to be used for the proxy.
     */
    private LimitedDurationInvocationHandler m_ldiHandler = null;

    /**
     * Indicates whether synchronous invocation throws exception or not.
     */
    private boolean m_throwsException = true;

    /**
     * Indicates whether exception method returns default value or not.
     */
    private boolean m_useDefaultValue = true;

    /**
     * Constructor.
     *
     * @param svcConfig - service invocation configuration to be used for this proxy
     * @param stub - stub for the service being proxied
     * @param callback - callback handler to be used for asynchronous invocation
     * @param actionMgr - invocation action manager to be triggered during service invocation
     *
     */
    public ProxyInvocationHandler(SvcInvocationConfig svcConfig, Object stub, CallbackHandler callback,
                                  SvcInvocationActionManager actionMgr)
    {
        // This constructor keeps the defaults: synchronous calls rethrow exceptions, and
        // exceptionInvoke is asked to use default values.
        m_svcConfig = svcConfig;
        m_stub = stub;
        m_callback = callback;
        m_actionMgr = actionMgr;
    }

    /**
     * Constructor.
     *
     * @param svcConfig - service invocation configuration to be used for this proxy
     * @param stub - stub for the service being proxied
     * @param callback - callback handler to be used for asynchronous invocation
     * @param actionMgr - invocation action manager to be triggered during service invocation
     * @param throwsException - indicates whether synchronous invocation throws exception or not.
     * @param useDefaultValue - indicates whether exception method returns default value or not.
     *
     */
    public ProxyInvocationHandler(SvcInvocationConfig svcConfig, Object stub, CallbackHandler callback,
                                  SvcInvocationActionManager actionMgr, boolean throwsException, boolean useDefaultValue)
    {
        m_svcConfig = svcConfig;
        m_stub = stub;
        m_callback = callback;
        m_actionMgr = actionMgr;
        m_throwsException = throwsException;
        m_useDefaultValue = useDefaultValue;
    }

    /**
     * Invoke a service with given arguments
     *
     * @param proxy - the service proxy
     * @param method - the method to be invoked
     * @param args - arguments to be passed to the invoked method
     *
     * @return Object - the service result
     *
     * @exception Throwable - thrown when error occurred during invocation
     */
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // The hook's return value is ignored; invocation always proceeds.
        preInvoke(method);
        LimitedDurationInvocationConfig ldiConfig = m_svcConfig.getLimitedDurationInvocationConfig();
        Object result = null;
        //
        // If it is an asynchronous invocation, do asynchronous invocation;
        // Otherwise, do synchronous invocation
        //
        if (m_svcConfig.isAsyncInvocation() && m_callback != null)
        {
            // Reached only when a callback is set; an async config without a callback falls
            // through to the duration-limited or synchronous paths.
            result = asyncInvoke(method, args);
        }
        //
        // If the limited duration invocation is enabled for this service,
        // do limited duration invocation
        //
        else if (ldiConfig != null && ldiConfig.isDurationLimitInvocationEnabled())
        {
            // This path does not consult m_throwsException, m_useDefaultValue or the channel
            // status; the stub's exceptions always propagate.
            result = durationLimitInvocation(method, args);
        }
        else if(m_throwsException)
        {
            result = syncInvoke(method, args);
        }
        else
        {
            result = syncInvokeAndCatchException(method, args);
        }
        return result;
    }

    /*
     * Hook for subclasses, called before each invocation. The returned value
     * is currently ignored by invoke().
     *
     */
    protected boolean preInvoke(Method method)
    {
        // By default every call is allowed.
        return true;
    }

    /**
     * Perform a synchronous invocation on the method being proxied and return
     * the result.
     *
     * @param method - the method to be invoked
     * @param args - arguments to be passed to the invoked method
     *
     * @return Object - the invocation result
     *
     * @exception Throwable - thrown when error occurred during invocation
     */
    private Object syncInvoke(Method method, Object[] args) throws Throwable
    {
        //
        // Only for debug and test purpose, the message will be
        // not be logged in normal production system.
        //
        debug(SyncInvokeMessage);
        //
        // Set the context for the invocation just to pass service
        // configuration and other info down the chain.
        //
        InvocationContext context = InvocationContext.getContext();
        context.setSvcConfig(m_svcConfig);
        try
        {
            if (m_actionMgr != null)
            {
                // preInvoke is called inside the try block, so postInvoke and context clearing
                // still run if it or the markdown check throws.
                m_actionMgr.preInvoke(m_svcConfig.getSvcName(), method, args);
            }
            //
            // Only invoke method when channel is on If channel is off, the
            // throwing exception should include SvcMarkdownException when
            // declared
            //
            if (m_svcConfig.getSvcChannelStatus() != SvcChannelStatus.MARK_UP)
            {
                //
                // Only when exception is declared
                //
                Class[] exps = method.getExceptionTypes();
                // A call is refused only if the method declares SvcMarkdownException or a
                // supertype of it; a method declaring Exception also qualifies. Otherwise the stub
                // is invoked even while the channel is not MARK_UP.
                for (int i = 0; i < exps.length; i++)
                {
                    if (exps[i].isAssignableFrom(SvcMarkdownException.class))
                    {
                        Message msg = new Message(MessageId.SERVICE_MARKDOWN, Args.with(m_svcConfig.getSvcName(),
                                                      m_svcConfig.getSvcChannelStatus().getName()));
                        throw new SvcMarkdownException(msg, m_svcConfig.getSvcChannelStatus());
                    }
                }
                // If exception is not declared, then invoke method
            }

            return method.invoke(m_stub, args);
        }
        catch (InvocationTargetException exp)
        {
            if (m_actionMgr != null)
            {
                m_actionMgr.exceptionInvoke(m_svcConfig.getSvcName(), method, args, exp.getTargetException());
            }
            // Rethrow the stub's own exception so callers never see the reflection wrapper.
            throw exp.getTargetException();
        }
        catch (SvcMarkdownException mdExp)
        {
            if (m_actionMgr != null)
            {
                m_actionMgr.exceptionInvoke(m_svcConfig.getSvcName(), method, args, mdExp);
            }
            throw mdExp;
        }
        finally
        {
            //
            // Clear invocation context immediately, to avoid sharing context among
            // consecutive invocations
            //
            context.setSvcConfig(null);
            if (m_actionMgr != null)
            {
                m_actionMgr.postInvoke(m_svcConfig.getSvcName(), method, args);
            }
        }
    }

    /**
     * Perform a synchronous invocation on the method being proxied and return
     * the result.
     *
     * @param method - the method to be invoked
     * @param args - arguments to be passed to the invoked mehtod
     *
     * @return Object - the invocation result
     *
     * @exception Throwable - thrown when error occurred during invocation
     */
    private Object syncInvokeAndCatchException(Method method, Object[] args) throws Throwable
    {
        //
        // Only for debug and test purpose, the message will be
        // not be logged in normal production system.
        //
        debug(SyncInvokeMessage);
        //
        // Set the context for the invocation just to pass service
        // configuration and other info down the chain.
        //
        InvocationContext context = InvocationContext.getContext();
        context.setSvcConfig(m_svcConfig);
        try
        {
            if (m_actionMgr != null)
            {
                m_actionMgr.preInvoke(m_svcConfig.getSvcName(), method, args);
            }
            //
            // Only invoke method when channel is on If channel is off, the
            // throwing exception should include SvcMarkdownException when
            // declared
            //
            if (m_svcConfig.getSvcChannelStatus() != SvcChannelStatus.MARK_UP)
            {
                //
                // Only when exception is declared
                //
                Class[] exps = method.getExceptionTypes();
                for (int i = 0; i < exps.length; i++)
                {
                    if (exps[i].isAssignableFrom(SvcMarkdownException.class))
                    {
                        Message msg = new Message(MessageId.SERVICE_MARKDOWN, Args.with(m_svcConfig.getSvcName(),
                                                       m_svcConfig.getSvcChannelStatus().getName()));
                        throw new SvcMarkdownException(msg, m_svcConfig.getSvcChannelStatus());
                    }
                }
            }
            return method.invoke(m_stub, args);
        }
        catch (InvocationTargetException exp)
        {
            if (m_actionMgr != null)
            {
                // With an action manager, its return value replaces the result and the exception
                // is not rethrown.
                return m_actionMgr.exceptionInvoke(m_svcConfig.getSvcName(), method, args, exp.getTargetException(), m_useDefaultValue);
            }
            else
            {
                // Without an action manager, this behaves like syncInvoke, except that there is no
                // exceptionInvoke call.
                throw exp.getTargetException();
            }
        }
        catch (SvcMarkdownException mdExp)
        {
            if (m_actionMgr != null)
            {
                return m_actionMgr.exceptionInvoke(m_svcConfig.getSvcName(), method, args, mdExp, m_useDefaultValue);
            }
            else
            {
                throw mdExp;
            }
        }
        finally
        {
            //
            // Clear invocation context immediately, to avoid sharing context among
            // consecutive invocations
            //
            context.setSvcConfig(null);
            if (m_actionMgr != null)
            {
                m_actionMgr.postInvoke(m_svcConfig.getSvcName(), method, args);
            }
        }
    }


    //
    // Map from primitive return types to their default values
    //
    private static Map s_premitiveReturnType = new HashMap();

    /**
     * The proxy unboxes whatever is returned for a primitive return type, so those types need a
     * non-null value; types not in the map get null, which fits reference and void returns.
     */
    static
    {
        s_premitiveReturnType.put(Integer.TYPE, new Integer(0));
        s_premitiveReturnType.put(Long.TYPE, new Long(0));
        s_premitiveReturnType.put(Float.TYPE, new Float(0));
        s_premitiveReturnType.put(Double.TYPE, new Double(0));
        s_premitiveReturnType.put(Boolean.TYPE, Boolean.FALSE);
        s_premitiveReturnType.put(Byte.TYPE, new Byte((byte)0));
        s_premitiveReturnType.put(Character.TYPE, new Character('0'));
        s_premitiveReturnType.put(Short.TYPE, new Short((short)0));
    }


    /**
     * Perform an asynchronous invocation on the method being proxied and return
     * the result.
     *
     * @param method - the method to be invoked
     * @param args - arguments to be passed to the invoked mehtod
     *
     * @return Object - the invocation result
     *
     * @exception Throwable - thrown when error occurred during invocation
     */
    private Object asyncInvoke(Method method, Object[] args) throws Throwable
    {
        //
        // Only for debug and test purpose, the message will be
        // not be logged in production.
        //
        debug(AsyncInvokeMessage);

        // Returns as soon as the call is handed to the callback handler; the real result is
        // delivered through the callback.
        m_callback.asyncCall(m_svcConfig, m_stub, method, args, m_actionMgr);

        Class clz = method.getReturnType();

        // The value returned here is only a placeholder for the caller.
        return s_premitiveReturnType.get(clz);
    }

    /**
     * Invoke a service with given arguments
     *
     * @param method - the method to be invoked
     * @param args - arguments to be passed to the invoked mehtod
     *
     * @return Object - the invocation result
     *
     * @exception Throwable - thrown when error occurred during invocation
     */
    private Object durationLimitInvocation(Method method, Object[] args) throws Throwable
    {
        //
        // Only for debug and test purpose, the message will be not be
        // logged in production.
        //
        debug(DurationLimitInvocationMessage);
        // One handler, with its own command runner pool, is shared by every method of this proxy.
        LimitedDurationInvocationHandler handler = getLimitedDurationInvocationHandler();

        return handler.invoke(m_svcConfig, m_stub, method, args, m_actionMgr);
    }

    /**
     * Get the LimitedDurationInvocationHandler used to help invocation on
     * <beansServiceUsage> that has maximum invocation duration limit.
     *
     * @return LimitedDurationInvocationHandler - the limited duration invocation
     *         handler
     */
    private LimitedDurationInvocationHandler getLimitedDurationInvocationHandler()
    {
        // Created on the first duration-limited call and kept for the life of this proxy handler.
        if (m_ldiHandler != null)
        {
            return m_ldiHandler;
        }
        //
        // If the invocation handler is not created yet, create it.
        //
        synchronized (this)
        {
            if (m_ldiHandler == null)
            {
                m_ldiHandler = new LimitedDurationInvocationHandler(m_svcConfig.getBeanConfigCategoryInfo());
            }
        }
        return m_ldiHandler;
    }
        private static void debug(String message)
        {
                getLogger().debug(message);
        }
        //
        // Logger used by this class.
        //
        private static Logger s_logger = null;

        /**
         * Return the logger
         *
         * @return Logger - the logger
         */
        private static Logger getLogger()
        {
                // Created lazily without locking; a repeated lookup in a race only replaces the
                // cached instance.
                if (s_logger == null)
                {
                        s_logger = Logger.getInstance(ProxyInvocationHandler.class);
                }
                return s_logger;
        }

    //
    // Message Definitions
    //
        private static final String SyncInvokeMessage = "Sync Invocation In Proxy";
    private static final String AsyncInvokeMessage = "Async Invocation In Proxy";
    private static final String DurationLimitInvocationMessage = "Duration-Limit Invocation In Proxy";
}
