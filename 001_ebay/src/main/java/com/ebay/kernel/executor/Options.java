package com.ebay.kernel.executor;

import com.ebay.kernel.cmdrunner.CrCalTransaction;

/**
 * Options to be provided to the TaskExecutor implementation. The parent transaction and the
 * overrides may be null.
 *
 */
public final class Options {

    private final CrCalTransaction m_parentTrans;
    private final Overrides m_overrides;

    /**
     * Flag indicates whether or not a worker thread should log a CAL transaction.
     */
    public Options(boolean logWorkerCalTransaction) {
        this(logWorkerCalTransaction, null);
    }

    /**
     * Constructs an options object.
     */
    public Options(boolean logWorkerCalTransaction, Overrides overrides) {
        // When the flag is false the parent transaction is null, the same as passing null
        // directly.
        this(logWorkerCalTransaction ? new CrCalTransaction(true) : null, overrides);
    }

    /**
     * Constructs options with parent trans set.
     */
    public Options(CrCalTransaction parentTrans) {
        this(parentTrans, null);
    }

    /**
     * Constructs an options object.
     */
    public Options(CrCalTransaction parentTrans, Overrides overrides) {
        m_parentTrans = parentTrans;
        m_overrides = overrides;
    }

    public Overrides getOverrides() {
        return m_overrides;
    }

    public CrCalTransaction getParentCalTransaction() {
        return m_parentTrans;
    }
}
