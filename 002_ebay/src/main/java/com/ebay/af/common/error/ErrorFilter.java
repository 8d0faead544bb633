package com.ebay.af.common.error;

/**
 * Selects error objects, e.g. to keep or drop them from a list of errors.
 */
public interface ErrorFilter {

    /**
     * @return true if the error is selected by this filter
     */
    public boolean matches(ErrorObject errorObject);
}
