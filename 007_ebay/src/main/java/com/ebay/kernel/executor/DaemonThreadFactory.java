/*
 * Creates daemon threads in one thread group named after the factory, numbering them in order, and
 * removes each new thread's inheritable thread-local map by reflection so it keeps none of the
 * values copied from the creating thread. The reflective field is looked up once in the static
 * initializer; if that lookup fails, an error is logged and threads are still created, only
 * without the clearing.
 */
package com.ebay.kernel.executor;

import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads.
 */
public class DaemonThreadFactory implements ThreadFactory {
    
    private final String m_name;
    private final ThreadGroup m_group;
    /**
     * Starts at zero and is incremented before use, so it doubles as the count of threads created.
     */
    private final AtomicInteger m_sequence = new AtomicInteger(0);
    private final String m_prefix;
    
    private static Field s_inheritableThreadLocalsField;
    
    static {
        try {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    try {
                        s_inheritableThreadLocalsField = Thread.class.getDeclaredField("inheritableThreadLocals");
                        s_inheritableThreadLocalsField.setAccessible(true);
                        return null;
                    } catch (Exception e) {
                        throw new InitializationException(e);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure in the lookup lands here, and the field is then not cleared in new
            // threads.
            TaskExecutor.getLogger().log(LogLevel.ERROR, "Unable to obtain the inheritable ThreadLocal map", e);
        }
    }
    
    /**
     * Create a daemon thread factory.
     * @param name the prefix to use for the thread names.
     */
    public DaemonThreadFactory(String name) {
        m_name = name;
        m_group = new ThreadGroup(m_name);
        m_prefix = m_name + "-";
    }
    
    /**
     * See {@link ThreadFactory#newThread(Runnable)}.
     */
    public Thread newThread(Runnable r) {
        // The first thread of a factory named "nanny" is called "nanny-1", the next "nanny-2".
        Thread t = new Thread(m_group, r, m_prefix + m_sequence.incrementAndGet());
        // A new thread takes its daemon status from its creator, so it is forced to daemon here;
        // daemon threads do not keep the JVM alive.
        if (!t.isDaemon()) {
            t.setDaemon(true);
        }
        
        try {
            if (s_inheritableThreadLocalsField != null) {
                s_inheritableThreadLocalsField.set(t, null);
            }
        } catch (Throwable th) {
            TaskExecutor.getLogger().log(LogLevel.ERROR, "Unable to clear inheritable ThreadLocals", th);
        }
        
        return t;
    }
    
    /**
     * Obtain how many threads have been created by this factory.
     * @return the number of threads created
     */
    int getCurrentCreateCount() {
        return m_sequence.get();
    }
}
