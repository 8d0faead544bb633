package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.service.invocation.client.exception.EncodingException;

import java.io.IOException;

/**
 * Writes the message of a request ({@link EncodeContext#getRequestMessage()}) to the channel of
 * the context, with {@link EncodeContext#write(byte[])}.
 */
public interface MessageEncoder {

    /**
     * @return true when the message is fully written; false to be called again when the channel
     * can take more
     */
    boolean encode(EncodeContext cxt) throws EncodingException, IOException;
}
