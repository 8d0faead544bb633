package com.ebay.kernel.memtrace;

/**
 * Holds the process-wide {@link IMemTrace} instance used to capture allocation
 * tracing information. By default, this class supplies a no-op implementation
 * until a real one is installed through {@link #setInstance(IMemTrace)}.
 */
public class MemTrace {

    private static IMemTrace s_instance = null;

    /**
     * Return the singleton IMemTrace instance for this process
     */
    public static IMemTrace getInstance() {
        // Lazily installs the no-op tracer, so this never returns null and callers need no null
        // check.
        if (s_instance == null) {
            s_instance = new NullImplementation(); // default to no-op
        }
        return s_instance;
    }

    /**
     * Set the singleton instance for this process to a single object.
     */
    public static void setInstance(IMemTrace instance) {
        if (instance == null) {
            throw new NullPointerException("instance must not be null");
        }
        // Replaces any earlier instance. References already returned by getInstance keep pointing
        // at the old one.
        s_instance = instance;
    }

    /**
     * Every query answers false or null and every action does nothing. isLoaded returning false is
     * how callers can tell that no real tracer has been set.
     */
    static class NullImplementation implements IMemTrace {

        public boolean isDebugging(long flags) {
            return false;
        }

        public boolean isLoaded() {
            return false;
        }

        public void startCommandTracing() {
        }

        public void stopCommandTracing(String cmdName) {
        }

        public void pauseThreadAndLargeAllocTracing() {
        }

        public boolean isThreadLifeTracingEnabled() {
            return false;
        }

        public Object getThreadAllocTracingHandle() {
            return null;
        }

        public void startSubThreadAllocTracing(Object parentHandle) {
        }

        public void stopSubThreadAllocTracing() {
        }

        public void pauseThreadAllocTracing() {
        }

        public void resumeThreadAllocTracing() {
        }
    }
}
