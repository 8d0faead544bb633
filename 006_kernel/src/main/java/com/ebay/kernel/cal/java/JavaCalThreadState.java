package com.ebay.kernel.cal.java;

import com.ebay.kernel.collection.LongKeyHashMap;

/**
 * Encapsulates thread specific CAL data.
 *
 */
public class JavaCalThreadState {
    /**
     * A fresh thread has no connection number yet, so this flag forces its first header.
     */
    private boolean m_virgin = true;
    private boolean m_causedPause;
    private long m_connectionNumber;
    private LongKeyHashMap m_sqlHash = new LongKeyHashMap();
    /**
     * The id is captured on the thread that first calls get() on the ThreadLocal, which is the
     * thread that owns this state.
     */
    private long m_threadId = Thread.currentThread().getId();

    public JavaCalThreadState() {
        m_threadId = Thread.currentThread().getId();
    }

    public long getThreadId() {
        return m_threadId;
    }

    /**
     * This returns true until a header is recorded, and again whenever the transport's connection
     * number differs from the one recorded.
     */
    boolean shouldSendHeader(long connectionNumber) {
        if (m_virgin || connectionNumber != m_connectionNumber) {
            return true;
        }
        return false;
    }

    /**
     * Call this only after the header was sent on this connection, so later sends on it skip the
     * header.
     */
    void updateChannel(long connectionNumber) {
        m_virgin = false;
        m_connectionNumber = connectionNumber;
    }

    /**
     * Records that this thread caused a pause.
     */
    public void causePause() {
        // The flag is plain, not volatile. It is safe because each instance is used only by its
        // owning thread through the ThreadLocal.
        m_causedPause = true;
    }

    /**
     * Did this thread cause a pause?
     *
     * @param resetFlag true to reset the flag to false after reading it
     * @return true if {@link #causePause()} was called since the last reset
     * @see #causePause()
     */
    public boolean hasCausedPause(boolean resetFlag) {
        boolean causedPause = m_causedPause;
        if (resetFlag) { m_causedPause = false; }
        return causedPause;
    }

    /**
     * Add the sqlId to the thread cache unless it already exists in the cache in which case false is returned.
     * @param sqlId the SQL identifier generated on the client
     * @return false if the sqlId already existed prior to the call, else true
     */
    public boolean addSqlId(long sqlId) {
        if (m_sqlHash.containsKey(sqlId)) {
            return false;
        }
        // Only the key matters, so the value is stored as null.
        m_sqlHash.put(sqlId, null);
        return true;
    }

    /**
     * Clear all SqlId's previously stored by calling {@link #addSqlId(long)}.
     */
    public void clearSqlHashMap() {
        m_sqlHash.clear();
    }

    /**
     * Determine whether the thread cache contains the sqlId
     * @param sqlId the SQL identifier generated on the client
     * @return true if the sqlId is in the cache
     */
    public boolean containsSqlId(long sqlId) {
        return m_sqlHash.containsKey(sqlId);
    }

    /**
     * Overrides the thread Id used for this thread's messages, which
     * otherwise defaults to the worker thread Id.
     * @param threadId
     */
    public void overrideThreadId(long threadId) {
        // After an override, every later message, header and stats record from this thread uses
        // the new id.
        m_threadId = threadId;
    }
}
