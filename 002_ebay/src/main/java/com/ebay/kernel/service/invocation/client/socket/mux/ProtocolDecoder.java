package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.service.invocation.client.exception.DecodingException;

import java.io.IOException;
import java.util.List;

/**
 * Reads the start of a response from the channel of the context, with
 * {@link DecodeContext#fill(int)}: first its protocol part, then its header, which names the
 * request it answers.
 */
public interface ProtocolDecoder {

    /**
     * Reads the protocol part; sets state 1 on the context when it is complete.
     */
    void decodeProtocol(DecodeContext cxt) throws DecodingException, IOException;

    /**
     * Reads the header; when it is complete, sets the request it answers
     * ({@link DecodeContext#setRequest(MessageKey)}) and state 2.
     *
     * @param orderedRequests the requests waiting on the channel, oldest first
     * @throws RequestNotFoundException if the response answers none of them
     */
    void decodeHeader(DecodeContext cxt, List<MessageKey> orderedRequests)
        throws DecodingException, IOException, RequestNotFoundException;
}
