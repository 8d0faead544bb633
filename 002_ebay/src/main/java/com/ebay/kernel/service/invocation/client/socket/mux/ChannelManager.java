package com.ebay.kernel.service.invocation.client.socket.mux;

import com.ebay.kernel.service.invocation.client.exception.ConnectionException;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncConnection;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncTask;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncTaskStatus;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The channels of a MUX/DEMUX client and, for each, its queues of tasks: the out queue (to be
 * written, in order), the requests written and waiting for their response (by key, oldest
 * first) and the dead tasks (failed, to be shut down by the selector loop). Only the out queue
 * is filled from the callers' threads; everything else runs on the selector thread.
 */
public class ChannelManager {

    private final MuxSocketClient m_client;
    /**
     * Concurrent map: callers' threads read it in addOutTask while the selector thread adds and
     * removes channels.
     */
    private final Map<SocketChannel, ChannelState> m_channels = new ConcurrentHashMap<SocketChannel, ChannelState>();
    /**
     * Round-robin counter for addOutTask; it wraps past Integer.MAX_VALUE.
     */
    private final AtomicInteger m_next = new AtomicInteger(0);

    ChannelManager(MuxSocketClient client) {
        m_client = client;
    }

    /**
     * Opens a connection (again, after a failed channel): its channel is managed from now on,
     * and the tasks it carries over are queued on it.
     */
    public void addChannel(AsyncConnection conn) {
        try {
            // If opening fails, the failure is recorded, the carried tasks fail, then the opener's
            // future fails; the channel is not tracked.
            m_client.getDemux().addNewConnection(conn);
        }
        catch (Exception e) {
            m_client.getActionManager().registerConnectionFailure(e);
            failCarried(conn, e);
            conn.getFuture().failed(e);
            return;
        }
        // track may run again from channelConnected; a second call reuses the same state.
        track(conn);
    }

    /**
     * The connection's channel is connected.
     */
    public void channelConnected(AsyncConnection conn) {
        track(conn);
    }

    private void track(AsyncConnection conn) {
        SocketChannel ch = conn.getChannel();
        // Nothing to track before the connection has a channel.
        if (ch == null) {
            return;
        }
        ChannelState state = m_channels.get(ch);
        if (state == null) {
            state = new ChannelState(conn);
            // putIfAbsent keeps one state per channel when two threads track it at once; the later
            // one uses the earlier state.
            ChannelState old = ((ConcurrentHashMap<SocketChannel, ChannelState>) m_channels).putIfAbsent(ch, state);
            if (old != null) {
                state = old;
            }
        }
        // Moved under the list's lock, which removeChannel also holds when adding, so a task is
        // neither lost nor queued twice.
        synchronized (conn.getCarriedTasks()) {
            state.m_outQ.addAll(conn.getCarriedTasks());
            conn.getCarriedTasks().clear();
        }
    }

    /**
     * Queues a task on a connected channel, taking the channels in turn.
     *
     * @return false when no channel is connected
     */
    public boolean addOutTask(AsyncTask task) {
        // Candidates are channels whose opener's future and channel both report connected.
        List<ChannelState> connected = new ArrayList<ChannelState>();
        for (ChannelState state : m_channels.values()) {
            if (state.m_conn.getFuture().isConnected() && state.m_conn.getChannel().isConnected()) {
                connected.add(state);
            }
        }
        if (connected.isEmpty()) {
            return false;
        }
        // Masking the sign bit keeps the index non-negative after the counter wraps:
        // Integer.MIN_VALUE & MAX_VALUE is 0. With 3 channels, counter 7 picks index 1.
        int i = (m_next.getAndIncrement() & Integer.MAX_VALUE) % connected.size();
        ChannelState chosen = connected.get(i);
        // Locked against removeChannel: a task added before the removed flag is set is drained by
        // removeChannel, and none is added after.
        synchronized (chosen) {
            if (!chosen.m_removed) {
                chosen.m_outQ.add(task);
                return true;
            }
        }
        // The chosen channel was removed meanwhile and is already out of the map, so it is not
        // picked again; gives false once none are connected.
        return addOutTask(task);
    }

    /**
     * Closes a channel and ends its tasks with the cause. With retry, the tasks not yet written
     * stay with the connection for its next channel; without, its opener's future fails too.
     */
    public void removeChannel(SocketChannel ch, Exception cause, boolean retry) {
        if (ch == null) {
            return;
        }
        // Taken out of the map before the flag is set, so addOutTask stops choosing this channel.
        ChannelState state = m_channels.remove(ch);
        try {
            ch.close();
        }
        catch (IOException ignore) {
            // closing anyway
        }
        // A channel that was never tracked is only closed.
        if (state == null) {
            return;
        }
        synchronized (state) {
            state.m_removed = true;
        }
        // Without a cause, tasks fail with a connection-closed exception naming host and port.
        Exception failure = cause != null ? cause
            : new ConnectionException("Channel to " + state.m_conn.getHost() + ":" + state.m_conn.getPort() + " closed.", null);
        // Requests already written fail even with retry.
        for (AsyncTask task : state.m_inMap.values()) {
            task.setException(failure, true);
        }
        state.m_inMap.clear();
        for (AsyncTask task : state.m_deadQ) {
            task.shutdown(null, failure);
        }
        state.m_deadQ.clear();
        AsyncTask task;
        while ((task = state.m_outQ.poll()) != null) {
            // With retry, only tasks still in INIT move to the connection's carried tasks for its
            // next channel; the rest fail.
            if (retry && task.getStatus() == AsyncTaskStatus.INIT) {
                synchronized (state.m_conn.getCarriedTasks()) {
                    state.m_conn.getCarriedTasks().add(task);
                }
            }
            else {
                task.setException(failure, true);
            }
        }
        // Without retry the connection is given up: its carried tasks fail, then its future.
        if (!retry) {
            failCarried(state.m_conn, failure);
            state.m_conn.getFuture().failed(failure);
        }
    }

    /**
     * Fails every carried task and empties the list, under the list's lock.
     */
    private void failCarried(AsyncConnection conn, Exception failure) {
        synchronized (conn.getCarriedTasks()) {
            for (AsyncTask t : conn.getCarriedTasks()) {
                t.setException(failure, true);
            }
            conn.getCarriedTasks().clear();
        }
    }

    /**
     * @return the connection of every managed channel
     */
    public List<AsyncConnection> getAllChannels() {
        List<AsyncConnection> all = new ArrayList<AsyncConnection>();
        for (ChannelState state : m_channels.values()) {
            all.add(state.m_conn);
        }
        return all;
    }

    public AsyncConnection getConnection(SocketChannel ch) {
        ChannelState state = m_channels.get(ch);
        return state == null ? null : state.m_conn;
    }

    /**
     * @return the next task to write on the channel; null for none
     */
    public AsyncTask getAvailableOutTask(SocketChannel ch) {
        ChannelState state = m_channels.get(ch);
        return state == null ? null : state.m_outQ.peek();
    }

    public boolean removeOutTask(SocketChannel ch, AsyncTask task) {
        ChannelState state = m_channels.get(ch);
        return state != null && state.m_outQ.remove(task);
    }

    public Queue<AsyncTask> getOutQTasks(SocketChannel ch) {
        ChannelState state = m_channels.get(ch);
        // For an unknown channel, a new empty queue; tasks added to it are not kept here.
        return state == null ? new ConcurrentLinkedQueue<AsyncTask>() : state.m_outQ;
    }

    /**
     * The task is written: it waits for its response on the channel.
     */
    public void addInTask(SocketChannel ch, AsyncTask task) {
        ChannelState state = m_channels.get(ch);
        if (state == null) {
            // Throws instead of dropping the task when its channel was removed.
            throw new IllegalStateException("channel of " + task.getId() + " is closed");
        }
        state.m_inMap.put(task.getId(), task);
    }

    /**
     * @return the keys of the requests waiting on the channel, oldest first
     */
    public List<MessageKey> getOrderedInRequests(SocketChannel ch) {
        ChannelState state = m_channels.get(ch);
        // A copy in the map's insertion order, which is the order the tasks were added, so the
        // caller can remove tasks while iterating it.
        return state == null ? Collections.<MessageKey>emptyList() : new ArrayList<MessageKey>(state.m_inMap.keySet());
    }

    public AsyncTask getMappedInTask(SocketChannel ch, MessageKey key) {
        ChannelState state = m_channels.get(ch);
        return state == null || key == null ? null : state.m_inMap.get(key);
    }

    /**
     * The task no longer waits on the channel; a completed one counts as a success.
     */
    public void removeInTask(SocketChannel ch, MessageKey id) {
        ChannelState state = m_channels.get(ch);
        AsyncTask task = state == null ? null : state.m_inMap.remove(id);
        // Only a task in COMPLETED counts as a success with the action manager; others are removed
        // without one.
        if (task != null && task.getStatus() == AsyncTaskStatus.COMPLETED) {
            m_client.getActionManager().registerSuccess();
        }
    }

    /**
     * @return the tasks waiting for their response on the channel; removing through its
     * iterator removes a task
     */
    public Collection<AsyncTask> getWaitingInTasks(SocketChannel ch) {
        ChannelState state = m_channels.get(ch);
        // The map's live view: removing through its iterator removes the task from the channel.
        return state == null ? new ArrayList<AsyncTask>() : state.m_inMap.values();
    }

    /**
     * @return the failed tasks of the channel, to be shut down; tasks added to it for a closed
     * channel are shut down at once
     */
    public Collection<AsyncTask> getDeadTasks(SocketChannel ch) {
        ChannelState state = m_channels.get(ch);
        if (state != null) {
            return state.m_deadQ;
        }
        // For an untracked channel, each added task is shut down at once with its own exception
        // instead of being kept.
        return new ArrayList<AsyncTask>() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean add(AsyncTask task) {
                task.shutdown(null, task.getException());
                return true;
            }
        };
    }

    /** The queues of one channel. */
    private static final class ChannelState {
        final AsyncConnection m_conn;
        final Queue<AsyncTask> m_outQ = new ConcurrentLinkedQueue<AsyncTask>();
        /**
         * LinkedHashMap keeps the order in which tasks were added; it is not synchronized, so it
         * is used on the selector thread only.
         */
        final Map<MessageKey, AsyncTask> m_inMap = new LinkedHashMap<MessageKey, AsyncTask>();
        final Collection<AsyncTask> m_deadQ = new ArrayList<AsyncTask>();
        boolean m_removed; // guarded by this

        ChannelState(AsyncConnection conn) {
            m_conn = conn;
        }
    }
}
