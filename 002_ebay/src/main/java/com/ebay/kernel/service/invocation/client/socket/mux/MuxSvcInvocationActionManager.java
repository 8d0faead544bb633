package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManagerAdapter;

/**
 * Action manager of a MUX/DEMUX socket client ({@link MuxDemux}). Besides the call and
 * connection counts of its base, it counts each kind of event of the multiplexed channel
 * (timeouts, read, write, encode and decode errors, selector failures, ...), in total and per
 * collection window; {@link #getInfoCollector()} reads them.
 * <p>
 * A completed task counts as a call, a task that failed (client or server timeout, read, write,
 * encode or decode error, response for an unknown request) as a failed call; a connection made,
 * failed or timed out counts as a connection request, the last two as failed ones.
 */
public class MuxSvcInvocationActionManager extends SvcInvocationActionManagerAdapter {

    private static final Logger s_logger = Logger.getInstance(MuxSvcInvocationActionManager.class);

    /**
     * Each counter holds one kind of event, as a total and per collection window. A register
     * method bumps exactly one of them, so no event is counted twice across kinds.
     */
    private final WindowCounter m_clientTimeouts;
    private final WindowCounter m_connectionFailures;
    private final WindowCounter m_connectionTimeouts;
    private final WindowCounter m_connectionSuccess;
    private final WindowCounter m_decodeErrors;
    private final WindowCounter m_encodeErrors;
    private final WindowCounter m_readErrors;
    private final WindowCounter m_readIOErrors;
    private final WindowCounter m_rnfe;
    private final WindowCounter m_selectorFailures;
    private final WindowCounter m_serverTimeouts;
    private final WindowCounter m_success;
    private final WindowCounter m_writeErrors;
    private final WindowCounter m_writeIOErrors;

    /**
     * The inner collector reads these counters only when its getters are called, so it may be
     * built before the constructor assigns them.
     */
    private final MuxInfoCollector m_infoCollector = new MuxInfoCollector();

    public MuxSvcInvocationActionManager(SvcInvocationConfig svcConfig) {
        this(svcConfig, DEFAULT_INFO_COLLECTION_WINDOW_IN_SEC);
    }

    public MuxSvcInvocationActionManager(SvcInvocationConfig svcConfig, int infoCollectionWindowInSec) {
        // The base is built first, so the counters are created by its createWindowCounter with the
        // given collection window.
        super(svcConfig, infoCollectionWindowInSec);
        m_clientTimeouts = createWindowCounter();
        m_connectionFailures = createWindowCounter();
        m_connectionTimeouts = createWindowCounter();
        m_connectionSuccess = createWindowCounter();
        m_decodeErrors = createWindowCounter();
        m_encodeErrors = createWindowCounter();
        m_readErrors = createWindowCounter();
        m_readIOErrors = createWindowCounter();
        m_rnfe = createWindowCounter();
        m_selectorFailures = createWindowCounter();
        m_serverTimeouts = createWindowCounter();
        m_success = createWindowCounter();
        m_writeErrors = createWindowCounter();
        m_writeIOErrors = createWindowCounter();
    }

    /**
     * @return the reader of the channel event counts
     */
    public MuxInfoCollector getInfoCollector() {
        return m_infoCollector;
    }

    /** A task completed with its response. */
    public void registerSuccess() {
        m_success.increment();
        // A success also counts as a call of the base, so base call counts include both completed
        // and failed tasks.
        registerSvcInvocation();
    }

    /** A connection was made, after connectTimeMs. */
    public void registerConnectTime(String host, long connectTimeMs) {
        m_connectionSuccess.increment();
        // A connection made counts as a connection request, but not as a failed one.
        registerConnectionRequest();
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("MUX " + getSvcConfig().getSvcName() + ": connected to " + host
                + " in " + connectTimeMs + " ms");
        }
    }

    /** A connection could not be made. */
    public void registerConnectionFailure(Throwable e) {
        m_connectionFailures.increment();
        registerConnectionRequest();
        // Both failures and timeouts count as a connection request and as a failed one.
        registerConnectionFailure();
        log(e);
    }

    /** A connection was not made in time. */
    public void registerConnectionTimeout(Throwable e) {
        m_connectionTimeouts.increment();
        registerConnectionRequest();
        registerConnectionFailure();
        log(e);
    }

    /**
     * Selector failures only increment their own counter and are logged. They count as neither a
     * call nor a failure.
     */
    public void registerSelectorFailure(Throwable e) {
        m_selectorFailures.increment();
        log(e);
    }

    /**
     * A client timeout fails the task, so it counts as a call and as a failure of the base.
     */
    public void registerClientTimeout(Throwable e) {
        m_clientTimeouts.increment();
        registerFailedTask(e);
    }

    public void registerServerTimeout(Throwable e) {
        m_serverTimeouts.increment();
        registerFailedTask(e);
    }

    /**
     * Counts a response whose header named none of the requests waiting on the channel.
     */
    public void registerRNFE(Throwable e) {
        m_rnfe.increment();
        registerFailedTask(e);
    }

    /**
     * The I/O and non-I/O read errors are kept in separate counters. Callers pick one, and their
     * sum is all failed reads.
     */
    public void registerReadIOError(Throwable e) {
        m_readIOErrors.increment();
        registerFailedTask(e);
    }

    public void registerReadError(Throwable e) {
        m_readErrors.increment();
        registerFailedTask(e);
    }

    public void registerWriteIOError(Throwable e) {
        m_writeIOErrors.increment();
        registerFailedTask(e);
    }

    public void registerWriteError(Throwable e) {
        m_writeErrors.increment();
        registerFailedTask(e);
    }

    public void registerEncoderFailure(Throwable e) {
        m_encodeErrors.increment();
        registerFailedTask(e);
    }

    public void registerDecoderFailure(Throwable e) {
        m_decodeErrors.increment();
        registerFailedTask(e);
    }

    /**
     * Every failed task counts both as a call and as a failure, as registerSuccess counts only a
     * call.
     */
    private void registerFailedTask(Throwable e) {
        registerSvcInvocation();
        registerFailure();
        log(e);
    }

    private void log(Throwable e) {
        // A null exception is counted by the caller but not logged. The message is only built when
        // debug is enabled.
        if (e != null && s_logger.isDebugEnabled()) {
            s_logger.log(LogLevel.DEBUG, "MUX " + getSvcConfig().getSvcName() + ": " + e, e);
        }
    }

    /**
     * Reads the channel event counts: each kind in total, in the previous and in the current
     * collection window.
     */
    public class MuxInfoCollector {

        /** Total client timeouts: the caller stopped waiting for a task. */
        public int getClientTimeoutsTotal() {
            // Counts are narrowed to int, so they read correctly only up to Integer.MAX_VALUE.
            return (int) m_clientTimeouts.getTotal();
        }

        public int getClientTimeoutsInPrevWindow() {
            // The window before the current one. The current window is still counting, so its
            // value can only grow until the window moves on.
            return (int) m_clientTimeouts.getPrevious();
        }

        public int getClientTimeoutsInCurrentWindow() {
            return (int) m_clientTimeouts.getCurrent();
        }

        /** Total connections that could not be made. */
        public int getConnectionFailuresTotal() {
            return (int) m_connectionFailures.getTotal();
        }

        public int getConnectionFailuresInPrevWindow() {
            return (int) m_connectionFailures.getPrevious();
        }

        public int getConnectionFailuresInCurrentWindow() {
            return (int) m_connectionFailures.getCurrent();
        }

        /** Total connections not made in time. */
        public int getConnectionTimeoutsTotal() {
            return (int) m_connectionTimeouts.getTotal();
        }

        public int getConnectionTimeoutsInPrevWindow() {
            return (int) m_connectionTimeouts.getPrevious();
        }

        public int getConnectionTimeoutsInCurrentWindow() {
            return (int) m_connectionTimeouts.getCurrent();
        }

        /** Total connections made. */
        public int getConnectionSuccessTotal() {
            return (int) m_connectionSuccess.getTotal();
        }

        public int getConnectionSuccessInPrevWindow() {
            return (int) m_connectionSuccess.getPrevious();
        }

        public int getConnectionSuccessInCurrentWindow() {
            return (int) m_connectionSuccess.getCurrent();
        }

        /** Total responses the decoder failed on. */
        public int getDecodeErrorsTotal() {
            return (int) m_decodeErrors.getTotal();
        }

        public int getDecodeErrorsInPrevWindow() {
            return (int) m_decodeErrors.getPrevious();
        }

        public int getDecodeErrorsInCurrentWindow() {
            return (int) m_decodeErrors.getCurrent();
        }

        /** Total requests the encoder failed on. */
        public int getEncodeErrorsTotal() {
            return (int) m_encodeErrors.getTotal();
        }

        public int getEncodeErrorsInPrevWindow() {
            return (int) m_encodeErrors.getPrevious();
        }

        public int getEncodeErrorsInCurrentWindow() {
            return (int) m_encodeErrors.getCurrent();
        }

        /** Total failed reads other than I/O errors. */
        public int getReadErrorsTotal() {
            // Excludes I/O errors, which getReadIOErrorsTotal counts.
            return (int) m_readErrors.getTotal();
        }

        public int getReadErrorsInPrevWindow() {
            return (int) m_readErrors.getPrevious();
        }

        public int getReadErrorsInCurrentWindow() {
            return (int) m_readErrors.getCurrent();
        }

        /** Total I/O errors while reading. */
        public int getReadIOErrorsTotal() {
            return (int) m_readIOErrors.getTotal();
        }

        public int getReadIOErrorsInPrevWindow() {
            return (int) m_readIOErrors.getPrevious();
        }

        public int getReadIOErrorsInCurrentWindow() {
            return (int) m_readIOErrors.getCurrent();
        }

        /** Total responses for a request that was not found. */
        public int getRnfeTotal() {
            // Responses that matched none of the requests waiting on their channel, which fail as
            // tasks.
            return (int) m_rnfe.getTotal();
        }

        public int getRnfeInPrevWindow() {
            return (int) m_rnfe.getPrevious();
        }

        public int getRnfeInCurrentWindow() {
            return (int) m_rnfe.getCurrent();
        }

        /** Total failures of the selector. */
        public int getSelectorFailuresTotal() {
            // Selector failures do not count as calls or failures of the base.
            return (int) m_selectorFailures.getTotal();
        }

        public int getSelectorFailuresInPrevWindow() {
            return (int) m_selectorFailures.getPrevious();
        }

        public int getSelectorFailuresInCurrentWindow() {
            return (int) m_selectorFailures.getCurrent();
        }

        /** Total tasks the server did not answer in time. */
        public int getServerTimeoutsTotal() {
            return (int) m_serverTimeouts.getTotal();
        }

        public int getServerTimeoutsInPrevWindow() {
            return (int) m_serverTimeouts.getPrevious();
        }

        public int getServerTimeoutsInCurrentWindow() {
            return (int) m_serverTimeouts.getCurrent();
        }

        /** Total tasks completed. */
        public int getSuccessTotal() {
            return (int) m_success.getTotal();
        }

        public int getSuccessInPrevWindow() {
            return (int) m_success.getPrevious();
        }

        public int getSuccessInCurrentWindow() {
            return (int) m_success.getCurrent();
        }

        /** Total failed writes other than I/O errors. */
        public int getWriteErrorsTotal() {
            // Excludes I/O errors, which getWriteIOErrorsTotal counts.
            return (int) m_writeErrors.getTotal();
        }

        public int getWriteErrorsInPrevWindow() {
            return (int) m_writeErrors.getPrevious();
        }

        public int getWriteErrorsInCurrentWindow() {
            return (int) m_writeErrors.getCurrent();
        }

        /** Total I/O errors while writing. */
        public int getWriteIOErrorsTotal() {
            return (int) m_writeIOErrors.getTotal();
        }

        public int getWriteIOErrorsInPrevWindow() {
            return (int) m_writeIOErrors.getPrevious();
        }

        public int getWriteIOErrorsInCurrentWindow() {
            return (int) m_writeIOErrors.getCurrent();
        }
    }
}
