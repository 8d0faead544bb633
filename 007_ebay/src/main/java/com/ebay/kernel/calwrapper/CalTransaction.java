package com.ebay.kernel.calwrapper;

/**
 * A CAL transaction: a unit of work with a type, name, status, data and duration. Transactions
 * nest per thread: one created while another is open on the thread is its child. The start is
 * written when a child or event needs it, the end (or one atomic line) when completed. Create one
 * with {@link CalTransactionFactory}.
 */
public interface CalTransaction extends CalActivity {

    public void setName(String name);

    /**
     * Set the status; "0" means success, anything else failure.
     */
    public void setStatus(String status);

    /**
     * @deprecated use {@link #addData(CharSequence)}
     */
    @Deprecated
    public void addData(String nameValuePairs);

    /**
     * Add URI encoded name=value pairs.
     */
    public void addData(CharSequence nameValuePairs);

    /**
     * @deprecated use {@link #addData(String, CharSequence)}
     */
    @Deprecated
    public void addData(String name, String value);

    /**
     * Add one name=value pair.
     */
    public void addData(String name, CharSequence value);

    /**
     * Complete the transaction (and any child left open) and write its end.
     */
    public void completed();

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

    public String getType();

    public String getName();

    /**
     * @return true once a name has been given
     */
    public boolean isNameSet();

    public String getStatus();

    public String getData();

    public String getCorrelationId();

    /**
     * Set the correlation id, which is also added as data.
     */
    public void setCorrelationId(String id);
}
