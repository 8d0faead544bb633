package com.ebay.kernel.service.invocation.client.rule;

import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManager;
import com.ebay.kernel.service.invocation.callback.CallbackHandler;
import com.ebay.kernel.service.invocation.client.exception.SvcMarkdownException;
import com.ebay.kernel.service.invocation.proxy.ProxyInvocationHandler;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a registry for locating service info by its SvcInvocationConfig.
 *
 */
public class RuleServiceRegistry
{
    /**
     * Keyed by SvcInvocationConfig, so lookups depend on its equals and hashCode. Every access
     * holds the class lock.
     */
    private static Map s_registry = new HashMap();

    /**
     * Register the service info for a SvcInvocationConfig.
     * The SvcInvocationConfig is used as key.
     *
     * @param svcConfig The SvcInvocationConfig that used as the access key
     * @param actionMgr Held in RuleServiceInfo and passed to ProxyInvocationHandler
     * @param callbackHandler Held in RuleServiceInfo and passed to ProxyInvocationHandler
     */
    public synchronized static void register(SvcInvocationConfig svcConfig, SvcInvocationActionManager actionMgr, CallbackHandler callbackHandler)
    {
        // A config can be registered only once. A second call throws instead of replacing, so call
        // deRegister first to swap in new handlers.
        if (s_registry.containsKey(svcConfig))
        {
            throw new IllegalArgumentException(svcConfig.getConfigCategoryId() + " already exists");
        }

        s_registry.put(svcConfig, new RuleServiceInfo(svcConfig, actionMgr, callbackHandler));
    }

    /** 
     * Removes all registrations.
     */
    public static synchronized void clear() {
        s_registry.clear();
    }
    
    /**
     * Remove from registry 
     * 
     * @param svcConfig
     */
    public synchronized static RuleServiceInfo deRegister(SvcInvocationConfig svcConfig)
    {
        // Null when nothing was registered for svcConfig.
        RuleServiceInfo stubInfo = (RuleServiceInfo)s_registry.remove(svcConfig);
        return stubInfo;
    }
    
    public synchronized static RuleServiceInfo getServiceInfo(SvcInvocationConfig svcConfig)
    {
        // Null when svcConfig is not registered.
        return (RuleServiceInfo)s_registry.get(svcConfig);
    }
    
    public synchronized static boolean isRegistered(SvcInvocationConfig svcConfig)
    {
        return s_registry.containsKey(svcConfig);
    }
    
    /**
     * Proxies are defined in this class's loader, so feIntfClass must be visible from it or
     * Proxy.newProxyInstance throws IllegalArgumentException.
     */
    private static ClassLoader s_clzLoader = RuleServiceRegistry.class.getClassLoader();
    
    
    /**
     * Method to get Proxy Service.
     * @param feIntfClass Interface implemented by the proxy
     * @param stub Stub
     * @param svcConfig configuration
     * @return Proxy Object
     */
    public static Object getService(Class feIntfClass, Object stub, SvcInvocationConfig svcConfig)
    {
        // Every method of the interface must declare SvcMarkdownException.
    	if (!checkMarkDownExceptionForClass(feIntfClass))
            throw new IllegalArgumentException("All methods on " + feIntfClass.getName() + " need to throw SvcMarkdownException");

    	// svcConfig must already be registered, or info is null and the next call throws
    	// NullPointerException.
    	RuleServiceInfo info = getServiceInfo(svcConfig);
    	
        Object ret 
                = Proxy.newProxyInstance(s_clzLoader, new Class[] { feIntfClass }, new ProxyInvocationHandler(
                    svcConfig, stub, info.getCallbackHandler(), info.getActionManager()));

        return ret;
    }
    
    /**
     * Method to get Proxy Service.
     * @param stub Stub
     * @param svcConfig configuration
     * @param throwsException
     * @param useDefaultValue
     * @return Proxy Object
     */
    public static Object getService(Class feIntfClass, Object stub, SvcInvocationConfig svcConfig, boolean throwsException, boolean useDefaultValue)
    {
        // Every method of the interface must declare SvcMarkdownException.
        if (!checkMarkDownExceptionForClass(feIntfClass))
            throw new IllegalArgumentException("All methods on " + feIntfClass.getName() + " need to throw SvcMarkdownException");

        // Same rule as the other overload: svcConfig must be registered first. The two flags are
        // passed on unchanged to ProxyInvocationHandler.
        RuleServiceInfo info = getServiceInfo(svcConfig);
        
        Object ret =
            Proxy.newProxyInstance(s_clzLoader, new Class[] { feIntfClass }, 
                                   new ProxyInvocationHandler(svcConfig, stub, info.getCallbackHandler(),
                                                              info.getActionManager(), throwsException, useDefaultValue));
        
        return ret;
    }
    /**
     * Check if all the methods declares SvcMarkdownException.
     * @param intf
     * @return
     */
    private static boolean checkMarkDownExceptionForClass(Class intf)
    {
        // getMethods also returns methods inherited from superinterfaces, so those must declare
        // the exception too. An interface with no methods passes.
        Method[] methods = intf.getMethods();
        
        for (int i=0; i<methods.length; ++i)
        {
            if (!checkMarkDownExceptionForMethod(methods[i]))
                return false;
        }
        return true;
    }
    private static boolean checkMarkDownExceptionForMethod(Method mtd)
    {
        Class[] exps = mtd.getExceptionTypes();
        for (int i=0; i<exps.length; ++i)
        {
            // Also passes when a method declares a supertype of SvcMarkdownException, such as
            // "throws Exception".
            if (exps[i].isAssignableFrom(SvcMarkdownException.class))
                return true;
        }
        
        return false;
    }
    
    
    /**
     * RuleServiceInfo holding the service related info
     */
    public static class RuleServiceInfo
    {
        private SvcInvocationConfig m_svcConfig;
        private SvcInvocationActionManager m_actionMgr;
        private CallbackHandler m_callbackHandler;
        
        /**
         * Private, so instances are made only by register.
         */
        private RuleServiceInfo(SvcInvocationConfig svcConfig, SvcInvocationActionManager actionMgr, CallbackHandler callbackHandler)
        {
            m_svcConfig = svcConfig;
            m_actionMgr = actionMgr;
            m_callbackHandler = callbackHandler;
        }
        
        public SvcInvocationConfig getSvcConfig()
        {
            return m_svcConfig;
        }
        public CallbackHandler getCallbackHandler()
        {
            return m_callbackHandler;
        }
        public SvcInvocationActionManager getActionManager()
        {
            return m_actionMgr;
        }
    }
}
