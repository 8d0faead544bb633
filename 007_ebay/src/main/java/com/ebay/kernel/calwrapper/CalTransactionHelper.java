package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.java.ICalTransactionLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>CalTransactionHelper</code> contains all static CAL helper methods.
 */

public class CalTransactionHelper {
    private CalTransactionHelper() {
    }

    /**
     * Allows you to tell a CAL transaction that something is wrong.
     * 
     * This method marks the nearest transaction of the specified type in the
     * call stack as "failed".
     * 
     * If the transaction is not found in the call stack, an event will be
     * written to CAL instead, so that <code>stat</code> is never ignored.
     * 
     * @param type
     *            The <code>CalTransaction</code> type to set failure status
     * @param stat
     *            The failure status
     */
    public static void transactionFailed(String type, String stat) {
        // Every public entry point does nothing, or returns null or 0, when the CAL service is not
        // loaded.
        if (CalServiceFactory.isLoaded()) {
            transactionFailedImpl(type, stat);
        }
    }

    public static CalTransaction findTransaction(String type) {
        if (CalServiceFactory.isLoaded()) {
            return findTransactionImpl(type);
        }
        return null;
    }

    /**
     * Get current transaction stack depth; returns 0 if CAL is not loaded.
     */
    public static int getTransactionLevel() {
        if (CalServiceFactory.isLoaded()) {
            return getTransactionLevelImpl();
        }
        return 0;
    }

    public static CalTransaction getCurrent() {
        if (CalServiceFactory.isLoaded()) {
            return getCurrentImpl();
        }
        return null;
    }

    public static CalTransaction getCurrent(String type) {
        if (CalServiceFactory.isLoaded()) {
            return getCurrentImpl(type);
        }
        return null;
    }

    public static CalTransaction getTopTransaction() {
        if (CalServiceFactory.isLoaded()) {
            return getTopImpl();
        }
        return null;
    }

    public static CalTransaction createAndCompleteLatencyTransaction(String transactionType, String transactionName,
            float perceivedDuration, float realWorkDuration) {


        CalTransaction transaction = null;

        transaction = CalTransactionFactory.create(transactionType);
        transaction.setName(transactionName);
        transaction.setStatus("0");
        // The completion time is overridden with perceived minus real duration, for example 120.0
        // - 80.0 = 40.0.
        transaction.completedWithOverride(perceivedDuration - realWorkDuration);

        return transaction;
    }

    /**
     * Mark a transaction as failed.
     * 
     * @see #transactionFailed(String, String)
     * 
     * @param type
     *            the type
     * @param stat
     *            the stat
     */
    protected static void transactionFailedImpl(String type, String stat) {
        // If no ancestor of that type exists, the status goes into an event instead, so it is
        // never lost.
        CalTransactionImpl tx = findTransactionImpl(type);
        if (tx != null)
            tx.setStatus(stat);
        else {
            // Don't lose the status even if can't find the transaction
            CalEventImpl event = new CalEventImpl("CAL", "BadInstrumentation",
                    "NoAncestorToMarkFailed", "");
            event.addData("TxType", type);
            event.setStatus(stat);
            event.completed();
        }
    }

    /**
     * Walks up from the current transaction through its parents and checks if
     * there's one with a specified type.
     * 
     * @param type
     *            Transaction type to look for.
     * @return If found, that transaction is returned. Otherwise
     *         <code>null</code>.
     */
    protected static CalTransactionImpl findTransactionImpl(String type) {
        // Every helper returns null when CLS log output is disabled, because the stack is then not
        // available.
        if (!ClsLogOutputHelper.isEnabled())
            return null;

        CalTransactionImpl tx = getCurrentImpl();

        // Walks from the innermost transaction outward, so the nearest match of that type is
        // found.
        while (tx != null) {
            String myType = tx.getType();
            if (myType.equals(type))
                break;
            tx = (CalTransactionImpl) tx.getParent();
        }

        return tx;
    }

    /**
     * Get transaction stack depth of the current thread.
     * 
     * @return depth
     */
    protected static int getTransactionLevelImpl() {
        IStack<CalTransactionImpl> stack = getCurrentStack();
        return stack == null ? 0 : stack.size();
    }

    /**
     * Return the current Transaction on the ThreadLocal stack.
     * 
     * @return the current transaction
     */

    protected static CalTransactionImpl getCurrentImpl() {
        if (!ClsLogOutputHelper.isEnabled())
            return null;

        // getCurrentStack returns null only when output is disabled, and that case is already
        // checked above, so the stack is present here.
        CalTransactionImpl tx = getCurrentStack().peek();
        return tx;
    }

    protected static CalTransactionImpl getTopImpl() {
        if (!ClsLogOutputHelper.isEnabled())
            return null;

        if (getCurrentStack().size() == 0)
            return null;
        // Index 0 holds the outermost transaction, because push appends to the end.
        CalTransactionImpl tx = getCurrentStack().get(0);
        return tx;
    }

    protected static CalTransactionImpl getCurrentImpl(String type) {
        if (!ClsLogOutputHelper.isEnabled())
            return null;

        CalTransactionImpl tx = getCurrentImpl();
        if (tx != null) {
            // Returns only the innermost transaction, and only if it has this type; outer
            // transactions are not searched.
            if (!tx.m_type.equals(type))
                tx = null;
        }
        return tx;
    }

    /**
     * Push passed in transaction on the ThreadLocal stack. Used to maintain the
     * current single stack of nested <code>CalTransaction</code> objects,
     * CAL messages can be associated with the current one.
     * 
     * @param tx
     *            transaction to push on ThreadLocal stack
     */
    protected static void pushCurrent(CalTransactionImpl tx) {
        getCurrentStack().push(tx);
    }

    /**
     * Pops the current Transaction off of the ThreadLocal stack.
     */
    protected static void popCurrent() {
        IStack<CalTransactionImpl> stack = getCurrentStack();
        // Popping an empty stack returns null and does not throw.
        stack.pop();
    }

    /**
     * Flushes the current transaction, if any.
     */
    protected static void flushCurrentImpl() {
        CalTransactionImpl tx = getCurrentImpl();
        if (tx != null) {
            tx.flush();
        }
    }

    /**
     * Unsynchronized ArrayList-backed stack; it is safe only because each thread holds its own
     * instance through the ThreadLocal.
     */
    static class Stack<ElementType> extends ArrayList<ElementType> implements IStack<ElementType> {
        private static final long serialVersionUID = 766373257595228337L;

        public ElementType peek() {
            int size = size();
            if (size <= 0)
                return null;
            int idx = size - 1;
            return get(idx);
        }

        public ElementType push(ElementType object) {
            add(object);
            return object;
        }

        public ElementType pop() {
            int size = size();
            if (size <= 0)
                return null;
            int idx = size - 1;
            ElementType e = remove(idx);
            return e;
        }
    };

    interface IStack<ElementType> extends List<ElementType> {
        public ElementType peek();

        public ElementType push(ElementType object);

        public ElementType pop();
    }

    /**
     * ThreadLocal to store current stack of nested transactions. CAL activity
     * can be nested hierarchically within current transaction within the JVM.
     */
    private static final ThreadLocal<IStack<CalTransactionImpl>> s_transactionStack = createTransactionStack();

    private static ThreadLocal<IStack<CalTransactionImpl>> createTransactionStack() {
        return new ThreadLocal<IStack<CalTransactionImpl>>() {
            // Each thread lazily gets its own empty stack, so transaction nesting never crosses
            // threads.
            protected IStack<CalTransactionImpl> initialValue() {
                IStack<CalTransactionImpl> stack = new Stack<CalTransactionImpl>();
                return stack;
            }
        };
    }

    private static IStack<CalTransactionImpl> getCurrentStack() {
        if (!ClsLogOutputHelper.isEnabled())
            return null;
        IStack<CalTransactionImpl> stack = s_transactionStack.get();
        return stack;
    }

    static public final ICalTransactionLevel CAL_TRANSACTION_LEVEL = new ICalTransactionLevel() {
        public int getTransactionLevel() {
            return CalTransactionHelper.getTransactionLevel();
        }
    };

}
