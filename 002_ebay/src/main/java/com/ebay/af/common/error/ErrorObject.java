package com.ebay.af.common.error;

/**
 * An error, identified by its {@link ErrorId}.
 */
public interface ErrorObject {

    /**
     * @return the identifier of this error
     */
    public ErrorId getId();
}
