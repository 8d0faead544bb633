package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.client.exception.ConnectionException;
import com.ebay.kernel.service.invocation.client.exception.ConnectionTimeoutException;
import com.ebay.kernel.service.invocation.client.exception.DecodingException;
import com.ebay.kernel.service.invocation.client.exception.EncodingException;
import com.ebay.kernel.service.invocation.client.exception.InvocationTimeoutException;
import com.ebay.kernel.service.invocation.client.exception.ReceivingException;
import com.ebay.kernel.service.invocation.client.exception.ReceivingTimeoutException;
import com.ebay.kernel.service.invocation.client.socket.mux.internal.AsyncTaskUtils;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncConnection;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncTask;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncTaskStatus;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.ByteBufferPool;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.CompletionListener;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.ConnectionFuture;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.TaskFuture;
import com.ebay.kernel.service.invocation.transport.socket.async.AsyncSocketConnector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * The core mux/demux class. There is one per service that connects to one or
 * more servers using async sockets. This class uses a selector to perform the
 * work on the channels.
 *
 */
public class MuxDemux {

    private static int LOOP_INTERVAL_MS = 5000;

    private static Logger s_logger = Logger.getInstance(MuxDemux.class);

    private MuxSocketClient m_aClient;
    private SelectorThread m_selectorThread = null;

    // queue for async connecting channels, when we have multiple connections
    // we serialize the connections, because the connector based on the selector
    // processes this asynch as well
    private ConcurrentLinkedQueue<AsyncConnection> m_pendingConnQ =
                        new ConcurrentLinkedQueue<AsyncConnection>();

    // counter for tracking when selector thread is stopped
    private CountDownLatch m_selectorDone;

    private AsyncSocketConnector m_socketConnector;

    // one buffer pool per service (not per endpoint)
    private ByteBufferPool m_buffers;

    private Exception m_externalExceptionCause;

    /**
     * constructor
     *
     * @param aClient mux/demux main object handle
     */
    public MuxDemux(MuxSocketClient aClient) {
        m_aClient = aClient;
        SvcInvocationConfig svcConfig = m_aClient.getSvcInvocationConfig();
        // delegate most connection work to external class
        m_socketConnector = new AsyncSocketConnector(svcConfig);
        m_buffers = new ByteBufferPool(svcConfig.getMuxChannelConfig().getAvgConcurrentLoad(),
                       svcConfig.getMuxChannelConfig().getMsgSizeLimitBytes(),
                       true);
        startup();
    }

    private void startup() {
        Selector selector = null;
        try {
            selector = Selector.open();
        }
        catch (IOException e) {
            s_logger.log(e);
            m_aClient.getActionManager().registerSelectorFailure(e);
            return;
        }

        // If the selector cannot be opened, the thread and latch are never created and the failure
        // is reported to the action manager instead.
        m_selectorThread = new SelectorThread(this, selector); 
        new Thread(m_selectorThread, m_aClient.getSvcInvocationConfig().getSvcName() + "-SelectorThread").start();
        // The latch is created after the thread starts; code awaiting it must run only once
        // startup has returned.
        m_selectorDone = new CountDownLatch(1);
    }


    /**
     * add new connection to the client mux/demux queues
     */
    public ConnectionFuture addNewConnection(AsyncConnection conn)
                          throws ExecutionException, ConnectionException {
        if (conn == null) {
            return null;
        }

        if (conn.getException() != null) {
            m_aClient.getActionManager().registerException(
                  m_aClient.getSvcInvocationConfig().getSvcName(),
                  "addNewConnection",
                  conn.getException());
            // A connection that already carries an exception is rejected before any socket work,
            // and the exception is recorded against the service.
            throw new ExecutionException("addNewConnection: Invalid connection " + conn, null);
        }

        ConnectionFuture future = m_socketConnector.initiateConnection(conn);
        // A connection not completed immediately is queued and finished later by the selector
        // thread; waking the selector makes it see the queue without waiting out the select
        // interval.
        if (!future.isConnected()) {
            // not connected right away
            m_pendingConnQ.add(conn);
            wakeUpSelector();
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("MUXDEMUX: addNewConnection " + conn + " PENDING");
            }
        }
        else {
            // did get connected right away (local)
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("MUXDEMUX: addNewConnection " + conn + " DONE");
            }
            try {
                // An immediate local connection skips OP_CONNECT and goes straight to read
                // interest.
                registerNewConnection(m_selectorThread.getSelector(),
                                      SelectionKey.OP_READ, conn);
            }
            catch (ClosedChannelException cce) {
                String msg = AsyncSocketConnector.getConnectionFailure(conn.getHost(),
                             conn.getPort(),
                             conn.getCurrRetry());
                ConnectionException ce = new ConnectionException(msg, cce);
                // just throw this exception to client app thread
                throw ce;
            }
        }
        return future;
    }

    /**
     * add new asynch client request thread - every AsyncTask instances is unique
     * @param task
     * @param clientTimeoutMs max time for the client to wait
     */
    public TaskFuture addNewTask(AsyncTask task, long clientTimeoutMs) throws ExecutionException {
        if (task == null) {
            return null;
        }

        // A task with a preset exception is reported and rejected; no future is created for it.
        if (task.getException() != null) {
            m_aClient.getActionManager().registerException(
            		m_aClient.getSvcInvocationConfig().getSvcName(),
                    "addNewTask",
                    task.getException());
            throw new ExecutionException(task.getException());
        }

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("MUXDEMUX: addNewTask for " + task.getSvcName());
        }
        TaskFuture future = new TaskFuture(clientTimeoutMs);
        // The future becomes the completion listener, so completion, timeout or failure of the
        // task reaches the caller through it.
        task.setCompletionListener(future);

        return future;
    }

    /**
     * the one, the only selector thread - one per service/scope
     */
    private class SelectorThread implements Runnable {

        private MuxDemux m_mux;

        private boolean m_shutdown = false;

        private Selector m_selector = null;

        private SelectorThread(MuxDemux mux, Selector selector) {
            m_mux = mux;
            m_selector = selector;
        }

        private Selector getSelector() {
            return m_selector;
        }

        // implementation of the mux/demux algorithm

        public void run() {
            while (!m_shutdown) {
                try {
                    // Dead tasks are flushed first in each loop so that buffers and listeners from
                    // the previous iteration's failures are released before any new work starts.
                    m_mux.handleDeadQueueState(m_selector);

                    // WAIT
                    m_selector.select(LOOP_INTERVAL_MS);

                    // WORK
                    // ISO selection keys: there are different channels
                    // domain knowledge, only one key/type at time is true
                    Set<SelectionKey> readyKeys = m_selector.selectedKeys();

                    for (Iterator<SelectionKey> it = readyKeys.iterator(); it.hasNext();) {
                        SelectionKey key = it.next();
                        // doing it explicit (in case we add more types here)
                        it.remove();

                        // Every check re-tests validity because a preceding handler may have
                        // cancelled the key by restarting the channel.
                        if (key.isValid() && key.isConnectable()) {
                            m_mux.handleSelectorConnect(key, m_selector);
                        }
                        // there is no start interest for writing
                        if (key.isValid() && key.isWritable()) {
                            m_mux.handleSelectorWrite(key);
                        }
                        // there is no start interest for reading
                        if (key.isValid() && key.isReadable()) {
                            // The reader slot holds null for a fresh response, a DecodeContext
                            // while the protocol or header is incomplete, or an AsyncTask while
                            // its body is incomplete.
                            Object attachment =
                                ((KeyAttachment) key.attachment()).m_reader;
                            if (attachment == null) {
                                m_mux.handleSelectorRead(key);
                            }
                            else if (attachment instanceof DecodeContext) { 
                                m_mux.handleSelectorRead(key, (DecodeContext) attachment);
                            }
                            else if (attachment instanceof AsyncTask) { 
                                m_mux.handleSelectorRead(key, (AsyncTask) attachment);
                            }
                        }
                    }
                    // New connections and tasks are picked up after servicing ready keys, so their
                    // interest ops take effect at the next select.
                    m_mux.handleNewConnectionsState(m_selector);
                    m_mux.handleNewTasksState(m_selector);

                    // monitor the health of the channels: timeouts, etc
                    m_mux.handleClientTimeoutState(m_selector);
                    m_mux.handleServerTimeoutsState(m_selector);
                    // debug statement (no-op if logging is set to a higher level
                    m_mux.handleDebugInfoState(m_selector);

                }  catch (Exception e) {
                    s_logger.log(e);
                    try {
                        m_aClient.getActionManager().registerSelectorFailure(e);
                        // Any loop failure marks the service down and ends the loop; if even that
                        // fails, the flag is set directly so the thread still exits.
                        m_mux.shutdown(e, true); 
                    }
                    catch (Exception e1) {
                        s_logger.log(LogLevel.ERROR, "MUXDEMUX: error while attempting shutdown " + e1, e1);
                        try {
                            m_aClient.getActionManager().registerSelectorFailure(e1);
                        }
                        catch (Exception e2) {
                            s_logger.log(LogLevel.ERROR, "MUXDEMUX: unexpected exception " + e2, e2);
                        }

                        // Setting the flag here is the last resort that guarantees the loop
                        // terminates.
                        m_shutdown = true; // no way to shutdown properly
                    }
                }
            }

            // shutdown of the selector and all channels
            try {
                s_logger.log(LogLevel.ERROR, "MUXDEMUX: SelectorThread  shutdown");
                // Closing the selector cancels every key before the channels are removed, so no
                // further selection can touch them.
                m_selector.close();
                List<AsyncConnection> allConn = m_aClient.getChannelManager().getAllChannels();
                if (allConn == null || allConn.size() == 0) {
                    return;
                }

                // cleanup all mappings (depletes resources very quickly)
                for (Iterator<AsyncConnection> iter = allConn.iterator(); iter.hasNext();) {
                    AsyncConnection conn = iter.next();
                    // Retry is false here, so no channel is re-added while shutting down; the
                    // recorded external cause is passed to the tasks being failed.
                    m_aClient.getChannelManager().removeChannel(conn.getChannel(), m_externalExceptionCause, false);
                }
                // cleanup the client resources (no safe way to perform it here)
                m_buffers.clearPool();  // TODO: what happens with the pending tasks: TBD

            } catch (IOException e) {
                s_logger.log(e);
            }
            finally {
                // Counted down in finally so anyone waiting on the latch is released even when
                // cleanup throws.
                m_mux.m_selectorDone.countDown();
                m_mux = null;
            }
        }

    }


    /**
     * selector to pick up a R/W from the channel in OP_XXX and handle the connection state
     */
    private void handleSelectorConnect(SelectionKey key, Selector selector) {
        if (!key.isConnectable()) {
            return;
        }

        KeyAttachment keyAttach = (KeyAttachment) key.attachment();
        AsyncConnection conn = keyAttach.m_connector;

        // a. new SocketChannel
        boolean result = false;
        try {
            // in case of no errors, finish connecting
            result = m_socketConnector.finishConnection(key, conn);
            // A false result means the connect is still in progress; the key keeps OP_CONNECT and
            // this is retried on the next connectable event.
            if (result) {
                // b. register it with OP_CONNECT selector + listener future
                boolean isRemoved = m_pendingConnQ.remove(conn);
                m_aClient.getChannelManager().channelConnected(conn);
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("MUXDEMUX: handleSelectorConnect: done for " + conn + " isRemoved=" + isRemoved);
                }
                m_aClient.getActionManager().registerConnectTime(conn.getHost(), conn.getConnectTime());
            }

            // see doc for behavior with keys and attach
            // c. attach the AsyncConnection that turned into SocketChannel, keep OP_CONNECT in effect
            key.attach(keyAttach);
        }
        catch (ConnectionException ce) {
            // A failed connect goes through restartChannel, which either requeues the connection
            // for retry or shuts the service down once retries run out.
            restartChannel(key, conn.getChannel(), conn, ce);
        }
    }


    /**
     * unidirectional flow - only from srv from client so it is one fork for now
     * handleWrite OP_WRITE - select a task/connection and start an operation
     */
    private void handleSelectorWrite(SelectionKey key) {
        KeyAttachment keyAttach = (KeyAttachment) key.attachment();
        AsyncTask current = keyAttach.m_writer;
        SocketChannel ch = (SocketChannel) key.channel();

        AsyncTask writerAttach = null;

        EncodeContext cxt = current.getEncodeContext();
        try {
            current.writing(); // track time taken for client to server

            // State rises from 0 (protocol not yet written) to 1 (message body pending) to 2
            // (fully written); each OP_WRITE advances at most one step, so a large request may
            // need several writable events per step.
            if (cxt.getState() < 1) {
                writerAttach = current;
                encodeProtocolInternal(current.getEncodeContext());
            }
            else if (cxt.getState() < 2) {
                writerAttach = current;
                encodeMessageInternal(cxt);
            }
            else {
                // 2/2 steps are done - move from outRequest to inRequest (again MUX/DEMUX)
                writerAttach = null;
                handleWriteDoneState(ch, current);
                // Once the request is fully written, write interest is dropped and read kept;
                // leaving OP_WRITE set would make the selector spin on a channel that is always
                // writable.
                AsyncTaskUtils.updateKeyOps(key, SelectionKey.OP_WRITE, SelectionKey.OP_READ);
            }

            // A null writer after completion lets handleNewTasksState pick the next INIT task for
            // this channel.
            keyAttach.m_writer = writerAttach;
                                // save the current stage and disable OP_WRITE
            key.attach(keyAttach);
        }
        catch (IOException ioe) {
            // in principle, converge into the same logic as read
            m_aClient.getActionManager().registerWriteIOError(ioe);
            handleIOWriteError(key, ch, current, ioe);
        }
        catch (Exception e) {
            // canceled by time out monitor
            m_aClient.getActionManager().registerWriteError(e);
            handleIOWriteError(key, ch, current, e);
        }
    }


    private void handleSelectorRead(SelectionKey key) {

        // OP_READ - every time there is something it is picked up by the selector
        // 1. get the next available empty buffer only the first time, not the
        //    rest of the iterations: but it is safe to do it in a bulk method
        ByteBuffer buf = m_buffers.getNextAvailable();

        // have a more light weight method to handle the reading
        DecodeContext cxt = DecodeContext.initContext((SocketChannel) key.channel(), buf);
        handleSelectorRead(key, cxt);
    }


    /**
     * should be called only when decoding step is first done or last
     * handleRead OP_READ - based on the key, choose the task and do initialization first
     * decoding layers
     * the reader is props are volatile - not safe for this implementation
     */
    private void handleSelectorRead(SelectionKey key, DecodeContext cxt) {

        // 1. get the existing buf or use one from pool
        KeyAttachment keyAttach = (KeyAttachment) key.attachment();
        Object readerAttach = null;

        SocketChannel ch = (SocketChannel) key.channel();
        // 2. protocol level: first bytes of the message may have the id of the message
        try {
            if (cxt.getState() < 1) {

                // 2a. go straight to protocol if there is a new read: blocking protocol decoder
                // This should exit either when an entire protocol message has
                // been decoded or when the buffer is exhausted.
                decodeProtocolInternal(cxt);
                // 2b. keep reading with new read request in a future iteration
                readerAttach = cxt;
            } // end-if
            else if (cxt.getState() < 2) {
                // 3. as soon as the header is read, then we need an async task with id
                decodeHeaderInternal(cxt,
                                     m_aClient.getChannelManager().getOrderedInRequests(ch));
                // State 2 means the header matched a request, so the response body can be decoded
                // immediately in the same pass; any lower state keeps the same context for the
                // next OP_READ.
                if (cxt.getState() == 2) {
                    // 3a. cached response (if not then EXCEPTION)
                    AsyncTask current = m_aClient.getChannelManager().getMappedInTask(ch, cxt.getRequest());
                    current.setProtocolDecoded(cxt);
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("MUXDEMUX: handleSelectorRead.protocolDecoder " + current.getId() + ": protocol decoded");
                    }

                    // 4. get the message body, and continue reading in the next run
                    handleSelectorRead(key, current);
                    // The nested read call has already stored either the task (body still
                    // incomplete) or null (done) in the attachment, so that value is kept instead
                    // of being overwritten by this context.
                    readerAttach = keyAttach.m_reader;
                }
                else {
                    readerAttach = cxt;
                }
            }
            else {
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("handleSelectorRead: invalid cxt state =" + cxt.getState());
                }
            }

            // register the reader att
            keyAttach.m_reader = readerAttach; 
            key.attach(keyAttach);
        }
        catch (RequestNotFoundException rnfe) {
            // Unmatched responses are dropped and the reader reset so the next bytes start a new
            // protocol decode; the channel is restarted only when the configuration does not
            // ignore such responses.
            readerAttach = null;  // reset the reader obj and drain the channel
                                  // Discard the read bytes and keep reading in the next run for the
                                  // subsequent response.
            keyAttach.m_reader = readerAttach; 
            key.attach(keyAttach);
            cxt.clearContext(m_buffers);

            // future client would have timed out at this point 
            m_aClient.getActionManager().registerRNFE(rnfe);

            // todo: must be improved: there should be a way to tell between a protocol
            // error vs. something else that requires a channel reset
            if (!m_aClient.getSvcInvocationConfig().getMuxChannelConfig().ignoreRequestNotFound()) {
                handleReadIOException(key, rnfe, ch);
            }
        }
        catch (IOException ioe) {
            m_aClient.getActionManager().registerReadIOError(ioe);
            // buffer goes back to the pool
            cxt.clearContext(m_buffers);
            handleReadIOException(key, ioe, ch);
        }
        catch (Exception e) {
            m_aClient.getActionManager().registerReadError(e);
            // buffer goes back to the pool: main problem is encoder/decoder errors, they should stop this svc/scope
            cxt.clearContext(m_buffers);
            // having the partial write removed
            handleReadIOException(key, e, ch);
        }
    }


    /**
     * handleRead OP_READ - decoding and decoding based on an async task props
     */
    private void handleSelectorRead(SelectionKey key, AsyncTask current) {
        if (current == null) {
            return;
        }

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("MUXDEMUX: handleSelectorRead.AsyncTask " + current.getId());
        }

        // 1. get the existing buf or use one from pool
        SocketChannel ch = (SocketChannel) key.channel();
        MessageDecoder decoder = current.getDecoder();
        DecodeContext cxt = current.getDecodeContext();
        AsyncTask readerAttach = null;

        KeyAttachment keyAttach = (KeyAttachment) key.attachment();

        try {
            current.decodingMessageStart();
            boolean isDone = decodeInternal(cxt, decoder);
            if (isDone) {
                // 6. return the response to the user
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("MUXDEMUX: handleSelectorRead.AsyncTask " + current.getId() + ": decoding message done");
                }

                // reply back to client thread (if there is one, or user callback)
                current.setCompleted(cxt.getResponse());
                
                // buffer goes back to the pool
                cxt.clearContext(m_buffers);
  
                // remove current task from inMap and notify the listener
                readerAttach = null;
                m_aClient.getChannelManager().removeInTask(ch, current.getId());
            }
            else {
                // 4. not done yet? update the decode context and buffer and wait for OP_READ
                readerAttach = current;
            }

            // register the reader att
            keyAttach.m_reader = readerAttach; 
            key.attach(keyAttach);
        }
        catch (ReceivingTimeoutException rte) {
            m_aClient.getActionManager().registerClientTimeout(rte);
            current.setClientTimeout(rte);
            m_aClient.getChannelManager().removeInTask(ch, current.getId());
            // client timed out, but we cannot reset buf and connection now: remove from in queue
            // and keep it in the dead queue until the underlying connection gets a chance to
            moveTasktoDeadQ(ch, current, rte, false);

            // buffer goes back to the pool
            cxt.clearContext(m_buffers);
            readerAttach = null;
            keyAttach.m_reader = readerAttach; 
            key.attach(keyAttach);
        }
        catch (Exception e) {
            // it is just to cleanup and notify the other side
            // having the partial write removed
            m_aClient.getActionManager().registerReadError(e);
            readerAttach = null;
            keyAttach.m_reader = readerAttach; 
            cxt.clearContext(m_buffers);
            m_aClient.getChannelManager().removeInTask(ch, current.getId());
            // Any other decode failure is marked as an error and the channel is restarted, since
            // the rest of the stream cannot be trusted.
            moveTasktoDeadQ(ch, current, e, true);  // refactor
            // cancel connections
            handleReadIOException(key, e, ch);
        }
    }

   /**
    * encoding helper methods using the current task context
    */
    private void handleIOWriteError(SelectionKey key,
                                    SocketChannel channel,
                                    AsyncTask current,
                                    Exception exc) {
        // we remove the last task, but not the other tasks FFU
        m_aClient.getChannelManager().removeOutTask(channel, current);
        moveTasktoDeadQ(channel, current, exc, true);
        // cancel connections
        restartChannel(key, channel, null, exc);
    }


    private void handleReadIOException(SelectionKey key, Exception exception, SocketChannel ch) {
        AsyncConnection conn = m_aClient.getChannelManager().getConnection(ch);
        Exception re = new ReceivingException("Socket read from "
                                            + conn.getHost()
                                            + " failed without retry.", exception);

        // mark the partial write, if present, as failed
        AsyncTask curr = m_aClient.getChannelManager().getAvailableOutTask(ch);
        // just test that the init state is not same
        if (curr != null && curr.getStatus().getValue() != AsyncTaskStatus.INIT.getValue()) {
            m_aClient.getChannelManager().removeOutTask(ch, curr);
            moveTasktoDeadQ(ch, curr, re, true);
            s_logger.log(LogLevel.ERROR, "MUXDEMUX: handleReadIOException - partial write " + curr.getId());
        }

        // --- cancel current and restart the channel
        // we need to close the channel first to deregister it from the selector
        restartChannel(key, ch, null, re);
    }


    /**
     * turn over from connect to read
     */
    private void handleNewConnectionsState(Selector selector) {
        // Only the head of the queue is handled per loop, so connections are set up one at a time
        // in FIFO order.
        if (m_pendingConnQ.isEmpty()) {
            return; // nothing to do
        }

        // check the diff between calling register (A) and init (B)
        AsyncConnection conn = m_pendingConnQ.element(); // 1st elem (FIFO)
        SocketChannel ch = conn.getChannel();
        if (ch == null) {
            s_logger.log(LogLevel.ERROR, "handleNewConnectionsState : ch is null");
            return;
        }

        // multiple checks for timeouts
        CompletionListener connFuture = conn.getCompletionLisener();
        // A registered head is left alone unless its client has timed out; it is then failed and
        // the channel restarted so the queue can advance.
        if (conn.isInitiated()) {
            // second try for connect timeout
            if (connFuture.isClientTimedout()) {
                String msg = AsyncSocketConnector.getConnectionTimeout(conn.getHost(), conn.getPort(), conn.getConnectTimeoutMs());
                ConnectionTimeoutException cte = new ConnectionTimeoutException(msg, null);
                conn.setException(cte);
                // we need to close the channel first to deregister it from the selector
                restartChannel(null, ch, conn, cte);
            }
            return;
        }

        // convert one channel at the time, dequeue from head
        SelectionKey key = null;
        try {
            // Registering with OP_CONNECT sets the initiated flag, so the next pass only checks
            // this connection for timeout.
            key = registerNewConnection(selector, SelectionKey.OP_CONNECT, conn);
        }
        catch (ClosedChannelException cce) {
            // clean up and inform the clients what happened
            String msg = AsyncSocketConnector.getConnectionFailure(conn.getHost(),
                         conn.getPort(),
                         conn.getCurrRetry());
            ConnectionException ce = new ConnectionException(msg, cce);
            conn.setException(ce);
            // we need to close the channel first to deregister it from the selector
            restartChannel(key, ch, conn, cce);
        }
    }


    /**
     * move from pendingConns to active channels
     */
    private SelectionKey registerNewConnection(Selector selector, int op, AsyncConnection conn)
                         throws ClosedChannelException {
        // now that is configured in OP_CONNECT I have other roles so ...
        KeyAttachment keyAttach = new KeyAttachment();
        keyAttach.m_connector = conn;
        SelectionKey key = conn.getChannel().register(selector,
                                               op,
                                               keyAttach);
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("MUXDEMUX: registerNewConnection");
        }
        // Marked initiated only after registration succeeds; a ClosedChannelException leaves the
        // flag false.
        conn.setIsInitiated(true);
        return key;
    }

    /**
     * OP_READ orders must be changed based on the priorities of the tasks (which is user/best effort)
     * on a per connection basis, additionally: if we apply min(key.readyOps, key.interestOps)
     * then we have to add all of them back ... so not feasible for now, in partial read case
     */
    private void handleNewTasksState(Selector selector) {
        AsyncTask current = null;

        // get the selector keys for all channels
        Set<SelectionKey> regnKeys = selector.keys();

        Iterator iter = regnKeys.iterator();
        while (iter.hasNext()) {
            SelectionKey regnKey = (SelectionKey) iter.next();
            if (!regnKey.isValid()) {
                continue; // try FFU
            }

            SocketChannel ch = (SocketChannel) regnKey.channel();

            // 1st elem <= make sure we enque/deque under the same channel
            current = m_aClient.getChannelManager().getAvailableOutTask(ch);
            // Only a task still in INIT is started; a task already writing or finished is never
            // restarted here.
            if (current != null && current.getStatus().getValue() == AsyncTaskStatus.INIT.getValue()) {
                if (!ch.isConnected()) {
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("MUXDEMUX: handleNewTasksState channel not ready");
                    }
                }

                // OP_WRITE and keep potentially OP_READ
                try {
                    KeyAttachment keyAttach = (KeyAttachment) regnKey.attachment();
                    // buffer to be wrapped
                    EncodeContext encCxt = EncodeContext.initContext(ch,
                                               current.getBuffer(), // buffer can be null (default to the service buffer pool)
                                               current.getReqMessage(),
                                               current.getEncoder());
                    current.writingStart(encCxt);  // track cxt start time from client to server
                    // Adds write interest while keeping read, since responses to earlier requests
                    // may still arrive on the same channel.
                    AsyncTaskUtils.updateKeyOps(regnKey,
                                    0, SelectionKey.OP_WRITE | SelectionKey.OP_READ);  // shorthand
                    keyAttach.m_writer = current;
                    regnKey.attach(keyAttach);

                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("MUXDEMUX: handleNewTasksState added task");
                    }
                }
                catch (Exception e) {
                    // references: regnKey, ch, current, m_buffers
                    m_aClient.getActionManager().registerWriteError(e);
                    // A task that fails to start is removed from the out queue before being
                    // dead-queued, so it is never picked up again.
                    m_aClient.getChannelManager().removeOutTask(ch, current);
                    moveTasktoDeadQ(ch, current, e, true);  // refactor
                }
            }
        }
    }

    /**
     * move from one list to another
     */
    private void handleWriteDoneState(SocketChannel ch, AsyncTask current) {
        boolean succ = false;
        current.writingDone(current.getEncodeContext().getKey());  // track time the client sent the request
        // The task must still be at the out queue head; otherwise the queues are inconsistent, and
        // the IllegalStateException sends the write into the channel-restart path.
        succ = m_aClient.getChannelManager().removeOutTask(ch, current);
        if (!succ) {
            // proposal: block the next write 
            throw new IllegalStateException(current.getId() + ": handleWriteDoneState: current not in outQ");
        }

        // 2a. disable write and keep read
        // waiting for the remote server to reply back with an id and the value, rather than FIFO
        m_aClient.getChannelManager().addInTask(ch, current); 
        current.getEncodeContext().clearContext();
        if (s_logger.isDebugEnabled()) {
            s_logger.debug(current.getId() + ": handleWriteDoneState");
        }
    }

    /**
     * shut down the tasks in the dead queues of all channels
     */
    private void handleDeadQueueState(Selector selector) {

        Set<SelectionKey> regnKeys = selector.keys();
        Iterator iter = regnKeys.iterator();
        while (iter.hasNext()) {
            SelectionKey regnKey = (SelectionKey) iter.next();
            if (!regnKey.isValid()) {
                continue; // try FFU
            }

            SocketChannel ch = (SocketChannel) regnKey.channel();
            Collection<AsyncTask> deadQ = m_aClient.getChannelManager().getDeadTasks(ch);
            if (deadQ == null || deadQ.size() == 0) {
                continue;
            }

            for (Iterator<AsyncTask> deadTaskIterator = deadQ.iterator();
                 deadTaskIterator.hasNext();) {
                AsyncTask task = deadTaskIterator.next();
                s_logger.log(LogLevel.ERROR, "MUXDEMUX: handleDeadQueueState: " + task.toString());

                // Each task is removed before shutdown, and the queue is cleared at the end, so no
                // task is shut down twice on a later pass.
                deadTaskIterator.remove();
                // release the bytes we still hold, fire task listeners
                task.shutdown(m_buffers, null);
            }
            deadQ.clear();
        }
    }


    /**
     * not the clean up for the client timeout, but this is not about deadline
     */
    private void handleClientTimeoutState(Selector selector) {

        Set<SelectionKey> regnKeys = selector.keys();
        Iterator iter = regnKeys.iterator();
        while (iter.hasNext()) {
            SelectionKey regnKey = (SelectionKey) iter.next();
            if (!regnKey.isValid()) {
                continue; // next one
            }

            SocketChannel ch = (SocketChannel) regnKey.channel();
            if (!ch.isConnected()) {
                continue;
            }

            // detect bad actors here
            AsyncTask currentOut = m_aClient.getChannelManager().getAvailableOutTask(ch);
            // A task still WRITING past the client deadline is taken to mean a stuck encoder; the
            // channel is restarted because its partial write leaves the stream unusable.
            if (currentOut != null
                    && currentOut.isPastClientDeadline()
                    && currentOut.getStatus().getValue() == AsyncTaskStatus.WRITING.getValue()) {

                // Exception would have been generated when the user timed out
                // clean the listener to encoding failure
                m_aClient.getChannelManager().removeOutTask(ch, currentOut);
                EncodingException ee = new EncodingException("detected bad encoder", null);
                m_aClient.getActionManager().registerEncoderFailure(ee); 
                moveTasktoDeadQ(ch, currentOut, ee, true);

                // bad encoder!
                restartChannel(regnKey, ch, null, ee);
            }
        }
    }


    /**
     * server timeout management: catches deadlocks -- the request is in MOO counters, but cannot be
     * executed for a long period of time, and the client has lost interest in it. We cannot reuse the
     * task, the protocol, or the channel, when this happens
     */
    private void handleServerTimeoutsState(Selector selector) {
        // get the selector keys for all channels
        Set<SelectionKey> regnKeys = selector.keys();

        Iterator iter = regnKeys.iterator();
        // visit all channels
        while (iter.hasNext()) {
            SelectionKey regnKey = (SelectionKey) iter.next();
            if (!regnKey.isValid()) {
                continue; // next one
            }

            SocketChannel ch = (SocketChannel) regnKey.channel();
            Collection<AsyncTask> waitingTasks = m_aClient.getChannelManager().getWaitingInTasks(ch);
            if (waitingTasks.size() == 0) {
                continue;
            }

            // go over each of the waiting task and
            // call timeout on them if it is exceeded
            boolean restartChannel = false;
            Exception exc = null;
            for (Iterator<AsyncTask> waitingIter = waitingTasks.iterator(); waitingIter.hasNext();) {
                AsyncTask curr = waitingIter.next();
                // Expired tasks are dead-queued as non-errors; only if failing one throws is the
                // decoder treated as bad, and the loop stops so the channel can be restarted.
                if (curr.isPastServerDeadline()) {
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("MUXDEMUX: handleServerTimeoutsState removing " + curr.getId());
                    }
                    // The task is removed through the iterator so the collection is not changed
                    // during iteration.
                    waitingIter.remove();

                    StringBuilder sb = new StringBuilder();
                    sb.append("Async Client ").append(m_aClient.getSvcInvocationConfig().getSvcName());
                    sb.append(" server timeout for ").append(curr.getId());
                    sb.append(" after ").append(curr.getServerTimeout()).append(" milli-seconds.");
                    InvocationTimeoutException ite = new InvocationTimeoutException(sb.toString(), null);
                    try {
                        curr.setServerTimeout(ite);
                        // continue until we run into a bad encoder/decoder
                        m_aClient.getActionManager().registerServerTimeout(ite);
                        moveTasktoDeadQ(ch, curr, ite, false);
                    }
                    catch (Exception e) {
                        // validate the channel: stray decoder, can disrupt communication
                        exc = new DecodingException("detected bad decoder", e);
                        moveTasktoDeadQ(ch, curr, exc, true);
                        restartChannel = true;

                        m_aClient.getActionManager().registerDecoderFailure(e);
                        break; 
                    }
                }
            }

            if (restartChannel) {
                restartChannel(regnKey, ch, null, exc);
            }
        }
    }


    private void handleDebugInfoState(Selector selector) {
        if (!s_logger.isDebugEnabled()) {
            return; // don't iterate if we don't log
        }

        // get the selector keys for all channels
        Set<SelectionKey> regnKeys = selector.keys();

        Iterator iter = regnKeys.iterator();
        // visit all channels
        while (iter.hasNext()) {
            SelectionKey regnKey = (SelectionKey) iter.next();
            if (!regnKey.isValid()) {
                continue; // next one
            }

            SocketChannel ch = (SocketChannel) regnKey.channel();

            Queue<AsyncTask> outQ = m_aClient.getChannelManager().getOutQTasks(ch);
            for (Iterator<AsyncTask> outQIter = outQ.iterator(); outQIter.hasNext();) {
                AsyncTask curr = outQIter.next();
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("MUXDEMUX: handleDebugInfoState outQ - " + curr.toString());
                }
            }

            Collection<AsyncTask> inMap = m_aClient.getChannelManager().getWaitingInTasks(ch);
            for (Iterator<AsyncTask> waitingIter = inMap.iterator(); waitingIter.hasNext();) {
                AsyncTask curr = waitingIter.next();
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("MUXDEMUX: handleDebugInfoState inMap - " + curr.toString());
                }
            }

            Collection<AsyncTask> deadQ = m_aClient.getChannelManager().getDeadTasks(ch);
            for (Iterator<AsyncTask> deadQIter = deadQ.iterator(); deadQIter.hasNext();) {
                AsyncTask curr = deadQIter.next();
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug("MUXDEMUX: handleDebugInfoState deadQ - " + curr.toString());
                }
            }
        }
    }


    /**
     * encoding layers helpers
     */
    private void encodeProtocolInternal(EncodeContext cxt) throws EncodingException, IOException {
        // 2. protocol level
        try {
            ProtocolEncoder protocolEncoder = m_aClient.getProtocolEncoder();

            //NOTE: let the returned exceptions alone so
            //they can be handled at the appropriate caller layer
            cxt.m_iterationEncodeProtocol++;
            if (protocolEncoder.encodeProtocol(cxt)) {
                cxt.m_state = 1;
            }
            //else keep re-try when big request/or if it cannot fit the socket send buffer
        }
        catch (EncodingException ee) {
            // rethrow for proper exception reporting
            throw ee;
        }
        catch (IOException ioe) {
            // rethrow for proper IOException reporting
            throw ioe;
        }
    }

    private void encodeMessageInternal(EncodeContext cxt) throws EncodingException, IOException {
        // 3. or intermediary tasks, to actually serialize the request
        try {
            cxt.m_iterationEncodeMessage++;
            if (cxt.getMessageEncoder().encode(cxt)) {
                cxt.m_state = 2;
            }
            //else keep re-try when big request/or if it cannot fit the socket send buffer
        }
        catch (EncodingException ee) {
            // rethrow for proper exception reporting
            throw ee;
        }
        catch (IOException ioe) {
            // rethrow for proper IOException reporting
            throw ioe;
        }
    }


    /**
     * decoding methods
     */
    private void decodeProtocolInternal(DecodeContext cxt) throws DecodingException, IOException {

        ProtocolDecoder protocolDecoder = m_aClient.getProtocolDecoder();
        cxt.m_iterationDecodeProtocol++;
        try {
            // The buffer arrives in fill mode; flipping exposes the bytes read so far to the
            // protocol decoder, and the matching flip in the finally block restores fill mode even
            // when decoding throws.
            cxt.m_buf.flip(); // counter part to clear()
            protocolDecoder.decodeProtocol(cxt);
        }
        catch (DecodingException de) {
            // rethrow for proper exception reporting
            throw de;
        }
        catch (IOException ioe) {
            // rethrow for proper IOException reporting
            throw ioe;
        }
        finally {
            // Must run even on exceptions, otherwise the buffer would remain in drain mode and the
            // next read would start at the wrong position.
            cxt.m_buf.flip(); // reset the position
        }
    }

    private void decodeHeaderInternal(DecodeContext cxt,
                                                    List<MessageKey> orderedRequests)
                                                    throws DecodingException, IOException, RequestNotFoundException {

        ProtocolDecoder protocolDecoder = m_aClient.getProtocolDecoder();
        cxt.m_iterationDecodeHeader++;
        try {
            // Same fill/drain flip pairing as protocol decoding; the finally flip must run on
            // every path so the buffer never stays in drain mode across selector iterations.
            cxt.m_buf.flip(); // counter part to clear()
            protocolDecoder.decodeHeader(cxt, orderedRequests);
        }
        catch (DecodingException de) {
            throw de;
        }
        catch (RequestNotFoundException rnfe) {
            throw rnfe;
        }
        catch (IOException ioe) {
            throw ioe;
        }
        finally {
            cxt.m_buf.flip(); // reset the position
        }
    }


    private boolean decodeInternal(DecodeContext cxt, MessageDecoder decoder) throws DecodingException, IOException {

        boolean isDone = false;
        cxt.m_iterationDecodeMessage++;
        try {
            cxt.m_buf.flip(); // counter part to clear()
            isDone = decoder.decode(cxt);
        }
        catch (DecodingException de) {
            // rethrow for proper exception reporting
            throw de;
        }
        catch (IOException ioe) {
            // rethrow for proper IOException reporting
            throw ioe;
        }
        finally {
            // Flipping again after decode returns the buffer to fill mode, so the next channel
            // read appends after the bytes the decoder left unconsumed; a missing flip would make
            // the next read overwrite or lose pending data.
            cxt.m_buf.flip(); // switch back to get ready for clear()
        }
        return isDone;
    }

    //--------------------------------------
    // lifecycle and helper methods
    //--------------------------------------
    /**
     * @return the async connector: connect and disconnect
     */
    AsyncSocketConnector getAsyncSocketConnector() {
        return m_socketConnector;
    }

    ByteBufferPool getBufferPool() {
        return m_buffers;
    }
    /**
     * shutdown this scoped mux/demux and all the other related obj and resources
     */
    void shutdown(Exception cause, boolean markDown) {
        s_logger.log(LogLevel.ERROR, "MUXDEMUX: shutdown " + (cause != null ? cause.getMessage() : ""));
        if (markDown) {
            m_aClient.getSvcInvocationConfig().setSvcChannelStatus(SvcChannelStatus.APP_MARK_DOWN);
        }

        m_externalExceptionCause = cause;
        // The flag is only read by the selector thread at the top of its loop, so shutdown takes
        // effect after the current iteration, up to one select interval later.
        m_selectorThread.m_shutdown = true;
    }


    /**
     * 1. cleanup the associated selector key obj
     * 2. reset partial operation with ch.read/write
     * 3. clean up all of the queues (in, out, dead) and move it to a new conn framework
     */
    private void restartChannel(SelectionKey key,
                                SocketChannel ch,
                                AsyncConnection conn,
                                Exception cause) {
        s_logger.log(LogLevel.ERROR, "MUXDEMUX: restartChannel " + cause.getMessage());
        if (ch == null) {
            s_logger.log(LogLevel.ERROR, "MUXDEMUX: restartChannel ch is null");
            return;
        }

        // NP when we have partial connection ch.close(); => clear attach, cancel key
        // explicitly
        if (key != null) {
            // The attachment is cleared and the key cancelled explicitly, so a half-connected
            // channel cannot be reselected with stale handlers.
            key.attach(null);
            key.cancel();
        }

        if (conn == null) {
            conn = m_aClient.getChannelManager().getConnection(ch);
        }

        // partial connect case
        m_pendingConnQ.remove(conn);

        // fail all the items in the q's and
        // we cannot have orphan tasks or buffers or write on the channel -- fail fast!
        // but we can do error recovery for conn onces before returning the exception to the user
        boolean retry = conn.canRetry();
        m_aClient.getChannelManager().removeChannel(ch, cause, retry);
        // restart the new connection (if allowed)
        if (retry) {
            conn.cleanUpForRetry();
            // add to the same connection pending connection pool
            m_aClient.getChannelManager().addChannel(conn);
        }
        else {
            // connection is still there (partial closed) but maxed out
            // call client error handler: it is either async or a selector tread
            String msg = AsyncSocketConnector.getConnectionFailure(conn.getHost(),
                         conn.getPort(),
                         conn.getCurrRetry());
            Exception ce = new ConnectionException(msg, null);
            // With no retries left the whole service is marked down and the selector loop ends,
            // not just this channel.
            shutdown(ce, true);
        }
    }


    private void moveTasktoDeadQ(SocketChannel ch, AsyncTask curr, Exception e, boolean isError) {
        Collection<AsyncTask> deadQ = m_aClient.getChannelManager().getDeadTasks(ch);
        deadQ.add(curr);

        // buffer goes back to the pool
        curr.returnBuffer(m_buffers);
        curr.setException(e, isError);
    }


   /**
    * any operation on a select will wake up only for one operation
    */
    void wakeUpSelector() {
        // Interrupts a blocked select so queued connections are handled without waiting for the
        // 5000 ms interval.
        m_selectorThread.getSelector().wakeup();
    }

}
