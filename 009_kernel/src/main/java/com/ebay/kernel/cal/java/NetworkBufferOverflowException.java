package com.ebay.kernel.cal.java;

import java.io.IOException;

/**
 * Signals that the network could not take CAL messages out quickly enough.
 * 
 */

public class NetworkBufferOverflowException extends IOException {

    /**
     * Fixed so serialized forms stay compatible across builds.
     */
    static final long serialVersionUID = 3387516967542266548L;

    public NetworkBufferOverflowException(String desc) {
        super(desc);
    }

}
