package com.ebay.kernel.service.invocation.client;

/**
 * Told when the futures handed to it complete, e.g. to wait on several async results at once.
 */
public interface INotifyTarget
{
    /**
     * Called when a future is handed to this target.
     */
    public void addFuture(FutureResult future);

    /**
     * Called when a future handed to this target is done.
     */
    public void notify(FutureResult future);
}
