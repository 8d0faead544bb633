package com.ebay.kernel.context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts requests per command (URL action) name. Counting is on when the system property
 * "com.ebay.kernel.context.UrlAccessCounter.enabled" is "true" at class load.
 */
public class UrlAccessCounter {

    private static final String ENABLED_PROPERTY = "com.ebay.kernel.context.UrlAccessCounter.enabled";

    /**
     * Boolean.getBoolean reads the property only once, when the class loads, so a later change has
     * no effect. A value other than "true" (in any case) leaves counting off.
     */
    private static final boolean s_enabled = Boolean.getBoolean(ENABLED_PROPERTY);

    private static final ConcurrentMap<String, AtomicLong> s_counts = new ConcurrentHashMap<String, AtomicLong>();

    private UrlAccessCounter() {
    }

    public static boolean isEnabled() {
        return s_enabled;
    }

    /**
     * Adds one to the count of the command; a null command is counted under "null".
     */
    public static void increment(String commandName) {
        String key = String.valueOf(commandName);
        AtomicLong count = s_counts.get(key);
        if (count == null) {
            AtomicLong newCount = new AtomicLong();
            // putIfAbsent returns the counter that another thread stored first. That counter is
            // used instead of newCount so each key keeps one counter and no increment is lost.
            count = s_counts.putIfAbsent(key, newCount);
            if (count == null) {
                count = newCount;
            }
        }
        count.incrementAndGet();
    }
}
