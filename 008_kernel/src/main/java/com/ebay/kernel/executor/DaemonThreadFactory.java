/*
 * Creates daemon threads in one shared thread group, names them from the factory name plus a
 * counter, and removes the inheritable ThreadLocal values each new thread copied from its creator.
 * A static initializer looks up Thread's inheritableThreadLocals field once through reflection.
 * newThread then nulls that field on every thread it builds, and it skips this step when the
 * lookup failed.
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
 * A ThreadFactory that creates daemon threads and will ensure that the new
 * threads never inherit ThreadLocal values from the scheduler thread.
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final String m_name;

    private final ThreadGroup m_group;

    private final AtomicInteger m_sequence = new AtomicInteger(0);

    private final String m_prefix;

    /**
     * Stays null when the reflective lookup fails, and newThread reads null as a signal to skip
     * clearing.
     */
    private static Field s_inheritableThreadLocalsField;

    static {
        try {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                public Object run() {
                    try {
                        s_inheritableThreadLocalsField = Thread.class
                                .getDeclaredField("inheritableThreadLocals");
                        s_inheritableThreadLocalsField.setAccessible(true);
                        return null;
                    } catch (Exception e) {
                        // Wrapped so the failure leaves doPrivileged and reaches the outer catch,
                        // which only logs it, so class loading still succeeds.
                        throw new InitializationException(e);
                    }
                }
            });
        } catch (Exception e) {
            TaskExecutor.getLogger().log(LogLevel.ERROR,
                    "Unable to obtain the inheritable ThreadLocal map", e);
        }
    }

    public DaemonThreadFactory(String name) {
        m_name = name;
        m_group = new ThreadGroup(m_name);
        m_prefix = m_name + "-";
    }

    public Thread newThread(Runnable r) {
        // incrementAndGet starts the numbering at 1. For example, the name "nanny" gives threads
        // "nanny-1", then "nanny-2".
        Thread t = new Thread(m_group, r, m_prefix + m_sequence.incrementAndGet());
        if (!t.isDaemon()) {
            t.setDaemon(true);
        }

        try {
            if (s_inheritableThreadLocalsField != null) {
                // The Thread constructor has already copied the creator's inheritable values, and
                // clearing the field afterwards drops that copy.
                s_inheritableThreadLocalsField.set(t, null);
            }
        } catch (Throwable ignore) {
            TaskExecutor.getLogger().log(LogLevel.ERROR,
                    "Unable to clear inheritable ThreadLocals", ignore);
        }

        return t;
    }

    /**
     * Equals the number of threads created so far, because each newThread call increments the
     * counter exactly once.
     */
    int getCurrentCreateCount() {
        return m_sequence.get();
    }
}
