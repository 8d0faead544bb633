package com.ebay.af.common;

/**
 * Per-thread switch telling loaders of sub-objects to bypass their caches and
 * always reload, between beginAlwaysReload and endAlwaysReload.
 */
public interface SubObjectLoadControl {

    /**
     * Makes the current thread always reload sub-objects.
     */
    public void beginAlwaysReload();

    /**
     * Returns the current thread to normal (cached) loading.
     */
    public void endAlwaysReload();

    /**
     * @return true if the current thread is between beginAlwaysReload and endAlwaysReload
     */
    public boolean isAlwaysReload();
}
