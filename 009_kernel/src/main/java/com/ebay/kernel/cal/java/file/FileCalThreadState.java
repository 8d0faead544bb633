/*
 * Per-thread bookkeeping for the file CAL service: a one-shot header flag, the owning thread's id,
 * and the SQL ids already written. It has no locking, so each instance belongs to a single thread,
 * as FileCalService's ThreadLocal arranges.
 */
package com.ebay.kernel.cal.java.file;

import java.util.HashMap;
import java.util.Map;

public class FileCalThreadState {

    FileCalThreadState() {
    }

    // always true for first time when this instance is created
    private boolean m_virgin = true;
    /**
     * Captured from whichever thread constructs the instance.
     */
    private long m_threadId = Thread.currentThread().getId();
    private Map<Long, Object> m_sqlHash = new HashMap<Long, Object>();

    public boolean shouldSendHeader() {
        boolean result = false;

        if (m_virgin) {
            m_virgin = false;
            result = true;
        }

        return result;
    }

    public long getThreadId() {
        return this.m_threadId;
    }

    public boolean addSqlId(long sqlId, byte[] sql) {
        if (m_sqlHash.containsKey(sqlId)) {
            return false;
        } else {
            m_sqlHash.put(sqlId, sql);
            return true;
        }
    }

    /**
     * Returns the instance to its just-created state, so the next write sends the header again and
     * SQL data is resent.
     */
    public void reset() {
        m_virgin = true;
        m_sqlHash.clear();
        // reestablish the CalThreadId
        m_threadId = Thread.currentThread().getId();
    }
}
