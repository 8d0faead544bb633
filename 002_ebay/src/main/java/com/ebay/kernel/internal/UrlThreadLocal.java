package com.ebay.kernel.internal;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-local whose value lives for one URL request only. Every instance is remembered, and
 * {@link #cleanupAll()}, called by the request servlets before and after each request, removes
 * the current thread's value of all of them, so a pooled thread never carries values from one
 * request into the next.
 */
public class UrlThreadLocal<T> extends ThreadLocal<T> {

    /**
     * Copy-on-write, so cleanupAll walks a snapshot without locking while other threads construct
     * instances. Nothing is ever removed, so every instance stays reachable from this list.
     */
    private static final CopyOnWriteArrayList<UrlThreadLocal<?>> s_instances =
        new CopyOnWriteArrayList<UrlThreadLocal<?>>();

    public UrlThreadLocal() {
        s_instances.add(this);
    }

    /**
     * Removes the current thread's value of every UrlThreadLocal.
     */
    public static void cleanupAll() {
        for (UrlThreadLocal<?> local : s_instances) {
            local.remove();
        }
    }
}
