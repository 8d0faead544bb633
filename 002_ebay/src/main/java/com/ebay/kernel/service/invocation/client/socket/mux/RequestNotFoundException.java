package com.ebay.kernel.service.invocation.client.socket.mux;

/**
 * A response names a request that is not waiting on its channel (e.g. one already timed out).
 */
public class RequestNotFoundException extends Exception {

    /**
     * Fixed serialization version; keep it unless the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public RequestNotFoundException(String message) {
        super(message);
    }
}
