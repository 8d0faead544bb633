package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.java.ICalTransactionLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores and manages the transaction stack for each thread and provides helper methods
 * for capturing processing time.
 */
public class CalTransactionHelper {
    /** Prevents this class from being instantiated.  */
    private CalTransactionHelper() {
    }

    /**
     * Mark the transaction of the specified type as failed.
     * @param type the transaction type that failed. The most recent transaction in the tree that matches the
     * specified type will be marked as failed. If no transaction with the specified type exists, it is an
     * instrumentation error and a failed event will be written.
     * @param status a status alphanumeric string that is placed into the transaction log message. Ex: "ENTITY_ID_NULL".
     * @see CalTransaction
     */
    public static void transactionFailed(String type, String status) {
        // Both guards must pass before the stack is touched; otherwise the call does nothing, so a
        // missing ancestor writes no event in that state.
        if (CalServiceFactory.isLoaded() && !CalLoggerConfig.isSuppressed()) {
            transactionFailedImpl(type, status);
        }
    }

    /**
     * Find the most recent transaction in the current tree with the given type.
     * @param type the transaction type
     * @return the matching transaction or null if none is found.
     * @see CalTransaction
     */
    public static CalTransaction findTransaction(String type) {
        // With the service not loaded or logging suppressed, this always reports that no
        // transaction matches, even when transactions were created.
        if (CalServiceFactory.isLoaded() && !CalLoggerConfig.isSuppressed()) {
            return findTransactionImpl(type);
        } else {
            return null;
        }
    }

    /** Get the transaction stack depth.
     * @see CalTransaction
     * @return The depth of the current transaction stack.  Returns zero if there are no transactions in the stack.
     */
    public static int getTransactionLevel() {
        // Reports zero whenever the guards fail, so callers cannot tell an empty stack from
        // disabled logging.
        if (CalServiceFactory.isLoaded() && !CalLoggerConfig.isSuppressed()) {
            return getTransactionLevelImpl();
        } else {
            return 0;
        }
    }

    /** Get the transaction at the top of the stack.
     * @see CalTransaction
     * @return A {@link CalTransaction} that is the transaction at the top of the stack or null if no transaction
     * is present.
     */
    public static CalTransaction getCurrent() {
        // Returns null in the disabled state as well as on an empty stack.
        if (CalServiceFactory.isLoaded() && !CalLoggerConfig.isSuppressed()) {
            return getCurrentImpl();
        } else {
            return null;
        }
    }

    /** Get the transaction at the top of the stack if the transaction type matches. If the type does not match, null is returned.
     * @param type the transaction type
     * @see CalTransaction
     * @return A {@link CalTransaction} that is the transaction at the top of the stack or null if the  type doesn't match,
     * or no transaction is present.
     */
    public static CalTransaction getCurrent(String type) {
        // Null here covers three cases: disabled, empty stack, or a top transaction of another
        // type.
        if (CalServiceFactory.isLoaded() && !CalLoggerConfig.isSuppressed()) {
            return getCurrentImpl(type);
        } else {
            return null;
        }
    }

    /** Get the transaction at the bottom of the stack.
     * @see CalTransaction
     * @return A {@link CalTransaction} that is the transaction at the bottom of the stack or null if no transactions
     * are present.
     */
    public static CalTransaction getTopTransaction() {
        // Index 0 is the first transaction pushed on this thread, i.e. the root of the tree, while
        // getCurrent returns the most recent one.
        if (CalServiceFactory.isLoaded() && !CalLoggerConfig.isSuppressed()) {
            return getTopImpl();
        } else {
            return null;
        }
    }

    /**
     * Creates the transaction as the current one and completes it straight away, so it is pushed
     * and popped within this call and leaves the thread's stack as it was.
     */
    public static CalTransaction createAndCompleteLatencyTransaction(String transactionType, String transactionName,
            float perceivedDuration, float realWorkDuration) {

        // The reported duration is the gap between the two values, e.g. 120.5 perceived and 80.0
        // real work gives 40.5 ms. A real-work value larger than the perceived one yields a
        // negative duration.
        CalTransaction transaction = null;

        /* We want to create a tx and override the duration */
        transaction = CalTransactionFactory.create(transactionType);
        transaction.setName(transactionName);
        // The status is set before completion so it counts as set and is written as "0" rather
        // than "unset".
        transaction.setStatus("0");

        // Completing with an override replaces the measured time, which is near zero because the
        // transaction was just created.
        transaction.completedWithOverride(perceivedDuration - realWorkDuration);

        return transaction;
    }

    /** Implementation of {@link #transactionFailed(String,String)}.
     * @param type
     * @param status
     */
    protected static void transactionFailedImpl(String type, String status) {
        // Only the calling thread's stack is searched, so a transaction of the same type on
        // another thread is never marked.
        CalTransactionImpl transaction = findTransactionImpl(type);

        /* If the ancestor is found, mark it as failed */
        if (transaction != null) {

            // Setting the status also marks it as set, so completion writes this value instead of
            // "unset". A later setStatus on the same transaction overwrites it.
            transaction.setStatus(status);

            /* If the ancestor wasn't found, that's an instrumentation error
             * so we'll write out an event.
             */
        } else {
            // No transaction is failed here; the status travels only on this event, together with
            // the type that was looked for.
            CalEvent event = CalEventImpl.create("CAL", "BadInstrumentation", "NoAncestorToMarkFailed", "");
            event.addData("TxType", (CharSequence) type);
            event.setStatus(status);
            event.completed();
        }
    }

    /**
     * Walks from the top of the stack through the parent links and returns the closest ancestor
     * whose type matches.
     */
    protected static CalTransactionImpl findTransactionImpl(String type) {

        // When log output is disabled, no stack is consulted and no match is reported.
        if (!ClsLogOutputHelper.isEnabled())
            return null;

        CalTransactionImpl transaction;

        /* Check each ancestor for a matching type */
        for (transaction = getCurrentImpl(); transaction != null; transaction = (CalTransactionImpl) transaction.getParent()) {
            String myType = transaction.getType();

            // The stored type is the receiver of equals, so a null argument never matches, while a
            // transaction with a null type would throw.
            if (myType.equals(type)) {
                return transaction;
            }
        }

        // Reached only after the loop ran out of parents, so the value here is always null.
        return transaction;
    }

    protected static int getTransactionLevelImpl() {
        if (!ClsLogOutputHelper.isEnabled())
            return 0;

        return getCurrentStack().size();
    }

    protected static CalTransactionImpl getCurrentImpl() {

        if (!ClsLogOutputHelper.isEnabled())
            return null;

        // peek returns null on an empty stack instead of throwing.
        return getCurrentStack().peek();
    }

    protected static CalTransactionImpl getTopImpl() {

        if (!ClsLogOutputHelper.isEnabled())
            return null;

        // Checked first because get(0) on an empty list throws.
        if (getCurrentStack().size() == 0)
            return null;

        return getCurrentStack().get(0);
    }

    protected static CalTransactionImpl getCurrentImpl(String type) {

        if (!ClsLogOutputHelper.isEnabled())
            return null;

        CalTransactionImpl current = getCurrentImpl();

        // Compares against the field directly, and a null type argument never matches.
        if (current != null && !current.m_type.equals(type))
            current = null;

        return current;
    }

    protected static void pushCurrent(CalTransactionImpl transaction) {
        // Whoever pushes must pop once on the same thread; CalTransactionImpl does this in its
        // constructor and on completion.
        getCurrentStack().push(transaction);
    }

    protected static void popCurrent() {
        IStack<CalTransactionImpl> currentStack = getCurrentStack();
        // Popping an empty stack returns null without throwing, so an unbalanced pop is silently
        // ignored.
        currentStack.pop();
    }

    protected static void flushCurrentImpl() {
        CalTransactionImpl current = getCurrentImpl();

        // Sends the parent's pending start message and data before a child begins, so the parent's
        // begin record precedes the child's in the output.
        if (current != null)
            current.flush();
    }

    /** The interface of the stack CalTransactionHelper maintains.
     * Provides peek, push and pop.
     */
    static interface IStack<ElementType> extends List<ElementType> {
        /**
         * Get the element on top without removing it.
         * @return the element on the top of this stack.
         */
        public abstract ElementType peek();

        /**
         * Put an object onto the top of this stack.
         * @param object the object to be put into the stack.
         * @return the object param itself.
         */
        public abstract ElementType push(ElementType object);

        /**
         * Remove the element on top of this stack
         * @return the element on top of this stack.
         */
        public abstract ElementType pop();
    }

    /**
     * The default implementation of IStack stack interface.
     * Remove and return the last element of the ArrayList.
     */
    static class Stack<ElementType> extends ArrayList<ElementType> implements IStack<ElementType> {
        private static final long serialVersionUID = 766373257595228337L;

        /**
         * The stack top is the end of the list, so push, peek and pop cost constant time and index
         * 0 stays the oldest entry.
         */
        public ElementType peek() {
            int size = this.size();

            // An empty stack yields null rather than an exception, for both peek and pop.
            if (size <= 0)
                return null;
            int lastIndex = size - 1;
            return this.get(lastIndex);
        }

        public ElementType push(ElementType object) {
            this.add(object);
            return object;
        }

        public ElementType pop() {
            int size = this.size();

            if (size <= 0)
                return null;
            int lastIndex = size - 1;
            ElementType element = this.remove(lastIndex);
            return element;
        }
    }

    /** Contains transaction stack as a thread local. */
    private static final ThreadLocal<IStack<CalTransactionImpl>> s_transactionStack = createTransactionStack();

    /**
     * Method for creating the transaction stack.
     *
     * @return ThreadLocal of transaction stack.
     */
    private static ThreadLocal<IStack<CalTransactionImpl>> createTransactionStack() {
        return new ThreadLocal<IStack<CalTransactionImpl>>() {
            // Each thread lazily gets its own empty stack, so transactions on different threads
            // never see each other's nesting.
            protected IStack<CalTransactionImpl> initialValue() {
                IStack<CalTransactionImpl> stack = new Stack<CalTransactionImpl>();

                return stack;
            }
        };
    }

    private static IStack<CalTransactionImpl> getCurrentStack() {
        // Callers that use the result without checking rely on log output being enabled.
        if (!ClsLogOutputHelper.isEnabled())
            return null;

        IStack<CalTransactionImpl> stack = s_transactionStack.get();

        return stack;
    }

    /**
     * A static instance of ICalTransactionLevel that reports the current transaction level
     * through the ICalTransactionLevel interface.
     */
    public static final ICalTransactionLevel CAL_TRANSACTION_LEVEL = new ICalTransactionLevel() {
        public int getTransactionLevel() {
            // Applies the same loaded and suppressed checks as the static method, so it reports
            // zero when those fail.
            return CalTransactionHelper.getTransactionLevel();
        }
    };
}
