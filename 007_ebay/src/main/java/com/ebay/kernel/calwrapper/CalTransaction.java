package com.ebay.kernel.calwrapper;

/**
 * A CAL transaction: a unit of work with a type, name, status, data and duration. Transactions
 * nest per thread: one created while another is open on the thread is its child. The start is
 * written when a child or event needs it; completing the transaction also completes any child
 * left open and writes its end (or one atomic line). Create one with {@link CalTransactionFactory}.
 */
public interface CalTransaction extends CalMessageActivity {

    /**
     * Complete the transaction, reporting the given duration instead of the measured one.
     */
    public void completedWithOverride(float overrideInMilliseconds);

    /**
     * @return the duration in ms, set when the transaction completes
     */
    public float getActualDuration();

    /**
     * @return the time since the start in ms, or the duration once completed
     */
    public float getCurrentDuration();

    /**
     * @return the transaction that was current on the thread when this one was created, or null
     */
    public CalTransaction getParent();

    /**
     * @return true once a name has been given
     */
    public boolean isNameSet();

    /**
     * This is the id given to setCorrelationId. Because that id is also added as data, it is
     * written with the message too.
     */
    public String getCorrelationId();

    /**
     * Set the correlation id, which is also added as data.
     */
    public void setCorrelationId(String id);
}
