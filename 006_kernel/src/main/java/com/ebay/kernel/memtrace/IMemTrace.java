package com.ebay.kernel.memtrace;

/**
 * Memory allocation tracing hooks. The process-wide instance is held by
 * {@link MemTrace}; without a real tracer it does nothing.
 * <p>
 * Thread allocation tracing follows work across threads: the submitting
 * thread takes its handle with {@link #getThreadAllocTracingHandle()}, and the
 * thread that runs the work brackets it with
 * {@link #startSubThreadAllocTracing(Object)} and
 * {@link #stopSubThreadAllocTracing()}.
 * </p>
 */
public interface IMemTrace {

    /**
     * @param flags the debug flags to test
     * @return true if any of the given debug flags is set
     */
    boolean isDebugging(long flags);

    /**
     * @return true if a real tracer is loaded
     */
    boolean isLoaded();

    /**
     * Starts tracing the allocations of a command on the current thread.
     */
    void startCommandTracing();

    /**
     * Stops tracing the allocations of a command on the current thread.
     *
     * @param cmdName the name the allocations are recorded under
     */
    void stopCommandTracing(String cmdName);

    /**
     * Pauses thread and large allocation tracing on the current thread.
     */
    void pauseThreadAndLargeAllocTracing();

    /**
     * @return true if thread life tracing is enabled
     */
    boolean isThreadLifeTracingEnabled();

    /**
     * @return the allocation tracing handle of the current thread, or null if
     *         the thread is not traced
     */
    Object getThreadAllocTracingHandle();

    /**
     * Starts tracing the allocations of the current thread under the handle
     * of the thread that submitted its work.
     *
     * @param parentHandle the handle from getThreadAllocTracingHandle() of the
     *        submitting thread
     */
    void startSubThreadAllocTracing(Object parentHandle);

    /**
     * Stops the tracing started by startSubThreadAllocTracing().
     */
    void stopSubThreadAllocTracing();

    /**
     * Pauses allocation tracing on the current thread.
     */
    void pauseThreadAllocTracing();

    /**
     * Resumes allocation tracing paused by pauseThreadAllocTracing().
     */
    void resumeThreadAllocTracing();
}
