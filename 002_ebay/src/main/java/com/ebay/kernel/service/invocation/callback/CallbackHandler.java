package com.ebay.kernel.service.invocation.callback;

import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManager;

import java.lang.reflect.Method;

/**
 * Runs service invocations asynchronously; the outcome is delivered by the handler, not
 * returned to the caller.
 */
public interface CallbackHandler
{
    /**
     * Queues the invocation of method on stub with args.
     */
    public void asyncCall(SvcInvocationConfig svcConfig, Object stub, Method method, Object[] args,
                          SvcInvocationActionManager actionMgr);

    /**
     * Stops running invocations.
     */
    public void shutDown();
}
