package com.ebay.kernel.service.invocation.actionmanager;

import com.ebay.kernel.service.invocation.SvcInvocationConfig;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Action manager that counts the calls of one service and their failures, and the connections
 * made for them and their failures. Each count is kept as a total since creation, and for the
 * current and the previous collection window. Every adapter created is listed by
 * {@link #getAllAdapters()}, which the service-invocation status pages and perfmon read.
 * <p>
 * Through {@link SvcInvocationActionManager} (proxies, callback handlers) a call is counted by
 * preInvoke and a failure by exceptionInvoke or registerException. Through
 * {@link RemoteSvcInvocationActionManager} (HttpClient) each request to a URL, redirect hops
 * included, is a connection request; a top-level request is also a call. A request that ends
 * without its response read is a failed connection, and a call fails when any of its requests
 * failed.
 */
public class SvcInvocationActionManagerAdapter implements RemoteSvcInvocationActionManager
{
    /** Length of a collection window when none is given. */
    public static final int DEFAULT_INFO_COLLECTION_WINDOW_IN_SEC = 60;

    /**
     * Copy-on-write, so constructors on any thread may add adapters while the list is copied.
     * Nothing in this class removes an adapter.
     */
    private static final List<SvcInvocationActionManagerAdapter> s_adapters =
        new CopyOnWriteArrayList<SvcInvocationActionManagerAdapter>();

    private final SvcInvocationConfig m_svcConfig;
    private final int m_windowInSec;

    private final WindowCounter m_svcInvc;
    private final WindowCounter m_failure;
    private final WindowCounter m_connRequest;
    private final WindowCounter m_connFailure;

    /** Requests to URLs in progress on this thread, innermost last. */
    private final ThreadLocal<Deque<RequestState>> m_requests = new ThreadLocal<Deque<RequestState>>()
    {
        @Override
        protected Deque<RequestState> initialValue()
        {
            // Each thread gets its own stack per adapter, so calls on different threads never see
            // each other's requests.
            return new ArrayDeque<RequestState>();
        }
    };

    /**
     * Adapter for the service, with windows of {@link #DEFAULT_INFO_COLLECTION_WINDOW_IN_SEC}.
     */
    public SvcInvocationActionManagerAdapter(SvcInvocationConfig svcConfig)
    {
        this(svcConfig, DEFAULT_INFO_COLLECTION_WINDOW_IN_SEC);
    }

    /**
     * @param svcConfig the service whose calls are counted
     * @param infoCollectionWindowInSec length of a collection window in seconds, at least 1
     */
    public SvcInvocationActionManagerAdapter(SvcInvocationConfig svcConfig, int infoCollectionWindowInSec)
    {
        if (svcConfig == null)
        {
            throw new IllegalArgumentException("svcConfig must not be null");
        }
        // Checked first, since a zero window would divide by zero in WindowCounter.roll.
        if (infoCollectionWindowInSec < 1)
        {
            throw new IllegalArgumentException("infoCollectionWindowInSec must be at least 1: "
                + infoCollectionWindowInSec);
        }
        m_svcConfig = svcConfig;
        m_windowInSec = infoCollectionWindowInSec;
        // Multiplied as long: 3,000,000 s is 3,000,000,000 ms, past the int range.
        long windowMs = infoCollectionWindowInSec * 1000L;
        m_svcInvc = new WindowCounter(windowMs);
        m_failure = new WindowCounter(windowMs);
        m_connRequest = new WindowCounter(windowMs);
        m_connFailure = new WindowCounter(windowMs);
        // Registered last, once every counter exists, since getAllAdapters may hand it out at
        // once.
        s_adapters.add(this);
    }

    /**
     * @return every adapter created so far, in order of creation
     */
    public static Iterator<SvcInvocationActionManagerAdapter> getAllAdapters()
    {
        // A snapshot: adapters created while iterating are not seen, and remove is not supported.
        return new ArrayList<SvcInvocationActionManagerAdapter>(s_adapters).iterator();
    }

    public SvcInvocationConfig getSvcConfig()
    {
        return m_svcConfig;
    }

    public int getInfoCollectionWindowInSec()
    {
        return m_windowInSec;
    }

    /**
     * @return a new counter with this adapter's window length
     */
    protected WindowCounter createWindowCounter()
    {
        // A counter made here is not in getExtraDataAsXmlElements; a subclass reports it by
        // overriding that method.
        return new WindowCounter(m_windowInSec * 1000L);
    }

    // ---- SvcInvocationActionManager

    public void preInvoke(String svcName, Method method, Object[] args)
    {
        registerSvcInvocation();
    }

    public void postInvoke(String svcName, Method method, Object[] args)
    {
        // the call was counted by preInvoke, its failure by exceptionInvoke
    }

    public void exceptionInvoke(String svcName, Method method, Object[] args, Throwable exception)
    {
        registerFailure();
    }

    public Object exceptionInvoke(String svcName, Method method, Object[] args, Throwable exception,
                                  boolean useDefaultValue) throws Throwable
    {
        // The failure is counted before either outcome, so a call answered with a default value
        // still counts as failed.
        exceptionInvoke(svcName, method, args, exception);
        if (!useDefaultValue)
        {
            throw exception;
        }
        // A null method gives null.
        return getDefaultValue(method == null ? null : method.getReturnType());
    }

    public void registerException(String svcName, String methodName, Exception exception)
    {
        registerFailure();
    }

    // ---- RemoteSvcInvocationActionManager

    public void registerServiceStart(String svcName, String url, boolean nested)
    {
        Deque<RequestState> requests = m_requests.get();
        if (!nested)
        {
            // a new call; anything left from an unfinished call on this thread is dropped
            requests.clear();
            // Only a top-level request counts as a call. Every request, hop or not, counts as a
            // connection request.
            registerSvcInvocation();
        }
        requests.addLast(new RequestState());
        registerConnectionRequest();
    }

    public void registerReadSuccess(String url)
    {
        // Marks the innermost open request. A read with none open is ignored, and the url is not
        // checked.
        RequestState state = m_requests.get().peekLast();
        if (state != null)
        {
            state.m_readSuccess = true;
        }
    }

    public void registerServiceEnd(String svcName, String url, boolean nested)
    {
        Deque<RequestState> requests = m_requests.get();
        // Ends are matched to starts by order, not by url: each end closes the innermost open
        // request. An end with none open is ignored.
        RequestState state = requests.pollLast();
        if (state == null)
        {
            return;
        }
        // Example: request A redirects to B, and B ends unread. B counts a connection failure and
        // marks A; when A ends, read or not, it counts one call failure.
        boolean failed = !state.m_readSuccess || state.m_nestedFailed;
        if (!state.m_readSuccess)
        {
            registerConnectionFailure();
        }
        RequestState outer = requests.peekLast();
        if (outer != null)
        {
            // a failed redirect hop fails the request that followed it
            outer.m_nestedFailed |= failed;
        }
        else
        {
            if (failed)
            {
                // A call failure is counted once, at the outermost end, however many hops failed.
                registerFailure();
            }
            // Drops the thread's stack once the call ends, so pooled threads keep none between
            // calls.
            m_requests.remove();
        }
    }

    // ---- counting, also for subclasses with their own hooks

    protected void registerSvcInvocation()
    {
        m_svcInvc.increment();
    }

    protected void registerFailure()
    {
        m_failure.increment();
    }

    protected void registerConnectionRequest()
    {
        m_connRequest.increment();
    }

    protected void registerConnectionFailure()
    {
        m_connFailure.increment();
    }

    // ---- counts

    public long getTotalNumSvcInvc()
    {
        return m_svcInvc.getTotal();
    }

    public long getTotalNumFailure()
    {
        return m_failure.getTotal();
    }

    public long getNumSvcInvcInPreviousWindow()
    {
        return m_svcInvc.getPrevious();
    }

    public long getNumFailureInPreviousWindow()
    {
        return m_failure.getPrevious();
    }

    public long getNumSvcInvcInCurrentWindow()
    {
        return m_svcInvc.getCurrent();
    }

    public long getNumFailureInCurrentWindow()
    {
        return m_failure.getCurrent();
    }

    public long getTotalNumConnectionRequest()
    {
        return m_connRequest.getTotal();
    }

    public long getTotalNumConnectionFailure()
    {
        return m_connFailure.getTotal();
    }

    public long getNumConnectionInvcInPreviousWindow()
    {
        return m_connRequest.getPrevious();
    }

    public long getNumConnectionFailureInPreviousWindow()
    {
        return m_connFailure.getPrevious();
    }

    public long getNumConnectionInvcInCurrentWindow()
    {
        return m_connRequest.getCurrent();
    }

    public long getNumConnectionFailureInCurrentWindow()
    {
        return m_connFailure.getCurrent();
    }

    /**
     * XML elements added to the service's element of the service-invocation report, after the
     * call counts. This adapter adds its connection counts; subclasses may add their own data.
     */
    public String getExtraDataAsXmlElements()
    {
        StringBuilder buff = new StringBuilder();
        appendElement(buff, "TotalNumConnectionRequest", getTotalNumConnectionRequest());
        appendElement(buff, "TotalNumConnectionFailure", getTotalNumConnectionFailure());
        appendElement(buff, "NumConnectionInvcInPreviousWindow", getNumConnectionInvcInPreviousWindow());
        appendElement(buff, "NumConnectionFailureInPreviousWindow", getNumConnectionFailureInPreviousWindow());
        appendElement(buff, "NumConnectionInvcInCurrentWindow", getNumConnectionInvcInCurrentWindow());
        appendElement(buff, "NumConnectionFailureInCurrentWindow", getNumConnectionFailureInCurrentWindow());
        return buff.toString();
    }

    private static void appendElement(StringBuilder buff, String name, long value)
    {
        buff.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
    }

    /**
     * @return the value a method of the given return type returns instead of throwing: zero or
     * false for a primitive, null otherwise
     */
    private static Object getDefaultValue(Class<?> type)
    {
        // void.class is primitive too, so it is excluded here and gets null.
        if (type == null || !type.isPrimitive() || type == Void.TYPE)
        {
            return null;
        }
        if (type == Boolean.TYPE)
        {
            return Boolean.FALSE;
        }
        if (type == Character.TYPE)
        {
            return Character.valueOf((char) 0);
        }
        if (type == Byte.TYPE)
        {
            return Byte.valueOf((byte) 0);
        }
        if (type == Short.TYPE)
        {
            return Short.valueOf((short) 0);
        }
        if (type == Integer.TYPE)
        {
            return Integer.valueOf(0);
        }
        if (type == Long.TYPE)
        {
            return Long.valueOf(0L);
        }
        if (type == Float.TYPE)
        {
            return Float.valueOf(0f);
        }
        // Only double is left once the seven other primitives are handled.
        return Double.valueOf(0d);
    }

    /** State of one request to a URL on the current thread. */
    private static final class RequestState
    {
        boolean m_readSuccess;
        boolean m_nestedFailed;
    }

    /**
     * A count since creation, and in the current and previous window. Windows are aligned on
     * the creation time; a window with nothing counted still moves the current count to the
     * previous one. Subclasses use it for counts of their own.
     */
    protected static final class WindowCounter
    {
        private final long m_windowMs;
        private long m_windowStart;
        private long m_total;
        private long m_current;
        private long m_previous;

        public WindowCounter(long windowMs)
        {
            m_windowMs = windowMs;
            m_windowStart = System.currentTimeMillis();
        }

        public synchronized void increment()
        {
            // Rolls before counting, so a count after a quiet spell lands in the right window.
            roll();
            m_total++;
            m_current++;
        }

        public synchronized long getTotal()
        {
            // No roll here: the total does not depend on windows.
            return m_total;
        }

        public synchronized long getCurrent()
        {
            roll();
            return m_current;
        }

        public synchronized long getPrevious()
        {
            roll();
            return m_previous;
        }

        private void roll()
        {
            long now = System.currentTimeMillis();
            long elapsed = now - m_windowStart;
            // A clock that moved back gives a negative elapsed time and leaves the windows alone.
            if (elapsed < m_windowMs)
            {
                return;
            }
            long windows = elapsed / m_windowMs;
            // after more than one window the previous window saw nothing
            m_previous = windows == 1 ? m_current : 0;
            m_current = 0;
            // Advances by whole windows, so window edges stay at creation time plus multiples of
            // the length.
            m_windowStart += windows * m_windowMs;
        }
    }
}
