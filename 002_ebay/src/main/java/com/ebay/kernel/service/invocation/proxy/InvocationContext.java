package com.ebay.kernel.service.invocation.proxy;

import com.ebay.kernel.service.invocation.SvcInvocationConfig;

/**
 * Per-thread context of a running service invocation: the configuration of the service being
 * called, so that code down the call chain can find it.
 */
public final class InvocationContext
{
    /**
     * Each thread gets its own context on first use, so getContext never returns null.
     */
    private static final ThreadLocal<InvocationContext> s_context = new ThreadLocal<InvocationContext>()
    {
        @Override
        protected InvocationContext initialValue()
        {
            return new InvocationContext();
        }
    };

    private SvcInvocationConfig m_svcConfig;

    private InvocationContext()
    {
    }

    /**
     * @return the context of the current thread
     */
    public static InvocationContext getContext()
    {
        return s_context.get();
    }

    /**
     * @return the configuration of the service being called; null outside an invocation
     */
    public SvcInvocationConfig getSvcConfig()
    {
        return m_svcConfig;
    }

    public void setSvcConfig(SvcInvocationConfig svcConfig)
    {
        // Nothing here clears it. A reused thread keeps the last config until it is set again.
        m_svcConfig = svcConfig;
    }
}
