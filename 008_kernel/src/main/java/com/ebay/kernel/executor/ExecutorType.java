package com.ebay.kernel.executor;

import com.ebay.kernel.configuration.ObjectTypeConverter;

/**
 * Enumeration of the three types of <code>ThreadPoolExecutors</code> managed by
 * a TaskExecutor.
 */
public enum ExecutorType {
    /**
     * The pool threads time out if idle for the keepAliveTime period, but
     * otherwise operate with no limit on the number of threads.
     */
    CACHED,
    /**
     * Pool threads operate within an upper bound on the threads, as sized by
     * the MaxPoolSize and CoreSize settings.
     */
    BOUNDED,
    /**
     * The number of threads is fixed, along with the queue containing
     * unprocessed tasks.
     */
    FIXED;

    private static final ObjectTypeConverter s_converter;
    static {
        // Unknown values fall back to BOUNDED
        s_converter = new ObjectTypeConverter() {
            // Matching ignores case, so "fixed" and "FIXED" both give FIXED.
            public Object convert(String value) {
                for (ExecutorType et : ExecutorType.values()) {
                    if (et.name().equalsIgnoreCase(value)) {
                        return et;
                    }                    
                }
                // Null, empty or unrecognised values give BOUNDED rather than an error.
                return BOUNDED;
            }            
        };
    }
    public static ObjectTypeConverter getTypeConverter() {
        return s_converter;
    }
}
