package com.ebay.kernel.executor;

import com.ebay.kernel.initialization.InitializationException;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a thread factory to create daemon threads. It contains a
 * familiar name which is used while creating threads.
 */
public class DaemonThreadFactory implements ThreadFactory
{
    private static final Logger s_logger = LoggerFactory.getLogger(DaemonThreadFactory.class);

    /**
     * Holds a reference to the ThreadLocal map containing inheritable values.
     * When present, this set in every thread created by the factory is reset
     */
    private static Field s_inheritableThreadLocalsField;

    // The following permits me to get at a private field in order to clear the inheritable thread locals
    static
    {
        try
        {
            // The field is looked up and opened under privileges once per class load. If that
            // fails, the factory still works but skips the clearing.
            AccessController.doPrivileged(new PrivilegedAction<Object> () {
                @Override
                public Object run()
                {
                    try
                    {
                        // Get the inheritable ThreadLocal field
                        s_inheritableThreadLocalsField = Thread.class.getDeclaredField("inheritableThreadLocals");
                        // Access is made possible here once, so newThread() only has to call
                        // set().
                        s_inheritableThreadLocalsField.setAccessible(true);
                        return null;  // nothing to return.
                    }
                    catch (Exception e)
                    {
                        throw new InitializationException(e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            // In the unfortunate case the field was not obtained, we will simply miss clearing the
            // inheritable ThreadLocals.
            s_logger.error("Unable to obtain the inheritable ThreadLocal map", e);
        }
    }

    private final String m_name;
    private final ThreadGroup m_group;
    private final AtomicInteger m_sequence = new AtomicInteger(0);
    private final String m_prefix;

    public DaemonThreadFactory(String name)
    {
        m_name = name;
        // Every thread this factory creates goes into one group named after the factory.
        m_group = new ThreadGroup(m_name);

        // Prepare base name so `newThread()` isn't slowed down using string adds.
        m_prefix = m_name + "-";
    }

    /**
     * This method is used to spawn this new thread. This thread is a daemon thread
     * and contains a name which would represent the associated declared factory name.
     * This also clears the inheritable thread local values passed from the parent's thread.
     *
     * @return A daemon thread.
     */
    @Override
    public Thread newThread(Runnable r)
    {
        // Thread numbers start at 1, for example "nanny-1", "nanny-2" and so on.
        Thread t = new Thread(m_group, r, m_prefix + m_sequence.incrementAndGet());
        if (!t.isDaemon())
        {
            t.setDaemon(true);
        }

        // Clear the inheritable ThreadLocals copied from the creating thread, so that the new
        // thread does not keep references to them.
        try
        {
            if (s_inheritableThreadLocalsField != null)
            {
                // This runs before start(), so the new thread never sees the copied inheritable
                // values.
                s_inheritableThreadLocalsField.set(t, null);
            }
        }
        catch (Throwable th)
        {
            // A failure to clear is logged and the thread is still returned, so thread creation
            // never fails on this step.
            s_logger.error("Unable to clear inheritable ThreadLocals", th);
        }
        return t;
    }

    /**
     * This package level method provides insight into the number
     * of threads created by the factory.
     *
     * @return The sequential integer range representing the newest thread instance.
     */
    int getCurrentCreateCount()
    {
        // This equals the number of threads created so far, because the sequence only ever grows.
        return m_sequence.get();
    }

}
