package com.ebay.kernel.service.invocation.client.http.nio;

/**
 * A misuse of the non-blocking HTTP client or its configuration, e.g. changing the
 * configuration after the client was built.
 */
public class NioAsyncHttpClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so the methods that throw it need not declare it.
     */
    public NioAsyncHttpClientException(String message) {
        super(message);
    }
}
