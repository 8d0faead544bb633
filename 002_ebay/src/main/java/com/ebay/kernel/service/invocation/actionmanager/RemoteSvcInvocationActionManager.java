package com.ebay.kernel.service.invocation.actionmanager;

/**
 * Action manager of clients that call a remote service by URL. A redirected call registers
 * each hop, the later ones as nested.
 */
public interface RemoteSvcInvocationActionManager extends SvcInvocationActionManager
{
    /**
     * Called before a request is sent to the URL.
     *
     * @param nested true for a request that follows a redirect
     */
    public void registerServiceStart(String svcName, String url, boolean nested);

    /**
     * Called after the request to the URL ended, successfully or not.
     */
    public void registerServiceEnd(String svcName, String url, boolean nested);

    /**
     * Called when the response from the URL was read.
     */
    public void registerReadSuccess(String url);
}
