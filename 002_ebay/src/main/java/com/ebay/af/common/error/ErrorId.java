package com.ebay.af.common.error;

/**
 * Identifier of an error: a name within a namespace.
 */
public interface ErrorId {

    /**
     * @return the namespace, a dot and the name of the error, e.g. "com.ebay.foo.NOT_FOUND"
     */
    public String getFullName();
}
