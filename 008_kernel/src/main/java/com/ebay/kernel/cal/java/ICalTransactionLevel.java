package com.ebay.kernel.cal.java;

/**
 * Tells the CAL client how deep the calling thread is in nested CAL transactions.
 */
public interface ICalTransactionLevel {

    /**
     * @return the number of open CAL transactions of the calling thread
     */
    public int getTransactionLevel();
}
