package com.ebay.kernel.calwrapper;

/**
 * Event handler for Cal transaction.
 *
 */
public interface CalTransactionListener {

    /**
     * When specified type of transaction happened, this will handle the notification.
     * @param transaction
     *               Cal Transaction.
     */
    public void notifyEvent(CalTransaction transaction);
}
