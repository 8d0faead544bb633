package com.ebay.kernel.configuration;

import com.ebay.kernel.exception.BaseException;

/**
 * This is the base exception for anything related to a {@link com.ebay.kernel.configuration.ConfigurationContext ConfigurationContext}.
 *
 * @see         com.ebay.kernel.configuration.ConfigurationContext
 *
 */
public class ConfigurationException extends BaseException {

    /**
     * Constructor with message and cause
     * @param message the detail message
     * @param causedByException the causedBy Exception (Cause)
     */
    public ConfigurationException (String message,
                            Throwable causedByException) {
        // The cause is later available through getCausedByException and getCause.
        super(message, causedByException);
    }


    /**
     * Creates a new configuration exception with the specified detail message.
     * The cause is not initialized.
     *
     * @param   message   the detail message.
     */
    public ConfigurationException(String message) {
         // Built without a cause, so hasCausedByException returns false.
         super(message);
     }


    /**
     * This method indicates if this exception was cuased by some other exception.
     *
     * @return       true if this exception was caused by some other exception,
     *               false otherwise.
     */
	public boolean hasCausedByException() {
		// Same result as getCause() != null.
		if ( getCause() != null )
			return true;
		else
			return false;
	}


    /**
     * This method retrives the original causing exception for this exception.
     *
     * @return       The causing exception, or null if one is not available.
     */
	public Throwable getCausedByException() {
		return getCause();
	}


	// serialVersionUID should be incremented as necessary
	private static final long serialVersionUID = -2082728837903930921L;
}
