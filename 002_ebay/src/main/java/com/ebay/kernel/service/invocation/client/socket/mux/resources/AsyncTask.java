package com.ebay.kernel.service.invocation.client.socket.mux.resources;

import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.client.exception.InvocationTimeoutException;
import com.ebay.kernel.service.invocation.client.exception.MessageId;
import com.ebay.kernel.service.invocation.client.exception.ReceivingTimeoutException;
import com.ebay.kernel.service.invocation.client.socket.mux.DecodeContext;
import com.ebay.kernel.service.invocation.client.socket.mux.EncodeContext;
import com.ebay.kernel.service.invocation.client.socket.mux.MessageDecoder;
import com.ebay.kernel.service.invocation.client.socket.mux.MessageEncoder;
import com.ebay.kernel.service.invocation.client.socket.mux.MessageKey;

import java.nio.ByteBuffer;

/**
 * One request of a MUX/DEMUX client and the wait for its response: the request message with
 * its encoder, the decoder of the response, the time the server has to answer once the request
 * is written, and the listener (the caller's TaskFuture) that gets the response or the failure.
 */
public class AsyncTask {

    private final String m_svcName;
    /**
     * Each task takes a new key when built; writingStart puts it on the encode context.
     */
    private final MessageKey m_id = MessageKey.next();
    private final Object m_reqMessage;
    private final MessageEncoder m_encoder;
    private final MessageDecoder m_decoder;
    private final long m_serverTimeoutMs;
    private volatile AsyncTaskStatus m_status = AsyncTaskStatus.INIT;
    private volatile CompletionListener m_listener;
    private volatile Exception m_exception;
    private volatile EncodeContext m_encodeContext;
    private volatile DecodeContext m_decodeContext;
    private volatile long m_writeStart;
    private volatile long m_writeDone;
    private volatile long m_serverDeadline;

    /**
     * @param serverTimeoutMs time the server has to answer once the request is written; 0 for
     * no limit
     */
    public AsyncTask(String svcName, Object reqMessage, MessageEncoder encoder, MessageDecoder decoder,
                     long serverTimeoutMs) {
        m_svcName = svcName;
        m_reqMessage = reqMessage;
        m_encoder = encoder;
        m_decoder = decoder;
        m_serverTimeoutMs = serverTimeoutMs;
    }

    public String getSvcName() {
        return m_svcName;
    }

    public MessageKey getId() {
        return m_id;
    }

    public Object getReqMessage() {
        return m_reqMessage;
    }

    public MessageEncoder getEncoder() {
        return m_encoder;
    }

    public MessageDecoder getDecoder() {
        return m_decoder;
    }

    /**
     * @return a buffer of the task's own for its encoders; null, the task has none
     */
    public ByteBuffer getBuffer() {
        return null;
    }

    public AsyncTaskStatus getStatus() {
        return m_status;
    }

    /**
     * @return the exception that ended the task; null while it has none
     */
    public Exception getException() {
        return m_exception;
    }

    public void setCompletionListener(CompletionListener listener) {
        m_listener = listener;
    }

    public EncodeContext getEncodeContext() {
        return m_encodeContext;
    }

    public DecodeContext getDecodeContext() {
        return m_decodeContext;
    }

    /** Writing starts on the channel of the context. */
    public void writingStart(EncodeContext cxt) {
        // The key is set before the context is stored, so getEncodeContext never returns a context
        // without it.
        cxt.setKey(m_id);
        m_encodeContext = cxt;
        m_writeStart = System.currentTimeMillis();
        m_status = AsyncTaskStatus.WRITING;
    }

    /** Another part of the request is being written. */
    public void writing() {
        // Only moves INIT forward; a task already past WRITING keeps its status.
        if (m_status == AsyncTaskStatus.INIT) {
            m_status = AsyncTaskStatus.WRITING;
        }
    }

    /** The request is written: the server's time to answer starts. */
    public void writingDone(MessageKey key) {
        m_writeDone = System.currentTimeMillis();
        // A time out of 0 or less leaves the deadline at 0, which isPastServerDeadline reads as no
        // limit. Written at 1000 with 500 ms, the deadline is 1500.
        if (m_serverTimeoutMs > 0) {
            m_serverDeadline = m_writeDone + m_serverTimeoutMs;
        }
        m_status = AsyncTaskStatus.WAITING;
    }

    /** The header of the response is decoded; its message is read with this context. */
    public void setProtocolDecoded(DecodeContext cxt) {
        m_decodeContext = cxt;
        m_status = AsyncTaskStatus.READING;
    }

    /**
     * The message of the response is being read.
     *
     * @throws ReceivingTimeoutException if the caller stopped waiting
     */
    public void decodingMessageStart() throws ReceivingTimeoutException {
        // Checked before the body is read, so no work is done for a caller that stopped waiting.
        if (isPastClientDeadline()) {
            throw new ReceivingTimeoutException(new Message(MessageId.SOCKET_READ_TIMEOUT,
                Args.with(m_svcName, getClientTimeoutText())));
        }
    }

    /** The response is read: the caller gets it. */
    public void setCompleted(Object response) {
        m_status = AsyncTaskStatus.COMPLETED;
        // Read once into a local so the null check and the call see the same listener.
        CompletionListener l = m_listener;
        if (l != null) {
            l.completed(response);
        }
    }

    public void setClientTimeout(ReceivingTimeoutException e) {
        setException(e, false);
    }

    public boolean isPastClientDeadline() {
        CompletionListener l = m_listener;
        return l != null && l.isClientTimedout();
    }

    public boolean isPastServerDeadline() {
        // Only WAITING and READING tasks can pass it. INIT and WRITING tasks have no deadline yet,
        // and ended tasks are never reported.
        long deadline = m_serverDeadline;
        return deadline > 0 && (m_status == AsyncTaskStatus.WAITING || m_status == AsyncTaskStatus.READING)
            && System.currentTimeMillis() > deadline;
    }

    public long getServerTimeout() {
        return m_serverTimeoutMs;
    }

    public void setServerTimeout(InvocationTimeoutException e) {
        setException(e, false);
    }

    /**
     * The task failed: the caller gets the exception.
     *
     * @param isError true for a failure of the channel or the codecs, false for a time out
     */
    public void setException(Exception e, boolean isError) {
        // A delivered response is kept; a later time out or failure is dropped. A FAILED task is
        // failed again, but a ListenerFuture keeps only the first end.
        if (m_status == AsyncTaskStatus.COMPLETED) {
            return;
        }
        m_exception = e;
        m_status = AsyncTaskStatus.FAILED;
        CompletionListener l = m_listener;
        if (l != null) {
            l.failed(e);
        }
    }

    /** Gives the response buffer the task holds back to the pool. */
    public void returnBuffer(ByteBufferPool pool) {
        DecodeContext cxt = m_decodeContext;
        if (cxt != null) {
            cxt.clearContext(pool);
        }
    }

    /**
     * Ends the task for good: the buffer goes back, and a caller still waiting gets the cause
     * (or the task's own exception).
     */
    public void shutdown(ByteBufferPool pool, Exception cause) {
        // The buffer goes back whatever the status, even for a completed task.
        returnBuffer(pool);
        // An ended task keeps its outcome. Only one still running is failed, with a generic cause
        // when none is given.
        if (m_status != AsyncTaskStatus.COMPLETED && m_status != AsyncTaskStatus.FAILED) {
            setException(cause != null ? cause : new IllegalStateException("task " + m_id + " shut down"), true);
        }
    }

    private String getClientTimeoutText() {
        CompletionListener l = m_listener;
        // Only a TaskFuture carries the client timeout; other listeners show "?".
        return l instanceof TaskFuture ? String.valueOf(((TaskFuture) l).getClientTimeout()) : "?";
    }

    @Override
    public String toString() {
        // Write time is shown only once both timestamps are set and in order.
        return "AsyncTask[" + m_svcName + " " + m_id + " " + m_status
            + (m_writeStart > 0 && m_writeDone >= m_writeStart ? ", written in " + (m_writeDone - m_writeStart) + " ms" : "")
            + "]";
    }
}
