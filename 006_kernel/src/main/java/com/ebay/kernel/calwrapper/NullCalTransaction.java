/*
 * A do-nothing CalTransaction: each method declared here ignores its arguments and returns a fixed
 * neutral value (empty string, zero or false), so it can stand wherever a CalTransaction is
 * required without recording anything. getCorrelationId and getParent are the two exceptions: the
 * first returns null, and the second asks CalTransactionFactory for a transaction with an empty
 * name.
 */
package com.ebay.kernel.calwrapper;

/**
 * Package-private, so code outside calwrapper reaches it only through the CalTransaction
 * interface.
 */
class NullCalTransaction extends NullCalActivity implements CalTransaction
{

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#completed()
     */
    @Override
    public void completed()
    {
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#completedWithOverride(float)
     */
    @Override
    public void completedWithOverride(float overrideInMilliseconds)
    {
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#getActualDuration()
     */
    @Override
    public float getActualDuration()
    {
        // Always zero, because no start time is kept, and completedWithOverride discards its
        // override rather than storing it here.
        return 0;
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#getCurrentDuration()
     */
    @Override
    public float getCurrentDuration()
    {
        // Zero however long after construction it is read, for the same reason.
        return 0;
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#setName(java.lang.String)
     */
    @Override
    public void setName(String name)
    {
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#setStatus(java.lang.String)
     */
    @Override
    public void setStatus(String status)
    {
    }

    /**
     * Both deprecated String forms of addData must still be overridden to meet the interface; like
     * the CharSequence forms, they drop the data.
     */
    @Override
    @Deprecated
    public void addData(String nameValuePairs)
    {
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#addData(java.lang.String,
     *      java.lang.String)
     */
    @Override
    @Deprecated
    public void addData(String name, String nameValuePairs)
    {
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#addData(java.lang.CharSequence)
     */
    @Override
    public void addData(CharSequence nameValuePairs)
    {
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#addData(java.lang.String, java.lang.CharSequence)
     */
    @Override
    public void addData(String name, CharSequence value)
    {
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#getName()
     */
    @Override
    public String getName()
    {
        // Empty string rather than null; setName never changes this, which matches isNameSet
        // below.
        return "";
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#isNameSet()
     */
    @Override
    public boolean isNameSet()
    {
        // False even after setName, since the name is never stored.
        return false;
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#getStatus()
     */
    @Override
    public String getStatus()
    {
        // Stays empty whatever setStatus was given.
        return "";
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#getData()
     */
    @Override
    public String getData()
    {
        // Stays empty whatever was passed to any addData overload.
        return "";
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalTransaction#getParent()
     */
    @Override
    public CalTransaction getParent()
    {
        //TODO why return a new instance?
        return CalTransactionFactory.create("");
    }

    /**
     * @see com.ebay.kernel.calwrapper.CalActivity#getType()
     */
    @Override
    public String getType()
    {
        return "";
    }

    /**
     * The correlation id is neither stored nor generated: setCorrelationId drops its argument and
     * this returns null, unlike the other String getters, which return an empty string.
     */
    @Override
    public String getCorrelationId()
    {
        return null;
    }

    @Override
    public void setCorrelationId( String corrId )
    {
    }
}
