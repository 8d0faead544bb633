package com.ebay.kernel.calwrapper;

/**
 * Creates CAL transactions. The transaction becomes the current one of the calling thread until
 * it is completed. While no CAL service is loaded, a transaction that does nothing is returned.
 */
public final class CalTransactionFactory {

    /**
     * Not instantiable; use the static create method.
     */
    private CalTransactionFactory() {
    }

    /**
     * @param type the transaction type, such as "URL"
     * @return a new open transaction; never null
     */
    public static CalTransaction create(String type) {
        // With logging off, callers still get a usable transaction and need no null check; nothing
        // is written.
        if (!ClsLogOutputHelper.isEnabled()) {
            return new NullCalTransaction();
        }
        return new CalTransactionImpl(type);
    }
}
