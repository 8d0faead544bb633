package com.ebay.kernel.service.invocation.actionmanager;

import java.lang.reflect.Method;

/**
 * Hooks a service client calls around each invocation of a service, e.g. to count calls and
 * failures.
 */
public interface SvcInvocationActionManager
{
    /**
     * Called before the service method runs.
     */
    public void preInvoke(String svcName, Method method, Object[] args);

    /**
     * Called after the service method ran, whatever its outcome.
     */
    public void postInvoke(String svcName, Method method, Object[] args);

    /**
     * Called when the service method threw.
     */
    public void exceptionInvoke(String svcName, Method method, Object[] args, Throwable exception);

    /**
     * Called when the service method threw; the result replaces the method's result.
     *
     * @param useDefaultValue true to return the default value of the method's return type
     * instead of throwing
     * @return the value to return to the caller
     * @throws Throwable the exception to raise to the caller
     */
    public Object exceptionInvoke(String svcName, Method method, Object[] args, Throwable exception,
                                  boolean useDefaultValue) throws Throwable;

    /**
     * Called when the client itself failed a call, e.g. on a timeout.
     */
    public void registerException(String svcName, String methodName, Exception exception);
}
