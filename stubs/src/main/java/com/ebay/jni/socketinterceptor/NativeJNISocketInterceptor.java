/*
 * STAND-IN for the unavailable native socket-interceptor library (the JNI binding
 * com.ebay.jni.socketinterceptor.NativeJNISocketInterceptor and its 32-bit Windows winsock DLL).
 * No registry serves it. This class cannot hook the operating system's sockets, so it does only
 * the plain Java part: initializeJNI() reports the native interceptor as not available, and the
 * other entry points keep the state handed to them (active and trace flags, the tracking values
 * of each thread, the association keys asked to be closed). It never closes a socket.
 */
package com.ebay.jni.socketinterceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JNI binding of the WINSOCK socket interceptor. Only the members that
 * com.ebay.kernel.socketintercept.SocketInterceptor calls.
 */
public final class NativeJNISocketInterceptor
{
    /** Close reason codes, as CloseReasonEnum reads them */
    private static final int CLOSE_REASON_NONE = 0;
    private static final int CLOSE_REASON_FORCED = 1;

    /** Close operation code for "no operation was interrupted" */
    private static final int CLOSE_OPERATION_NONE = 0;

    /** Index of the association key in the tracking values of a thread */
    private static final int ASSOCIATION_KEY = 6;

    private static volatile boolean s_active = false;
    private static volatile boolean s_trace = false;

    /** The values of the latest nativeBeginSocketTracking of each thread */
    private static final ThreadLocal<int[]> s_tracking = new ThreadLocal<int[]>();

    /** Per association key, how many times its sockets were asked to be closed */
    private static final Map<Integer, Integer> s_closeRequests = new HashMap<Integer, Integer>();

    private NativeJNISocketInterceptor()
    {
    }

    /**
     * The native library cannot be had, so the interceptor is never available.
     *
     * @throws UnsatisfiedLinkError always
     */
    public static void initializeJNI()
    {
        throw new UnsatisfiedLinkError("The native socket interceptor library is not available");
    }

    public static void nativeSetActive(boolean active)
    {
        s_active = active;
    }

    public static boolean nativeIsActive()
    {
        return s_active;
    }

    public static void nativeSetTrace(boolean trace)
    {
        s_trace = trace;
    }

    public static boolean nativeIsTrace()
    {
        return s_trace;
    }

    /**
     * Records the tracking values of the calling thread, and how many close requests its
     * association key had at that moment.
     */
    public static void nativeBeginSocketTracking(int connectTimeout, int readTimeout,
            int writeTimeout, int connectBlockTime, int readBlockTime, int writeBlockTime,
            int associationKey)
    {
        s_tracking.set(new int[] {connectTimeout, readTimeout, writeTimeout,
                connectBlockTime, readBlockTime, writeBlockTime, associationKey,
                closeRequests(associationKey)});
    }

    public static void nativeEndSocketTracking()
    {
        s_tracking.remove();
    }

    /**
     * @return FORCED when the association key of the calling thread was asked to be closed
     *         since its tracking began, otherwise NONE (this stand-in times nothing out)
     */
    public static int nativeGetCloseReason()
    {
        int[] tracking = s_tracking.get();
        if (tracking != null && closeRequests(tracking[ASSOCIATION_KEY]) > tracking[ASSOCIATION_KEY + 1])
        {
            return CLOSE_REASON_FORCED;
        }
        return CLOSE_REASON_NONE;
    }

    /**
     * @return NONE: no socket operation is ever interrupted, since no socket is hooked
     */
    public static int nativeGetCloseOperation()
    {
        return CLOSE_OPERATION_NONE;
    }

    /**
     * Records the request; the sockets themselves cannot be reached from here.
     */
    public static void nativeCloseAssociatedSockets(int associationKey, boolean onlyClosePending)
    {
        synchronized (s_closeRequests)
        {
            s_closeRequests.put(Integer.valueOf(associationKey), Integer.valueOf(closeRequests(associationKey) + 1));
        }
    }

    private static int closeRequests(int associationKey)
    {
        synchronized (s_closeRequests)
        {
            Integer count = s_closeRequests.get(Integer.valueOf(associationKey));
            return count == null ? 0 : count.intValue();
        }
    }
}
