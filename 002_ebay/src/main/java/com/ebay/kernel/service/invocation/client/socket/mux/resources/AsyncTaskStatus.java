package com.ebay.kernel.service.invocation.client.socket.mux.resources;

/**
 * Stage of an {@link AsyncTask}: waiting to be written, being written, waiting for its
 * response, reading it, and the two ends.
 */
public final class AsyncTaskStatus {

    /**
     * Instances are compared by identity, and the private constructor keeps the set fixed. The
     * values follow the order of the stages.
     */
    public static final AsyncTaskStatus INIT = new AsyncTaskStatus(0, "INIT");
    public static final AsyncTaskStatus WRITING = new AsyncTaskStatus(1, "WRITING");
    public static final AsyncTaskStatus WAITING = new AsyncTaskStatus(2, "WAITING");
    public static final AsyncTaskStatus READING = new AsyncTaskStatus(3, "READING");
    public static final AsyncTaskStatus COMPLETED = new AsyncTaskStatus(4, "COMPLETED");
    public static final AsyncTaskStatus FAILED = new AsyncTaskStatus(5, "FAILED");

    private final int m_value;
    private final String m_name;

    private AsyncTaskStatus(int value, String name) {
        m_value = value;
        m_name = name;
    }

    public int getValue() {
        return m_value;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
