package com.ebay.kernel.context;

/**
 * Per-thread request context. The console servlets clear the application context of the
 * (pooled) request thread before they handle a request.
 */
public class RequestContext {

    private static final ThreadLocal<Object> s_applicationContext = new ThreadLocal<Object>();

    private RequestContext() {
    }

    /**
     * Sets the application context of the current thread; null clears it.
     */
    public static void setApplicationContext(Object applicationContext) {
        if (applicationContext == null) {
            // Removed rather than set to null, so a pooled thread keeps no entry after clearing.
            s_applicationContext.remove();
        } else {
            s_applicationContext.set(applicationContext);
        }
    }
}
