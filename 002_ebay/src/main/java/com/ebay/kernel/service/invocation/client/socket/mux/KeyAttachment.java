package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncConnection;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncTask;

/**
 * What the selector key of a channel carries: its connection, the task being written, and what
 * is being read (null between responses, a DecodeContext while a response's protocol or header
 * is incomplete, the AsyncTask while its body is).
 */
class KeyAttachment {
    AsyncConnection m_connector;
    AsyncTask m_writer;
    /**
     * Readers tell the reading stage by the type held here: null, a DecodeContext or the
     * AsyncTask.
     */
    Object m_reader;
}
