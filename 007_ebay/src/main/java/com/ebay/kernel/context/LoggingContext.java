package com.ebay.kernel.context;

import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionHelper;

/**
 * Per-thread logging state of the request a thread is serving: the errors logged, whether any CAL
 * transaction of the tree failed, and the values the log formatter hands to the CAL logger
 * adapter (last message, source name, CAL status). {@link #resetContext()} clears it between
 * requests.
 */
public final class LoggingContext {

    /**
     * When the context of a thread is added to its log lines.
     */
    public enum ContextLoggingOption {
        /** never */
        OFF,
        /** unless the message is being throttled */
        DEFAULT,
        /** always */
        ON
    }

    /**
     * Context info of a thread that is in no CAL transaction.
     */
    private static final String DEFAULT_CONTEXT = "";

    /**
     * The primary context of a thread: the outermost CAL transaction, which names the command
     * (request) the thread is working for.
     */
    public static final class PrimaryContext {
        private final CalTransaction m_transaction;

        PrimaryContext(CalTransaction transaction) {
            m_transaction = transaction;
        }

        /**
         * @return the command name, the name of the outermost transaction
         */
        public String getCommand() {
            return m_transaction.getName();
        }
    }

    private static final class State {
        String m_lastLoggedMessage;
        String m_sourceName;
        String m_calStatus;
        boolean m_calTreeFailed;
        /**
         * Each State gets a fresh ErrorsInfo, so a reset drops the errors logged before it.
         */
        ErrorsInfo m_errorsInfo = new ErrorsInfo();
    }

    private static final ThreadLocal<State> s_state = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    private LoggingContext() {
    }

    /**
     * Clear the logging state of the calling thread.
     */
    public static void resetContext() {
        // The next call on this thread creates a new State; an ErrorsInfo obtained earlier keeps
        // pointing to the old one.
        s_state.remove();
    }

    /**
     * @return the errors logged on this thread since the last reset; never null
     */
    public static ErrorsInfo getErrorsInfo() {
        return s_state.get().m_errorsInfo;
    }

    /**
     * Mark the CAL transaction tree of this thread as failed.
     */
    public static void setFailureOnCalTransactionTree() {
        // Stays set until resetContext; there is no way to clear it alone.
        s_state.get().m_calTreeFailed = true;
    }

    /**
     * @return false if any CAL activity of this thread failed since the last reset
     */
    public static boolean isSuccessCalTransactionTree() {
        return !s_state.get().m_calTreeFailed;
    }

    public static String getLastLoggedMessage() {
        return s_state.get().m_lastLoggedMessage;
    }

    public static void setLastLoggedMessage(String message) {
        s_state.get().m_lastLoggedMessage = message;
    }

    public static String getSourceName() {
        return s_state.get().m_sourceName;
    }

    public static void setSourceName(String sourceName) {
        s_state.get().m_sourceName = sourceName;
    }

    public static String getCalStatus() {
        return s_state.get().m_calStatus;
    }

    public static void setCalStatus(String calStatus) {
        s_state.get().m_calStatus = calStatus;
    }

    /**
     * @return when the context is added to log lines
     */
    public static ContextLoggingOption getContextLoggingOption() {
        // Always DEFAULT: the context is added unless the message is being throttled.
        return ContextLoggingOption.DEFAULT;
    }

    /**
     * @return the primary context of this thread, or null when it is in no CAL transaction
     */
    public static PrimaryContext getPrimary() {
        CalTransaction top = CalTransactionHelper.getTopTransaction();
        // A new wrapper on every call; compare by getCommand, not identity.
        return (top == null) ? null : new PrimaryContext(top);
    }

    /**
     * @return the context of this thread for log lines: its open CAL transactions, outermost
     * first, one "type=name" per line
     */
    public static String getContextInfo() {
        CalTransaction current = CalTransactionHelper.getCurrent();
        if (current == null) {
            return DEFAULT_CONTEXT;
        }
        StringBuilder buf = new StringBuilder();
        // Walks from the innermost transaction outward and inserts at the front, so the outermost
        // comes first. For example, URL=ViewItem with an open child SQL=q gives "URL=ViewItem"
        // then "SQL=q", each ending with a line separator.
        for (CalTransaction t = current; t != null; t = t.getParent()) {
            buf.insert(0, t.getType() + "=" + t.getName() + System.getProperty("line.separator"));
        }
        return buf.toString();
    }

    /**
     * @return true if the context holds nothing to show
     */
    public static boolean isDefaultContext(String context) {
        // A null context counts as default as well.
        return (context == null) || DEFAULT_CONTEXT.equals(context);
    }
}
