package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.service.invocation.client.exception.DecodingException;

import java.io.IOException;

/**
 * Reads the message of a response from the channel of the context, with
 * {@link DecodeContext#fill(int)}, and sets it with {@link DecodeContext#setResponse(Object)}.
 */
public interface MessageDecoder {

    /**
     * @return true when the message is complete; false to be called again when more arrives
     */
    boolean decode(DecodeContext cxt) throws DecodingException, IOException;
}
