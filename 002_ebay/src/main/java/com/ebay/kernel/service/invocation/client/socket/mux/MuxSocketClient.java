package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.service.invocation.MuxChannelConfig;
import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.client.exception.ConnectionException;
import com.ebay.kernel.service.invocation.client.exception.SvcMarkdownException;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncConnection;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncTask;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.ConnectionFuture;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.TaskFuture;

import java.util.concurrent.ExecutionException;

/**
 * Client of one service over MUX/DEMUX sockets: many requests share a few connections, each
 * request carries a key and its response may come back in any order. The protocol encoder and
 * decoder give the wire format; one selector thread ({@link MuxDemux}) does all the I/O.
 * Open connections with {@link #connect}, send with {@link #send}, and {@link #shutdown} at the
 * end.
 */
public class MuxSocketClient {

    private final SvcInvocationConfig m_svcConfig;
    private final MuxSvcInvocationActionManager m_actionManager;
    private final ProtocolEncoder m_protocolEncoder;
    private final ProtocolDecoder m_protocolDecoder;
    private final ChannelManager m_channelManager;
    private final MuxDemux m_demux;

    /**
     * Starts the service's selector thread. Without a MuxChannelConfig the service gets one
     * with the defaults.
     */
    public MuxSocketClient(SvcInvocationConfig svcConfig, MuxSvcInvocationActionManager actionManager,
                           ProtocolEncoder protocolEncoder, ProtocolDecoder protocolDecoder) {
        m_svcConfig = svcConfig;
        m_actionManager = actionManager;
        m_protocolEncoder = protocolEncoder;
        m_protocolDecoder = protocolDecoder;
        // Done before the ChannelManager and MuxDemux are created, so the config already has a
        // channel config when they get this client.
        if (svcConfig.getMuxChannelConfig() == null) {
            svcConfig.createMuxChannelConfig(MuxChannelConfig.DEFAULT_AVG_CONCURRENT_LOAD,
                                             MuxChannelConfig.DEFAULT_MSG_SIZE_LIMIT_BYTES, false);
        }
        m_channelManager = new ChannelManager(this);
        m_demux = new MuxDemux(this);
    }

    public SvcInvocationConfig getSvcInvocationConfig() {
        return m_svcConfig;
    }

    public MuxSvcInvocationActionManager getActionManager() {
        return m_actionManager;
    }

    public ChannelManager getChannelManager() {
        return m_channelManager;
    }

    public ProtocolEncoder getProtocolEncoder() {
        return m_protocolEncoder;
    }

    public ProtocolDecoder getProtocolDecoder() {
        return m_protocolDecoder;
    }

    MuxDemux getDemux() {
        return m_demux;
    }

    /**
     * Opens a connection to a server of the service.
     *
     * @param retries further attempts after a failed one, also when an open channel fails
     * @return the future that completes when the connection is made
     */
    public ConnectionFuture connect(String host, int port, int connectTimeoutMs, int retries) {
        AsyncConnection conn = new AsyncConnection(host, port, connectTimeoutMs, retries);
        // The channel is only queued here; the selector thread makes the connection.
        m_channelManager.addChannel(conn);
        // Without the wakeup, the selector thread would not see the new channel until its current
        // select returns.
        m_demux.wakeUpSelector();
        return conn.getFuture();
    }

    /**
     * Sends a request on one of the connected channels.
     *
     * @param clientTimeoutMs time the caller waits for the response
     * @return the future of the response; it fails at once when no channel is connected
     * @throws ExecutionException if the service is marked down, or the task carries an
     * exception
     */
    public TaskFuture send(AsyncTask task, long clientTimeoutMs) throws ExecutionException {
        // Checked before the task is registered, so a service that is marked down gets no future
        // and no channel work.
        if (m_svcConfig.getSvcChannelStatus() != SvcChannelStatus.MARK_UP) {
            throw new ExecutionException(new SvcMarkdownException("Service " + m_svcConfig.getSvcName()
                + " is marked down with status " + m_svcConfig.getSvcChannelStatus().getName(),
                m_svcConfig.getSvcChannelStatus()));
        }
        // The task is registered with the demux before it is queued, so its future exists even
        // when no channel takes it and it fails at once.
        TaskFuture future = m_demux.addNewTask(task, clientTimeoutMs);
        if (m_channelManager.addOutTask(task)) {
            m_demux.wakeUpSelector();
        }
        else {
            // The caller still gets the future, which completes with this exception instead of a
            // response.
            task.setException(new ConnectionException("No connected channel for service "
                + m_svcConfig.getSvcName(), null), true);
        }
        return future;
    }

    /**
     * Stops the selector thread; every channel closes and the tasks still open fail.
     */
    public void shutdown() {
        m_demux.shutdown(null, false);
        // Without the wakeup, a thread blocked in select would only see the shutdown after its
        // next event.
        m_demux.wakeUpSelector();
    }
}
