package com.ebay.kernel.cal.java;

import java.io.IOException;

/**
 * Signals that the channel to the CAL server is in an inconsistent state, for example that it
 * kept part of a message.
 */
public class InternalChannelException extends IOException {

    static final long serialVersionUID = -3112858279435201873L;

    /**
     * An IOException, so transport callers handle it together with other I/O failures.
     */
    public InternalChannelException(String desc) {
        super(desc);
    }
}
