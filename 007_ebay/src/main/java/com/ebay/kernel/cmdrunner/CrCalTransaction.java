package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.calwrapper.ClsLogOutputHelper;
import com.ebay.kernel.context.ApplicationContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class provides a framework for transaction tracking of multiple transactions generated from a single primary transaction.
 * <p>
 * The name of the top transaction on the creating thread is copied to the child transactions. The type used for
 * child transactions is <b>EXECP</b>; the type used for the parent transaction started by start() is <b>EXECT</b>.
 * <p>
 * Parent to child relationship events contain "id=" and "CI=" variable pairs and, optionally, a "CN=" variable
 * for the child name.  The client may call start() to mark the beginning of the parent transaction and
 * <code>completed()</code> to complete it.
 */
public final class CrCalTransaction {
    /**
     * This is the fallback child transaction name when the top transaction has neither a name nor
     * a type.
     */
    private static final String NESTED_DEF_TRAN_NAME = "MultiThreadedCaller";

    private final boolean m_enabled;
    private final long m_parentId;
    private final long m_parentThreadId;
    /**
     * This is false whenever CAL logging is disabled, so no parent reference is logged on add.
     */
    private final boolean m_logParentReferenceOnAdd;
    private final String m_mainTransactionName; // null if disabled or no top transaction exists
    /**
     * This field is volatile so that start() and completed() on different threads see the current
     * transaction. The check followed by the assignment is still not atomic.
     */
    private volatile CalTransaction m_transaction;
    /**
     * This stays null when there is no top transaction, and then children get a null correlation
     * ID.
     */
    private String m_correlationId;
    /**
     * The application context of the creating thread, restored on the threads that run the
     * children.
     */
    private final ApplicationContext.ContextMemento m_applicationContextMemento = ApplicationContext.saveToMemento();

    /**
     * One counter is shared by parent and child IDs across all instances, so the IDs are unique
     * within this JVM. It starts at 0, so the first ID handed out is 0.
     */
    private static final AtomicLong s_idGen = new AtomicLong(0);

    /**
     * Creates a new transaction for a set of children.
     * <p>
     * Note that the main transaction name is used as the transaction name for all child transactions created via
     * startChildTransaction().
     *
     * @param logParentReferenceOnAdd If true, a parent to child relationship event is expected to be logged
     * when a child is added.  If false, it is assumed that the caller will call logParentToChildReference()
     * on their own when appropriate.
     */
    public CrCalTransaction(boolean logParentReferenceOnAdd) {
        // The enabled state is fixed at construction time. All later logging depends on this
        // snapshot.
        m_enabled = ClsLogOutputHelper.isEnabled();
        if (m_enabled) {
            m_parentId = generateNextId();
            // The thread ID is captured on the creating thread and is later written as id= in
            // every child transaction.
            m_parentThreadId = CalServiceFactory.getCalService().getCalThreadId();
            m_logParentReferenceOnAdd = logParentReferenceOnAdd;
            // We record the top transaction on the initiating thread as our parent transaction.
            final CalTransaction tr = CalTransactionHelper.getTopTransaction();
            if (tr != null) {
                // copy the name and use it as main transaction name.
                m_mainTransactionName = getTransactionName(tr);
                // copy correlation id to the child, in order to correlate parent and child transactions.
                m_correlationId = tr.getCorrelationId();
            } else {
                m_mainTransactionName = null;
            }
        } else {
            m_parentId = 0;
            m_parentThreadId = 0;
            m_mainTransactionName = null;
            m_logParentReferenceOnAdd = false;
        }
    }

    /**
     * Generates and returns the next child transaction identifier.
     *
     * @see #startChildTransaction(long)
     *
     * @return the next child transaction identifier.
     */
    public static long generateNextId() {
        return s_idGen.getAndIncrement();
    }

    public boolean isEnabled() {
        return m_enabled;
    }


    public boolean shouldLogParentReferenceOnAdd() {
        return m_logParentReferenceOnAdd;
    }

    /**
     * Starts the CAL main transaction of type "EXECT" to start tracking child transactions.
     * <p>
     * Does nothing if this transaction is not enabled or has already been started.
     */
    public void start() {
        // Calling start() a second time is a no-op until completed() clears m_transaction.
        if( m_enabled && m_transaction == null ) {
            m_transaction = CalTransactionFactory.create("EXECT");
            m_transaction.setName("M");
            m_transaction.addData("PI", Long.toString(m_parentId));
        }
    }

    /**
     * Completes the parent transaction with the specified status.
     * Does nothing if start() has not been called.
     *
     * @param status is
     *        <ul>
     *        <li> For exceptions: Exception.toString()</li>
     *        <li> For success: "0" </li>
     *        </ul>
     */
    public void completed(String status) {
        if (m_transaction == null) {
            return; // cal not started
        }
        m_transaction.setStatus(status);
        m_transaction.completed();
        // The field is cleared so that start() can begin a new parent transaction and so that
        // repeated completed calls do nothing.
        m_transaction = null;
    }

    /**
     * Completes the parent transaction with the specified status.
     * Does nothing if start() has not been called.
     *
     * @param th The failure cause of the parent transaction.
     */
    public void completed(Throwable th) {
        if (m_transaction == null) {
            return; // cal not started
        }
        m_transaction.setStatus(th);
        m_transaction.completed();
        m_transaction = null;
    }

    /**
     * Returns the name that child transactions of the given transaction take: its name if set,
     * else its type, else "MultiThreadedCaller" (also when the transaction is null).
     *
     * @param tr the transaction, may be null
     * @return the name for child transactions
     */
    public static String getTransactionName(CalTransaction tr) {
        if (tr == null) {
            return NESTED_DEF_TRAN_NAME;
        }
        // The name takes precedence only if it was explicitly set and is non-empty. Otherwise the
        // type is used, then the default.
        if (tr.isNameSet()) {
            final String name = tr.getName();
            if (name != null && name.length() != 0) {
                return name;
            }
        }
        final String trType = tr.getType();
        if (trType != null && trType.length() != 0) {
            return trType;
        }
        return NESTED_DEF_TRAN_NAME;
    }

    /**
     * @return the application context of the thread that created this transaction
     */
    public ApplicationContext.ContextMemento getApplicationContextMemento() {
        return m_applicationContextMemento;
    }

    /**
     * @return the correlation id of the top transaction on the creating thread, or null
     */
    public String getCorrelationId() {
        return m_correlationId;
    }

    /**
     * @return the name child transactions take, or null if disabled or there was no top
     *         transaction on the creating thread
     */
    public String getMainTransactionName() {
        return m_mainTransactionName;
    }

    /**
     * Logs a CAL event to show the parent to child relationship.
     * <p>
     * If this transaction is not {@link #isEnabled() enabled}, this is a no-op.
     *
     * @param childId The long ID of the child transaction to use in the CI= field.
     * @param childThreadId The thread ID of the child, used in the id= field.  If <code>-1</code>
     *        is passed in, no id= field is written.
     * @param calStartTime The CAL log time in milliseconds to use as the start time of the event,
     *        or <code>-1</code> to use the default.
     * @param transactionType The CAL type of the event.  Typically "EXECP"
     */
    public void logParentToChildReference(final long childId, long childThreadId, final long calStartTime, final String transactionType) {
        logParentToChildReference(childId, childThreadId, null, calStartTime, transactionType);
    }

    /**
     * Logs a CAL event to show the parent to child relationship.
     * <p>
     * If this transaction is not {@link #isEnabled() enabled}, this is a no-op.
     *
     * @param childId The long ID of the child transaction to use in the CI= field.
     * @param childThreadId The thread ID of the child, used in the id= field.  If <code>-1</code>
     *        is passed in, no id= field is written.
     * @param childName A user-defined name for the child task, written to the CN= field.  May be
     *        <code>null</code>.
     * @param calStartTime The CAL log time in milliseconds to use as the start time of the event,
     *        or <code>-1</code> to use the default.
     * @param transactionType The CAL type of the event.  Typically "EXECP"
     */
    public void logParentToChildReference(final long childId, long childThreadId, String childName, final long calStartTime, final String transactionType) {
        if( !m_enabled ) {
            return;
        }
        final StringBuilder data = new StringBuilder(32);
        // For example, thread 7 and child 3 produce "id=7&CI=3". With -1 as the thread, the result
        // is just "CI=3".
        if (childThreadId != -1) {
            data.append("id=").append(childThreadId).append('&');
        }
        data.append("CI=").append(childId);
        if (childName != null) {
            // The child name is appended without escaping, so a name containing '&' or '=' will
            // corrupt the field list.
            data.append("&CN=").append(childName);
        }
        final String dataStr = data.toString();
        final CalEvent evt = CalEventFactory.create(transactionType, "P", "0", dataStr);
        // The value -1 keeps the event's own start time.
        if( calStartTime != -1 ) {
            evt.overrideStartTime(calStartTime);
        }
        evt.completed();
    }

    /**
     * Logs a CAL event of type "EXECP" to show the parent to child relationship.
     * <p>
     * If this transaction is not {@link #isEnabled() enabled}, this is a no-op.
     *
     * @param childId The long ID of the child transaction to use in the CI= field.
     * @param childThreadId The thread ID of the child, used in the id= field.  If <code>-1</code>
     *        is passed in, no id= field is written.
     * @param calStartTime The CAL log time in milliseconds to use as the start time of the event,
     *        or <code>-1</code> to use the default.
     */
    public void logParentToChildReference(long childId, long childThreadId, long calStartTime) {
        logParentToChildReference(childId, childThreadId, calStartTime, "EXECP");
    }
    
    /**
     * Logs a CAL event of type "EXECP" to show the parent to child relationship.
     * <p>
     * If this transaction is not {@link #isEnabled() enabled}, this is a no-op.
     *
     * @param childId The long ID of the child transaction to use in the CI= field.
     * @param childName A user-defined name for the child task, written to the CN= field.  May be
     *        <code>null</code>.
     * @param childThreadId The thread ID of the child, used in the id= field.  If <code>-1</code>
     *        is passed in, no id= field is written.
     * @param calStartTime The CAL log time in milliseconds to use as the start time of the event,
     *        or <code>-1</code> to use the default.
     */
    public void logParentToChildReference(long childId, String childName, long childThreadId, long calStartTime) {
        logParentToChildReference(childId, childThreadId, childName, calStartTime, "EXECP");
    }

    /**
     * Starts a new child transaction.  The name of this transaction will be the same as the main transaction and
     * the type will be "EXECP".
     *
     * @param childId Child transaction ID, typically obtained via {@link #generateNextId()}
     */
    public CalTransaction startChildTransaction(final long childId) {
        return startChildTransaction(childId, null);
    }

    /**
     * Starts a new child transaction.  The name of this transaction will be the same as the main transaction and
     * the type will be "EXECP".  The "id=", "PI=" and "CI=" properties are added to the created transaction.
     * <p>
     * If childName is supplied, it will be placed in the "CN=" parameter.
     *
     * @param childId Child transaction ID, typically obtained via {@link #generateNextId()}
     * @param childName A user-defined name for the child task.  May be null.
     */
    public CalTransaction startChildTransaction(final long childId, String childName) {
        // Unlike logParentToChildReference, this creates a transaction even when CAL logging is
        // disabled. The name and correlation ID are then null.
        final CalTransaction trans = CalTransactionFactory.create("EXECP");
        trans.setName(m_mainTransactionName);
        // copy correlation id to the child, in order to correlate parent and child transactions.
        trans.setCorrelationId(m_correlationId);
        final StringBuilder data = new StringBuilder(64);
        // For example, parent thread 5, parent 0 and child 2 produce "id=5&PI=0&CI=2".
        data.append("id=").append(m_parentThreadId); // Parent's thread ID
        data.append("&PI=").append(m_parentId); // Parent ID
        data.append("&CI=").append(childId);
        if (childName != null) {
            data.append("&CN=").append(childName);
        }
        trans.addData(data.toString());
        return trans;
    }
}
