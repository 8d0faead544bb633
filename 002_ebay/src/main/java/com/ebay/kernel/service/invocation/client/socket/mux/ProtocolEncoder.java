package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.service.invocation.client.exception.EncodingException;

import java.io.IOException;

/**
 * Writes the protocol part of a request (what comes before the message, e.g. its key) to the
 * channel of the context, with {@link EncodeContext#write(byte[])}.
 */
public interface ProtocolEncoder {

    /**
     * @return true when the protocol part is fully written; false to be called again when the
     * channel can take more
     */
    boolean encodeProtocol(EncodeContext cxt) throws EncodingException, IOException;
}
