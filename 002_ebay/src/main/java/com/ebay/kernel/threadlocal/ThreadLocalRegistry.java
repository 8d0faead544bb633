package com.ebay.kernel.threadlocal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Registry of the thread locals whose values follow a piece of work from the thread that starts
 * it to the thread that completes it, e.g. from the caller of an asynchronous request to the
 * thread that runs its callback. The starting thread takes a snapshot with
 * {@link #getTransferrableContext()}; the other thread applies it with
 * {@link #transferContext(Map)}.
 */
public class ThreadLocalRegistry
{
    private static final ThreadLocalRegistry s_instance = new ThreadLocalRegistry();

    /**
     * Copy-on-write, so getTransferrableContext iterates without a lock while other threads
     * register.
     */
    private final CopyOnWriteArraySet<ThreadLocal> m_threadLocals = new CopyOnWriteArraySet<ThreadLocal>();

    private ThreadLocalRegistry()
    {
    }

    public static ThreadLocalRegistry getInstance()
    {
        return s_instance;
    }

    /**
     * Adds a thread local whose value is transferred; adding it again does nothing.
     */
    public void register(ThreadLocal threadLocal)
    {
        // A null here would fail only later, when a snapshot calls get() on it.
        if (threadLocal == null)
        {
            throw new IllegalArgumentException("threadLocal must not be null");
        }
        m_threadLocals.add(threadLocal);
    }

    /**
     * @return the current thread's value of every registered thread local; a null value is
     * kept, so the receiving thread clears its own
     */
    public Map<ThreadLocal, Object> getTransferrableContext()
    {
        // A new map each time, so later changes on this thread do not reach the snapshot; the
        // values themselves are shared, not copied.
        Map<ThreadLocal, Object> context = new HashMap<ThreadLocal, Object>();
        for (ThreadLocal threadLocal : m_threadLocals)
        {
            // get() runs initialValue on a thread that never set a value, so the snapshot may hold
            // that initial value rather than null.
            context.put(threadLocal, threadLocal.get());
        }
        return context;
    }

    /**
     * Sets the values of a snapshot on the current thread; a null value removes the thread's
     * own. A null snapshot does nothing.
     */
    @SuppressWarnings("unchecked")
    public void transferContext(Map<ThreadLocal, Object> context)
    {
        if (context == null)
        {
            return;
        }
        // Only the thread locals in the snapshot change; ones registered after it was taken keep
        // this thread's values.
        for (Map.Entry<ThreadLocal, Object> entry : context.entrySet())
        {
            if (entry.getValue() == null)
            {
                // remove, not set(null), so the next get on this thread returns the thread local's
                // initial value.
                entry.getKey().remove();
            }
            else
            {
                entry.getKey().set(entry.getValue());
            }
        }
    }
}
