package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.java.ICalTransactionLevel;

import java.util.ArrayList;
import java.util.List;

public class CalTransactionHelper {
    /**
     * Prevent construction
     */
    private CalTransactionHelper() {
        // Prevents construction
        super();
    }
    
    /**
     * Mark an existing transaction as failed.
     */
    public static void transactionFailed(String type, String value) {
        // When the CAL service is unloaded, the call does nothing.
        if (CalServiceFactory.isLoaded()) transactionFailedImpl(type, value);
    }

    /**
     * Find the nearest transaction of the given type, starting with the current transaction of
     * this thread and walking up through its parents.
     * 
     * @return the matching transaction, or null if there is none
     */
    public static CalTransaction findTransaction(String type) {
        if (CalServiceFactory.isLoaded()) return findTransactionImpl(type);
        return null;
    }
    
    /**
     * Return the number of CalTransactions at this level in the current thread.
     * 
     * @return The current transaction level
     */
    public static int getTransactionLevel() {
        if (CalServiceFactory.isLoaded()) return getTransactionLevelImpl();
        return 0;
    }
    
    /**
     * Return the current transaction associated with a specific thread. If there is no current
     * transaction, return null.
     * 
     */
    public static CalTransaction getCurrent() {
        if (CalServiceFactory.isLoaded()) return getCurrentImpl();
        return null;
    }
    
    /**
     * Return the current transaction associated with a thread if the types match.
     * 
     */
    public static CalTransaction getCurrent(String type) {
        if (CalServiceFactory.isLoaded()) return getCurrentImpl(type);
        return null;
    }

    /**
     * Return the first transaction, top of stack, for the current thread.
     * 
     */
    public static CalTransaction getTopTransaction() {
        if (CalServiceFactory.isLoaded()) return getTopImpl();
        return null;
    }

    /**
     * Creates and logs a CalTransaction object with a given type and name, having a duration
     * different from the actual work done in the system.
     * <p>
     * The transaction is completed with an override of the perceived duration minus the real
     * work duration (which may be negative).
     * 
     * @param transactionType
     *            The transaction type
     * @param transactionName
     *            The transaction name
     * @param perceivedDuration
     *            Duration measured from perceived processing time, how long the transaction is
     *            perceived to be spent in the system considering asynchronous processing.
     * @param realWorkDuration
     *            Duration of the actual work, how long should the transaction's duration really be
     *            considering the amount of work done.
     */
    public static CalTransaction createAndCompleteLatencyTransaction(String transactionType, String transactionName,
            float perceivedDuration, float realWorkDuration) {
        CalTransaction transaction = null;

        // The loaded check is not applied here, so this always creates and completes a
        // transaction.
        transaction = CalTransactionFactory.create(transactionType);
        transaction.setName(transactionName);
        transaction.setStatus("0");
        // The override is perceived minus real time, e.g. 120 - 80 gives 40. It is negative when
        // real work exceeds perceived time.
        transaction.completedWithOverride(perceivedDuration - realWorkDuration);

        return transaction;
    }
    
    /**
     * Implementation method for transactionFailed(String, String). If there is not suitable
     * ancestor CalTransaction, a BadInstrumentation event will be generated.
     */
    protected static void transactionFailedImpl(String type, String value) {
        CalTransactionImpl transaction = findTransactionImpl(type);
        if (transaction != null) {
            transaction.setStatus(value);
        } else {
            // With no matching ancestor, the failure is reported as a CAL BadInstrumentation
            // event, with the requested type as data and the failure value as status.
            CalEventImpl event = new CalEventImpl("CAL", "BadInstrumentation", "NoAncestorToMarkFailed", "");   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            event.addData("TxType", (CharSequence) type); //$NON-NLS-1$
            event.setStatus(value);
            event.completed();
        }
    }

    /**
     * Implementation method for findTransaction(String).
     */
    protected static CalTransactionImpl findTransactionImpl(String type) {
        // optimize for no logging
        if (!ClsLogOutputHelper.isEnabled()) return null;
        
        CalTransactionImpl transaction;
        for (transaction = getCurrentImpl(); transaction != null;) {
            String myType = transaction.getType();
            // The search walks from the innermost transaction outward and returns the nearest one
            // whose type matches exactly. The type must not be null.
            if (myType.equals(type)) {
                break;
            }
            transaction = (CalTransactionImpl) transaction.getParent();
        }
        return transaction;
    }
    
    /**
     * Implementation method for CalTransaction.getTransactionLevel.
     * 
     * @return The current transaction level
     */
    protected static int getTransactionLevelImpl() {
        // getCurrentStack returns null when log output is disabled, so the level is then 0.
        if (!ClsLogOutputHelper.isEnabled()) return 0;
        return getCurrentStack().size();
    }

    /**
     * Implementation method for getCurrent().
     * 
     */
    protected static CalTransactionImpl getCurrentImpl() {
        // optimize for no logging
        if (!ClsLogOutputHelper.isEnabled()) return null;
        
        // An empty stack yields null rather than an exception.
        return getCurrentStack().peek();
    }

    /**
     * Implementation method for getTopTransaction().
     * 
     */
    protected static CalTransactionImpl getTopImpl() {
        // optimize for no logging
        if (!ClsLogOutputHelper.isEnabled()) return null;
        
        if (getCurrentStack().size() == 0) {
            return null;
        } else {
            // Index 0 is the first transaction pushed, which is the outermost one on this thread.
            return getCurrentStack().get(0);
        }
    }
    

    /**
     * Implementation method for getCurrent(String).
     * 
     */
    protected static CalTransactionImpl getCurrentImpl(String type) {
        // optimize for no logging
        if (!ClsLogOutputHelper.isEnabled()) return null;
        
        CalTransactionImpl current = getCurrentImpl();
        // Only the innermost transaction is checked; a match further up the stack still returns
        // null.
        if (current != null && !current.m_type.equals(type)) {
            current = null;
        }
        return current;
    }

    /**
     * Set the current transaction for this thread.
     * 
     */
    protected static void pushCurrent(CalTransactionImpl transaction) {
        // Push and pop must be paired per transaction on the same thread, or later lookups see the
        // wrong current transaction.
        getCurrentStack().push(transaction);
    }

    /**
     * Clear any pushed current transaction for this thread.
     * 
     */
    protected static void popCurrent() {
        IStack<CalTransactionImpl> currentStack = getCurrentStack();
        // Popping an empty stack returns null instead of throwing.
        currentStack.pop();
    }

    /**
     * Flush the current transaction of this thread, if any.
     * 
     */
    protected static void flushCurrentImpl() {
        CalTransactionImpl current = CalTransactionHelper.getCurrentImpl();
        if (current != null) {
            current.flush();
        }
    }

    
    /*
     * 
     * Transaction stack helper functions and constant implementations.
     * 
     */
    interface IStack<ElementType> extends List<ElementType>{
        public ElementType peek();
        public ElementType pop();
        public ElementType push(ElementType pushable);
    }
    
    static class Stack<ElementType> extends ArrayList<ElementType> implements IStack<ElementType>  {
        private static final long serialVersionUID = 766373257595228337L;
        @Override
        public ElementType peek() {
            int size = size();
            if (size <= 0) {
                return null;
            }
            final int lastIndex = size - 1;
            return get(lastIndex);
        }

        @Override
        public ElementType push(ElementType object) {
            add(object);
            return object;
        }

        @Override
        public ElementType pop() {
            int size = size();
            if (size <= 0) {
                return null;
            }
            final int lastIndex = size - 1;
            ElementType element = remove(lastIndex);
            return element;
        }


        
    }
    /**
     * Each thread gets its own stack, so transactions never nest across threads.
     */
    private static final ThreadLocal<IStack<CalTransactionImpl>> s_transactionStack = createTransactionStack();
    
    private static ThreadLocal<IStack<CalTransactionImpl>> createTransactionStack() {
        return new ThreadLocal<IStack<CalTransactionImpl>>() {
            @Override
            protected IStack<CalTransactionImpl> initialValue() {
                IStack<CalTransactionImpl> stack = new Stack<CalTransactionImpl>();
                return stack;
            }
        };
    }
    
    private static IStack<CalTransactionImpl> getCurrentStack() {
        // optimize for no logging
        if (!ClsLogOutputHelper.isEnabled()) return null;
        IStack<CalTransactionImpl> stack = s_transactionStack.get();
        return stack;
    }
    
    // allows access to current CAL transaction level
    public static final ICalTransactionLevel CAL_TRANSACTION_LEVEL = new ICalTransactionLevel() {
        @Override
        public int getTransactionLevel() {
            return CalTransactionHelper.getTransactionLevel();
        }
    };
}
