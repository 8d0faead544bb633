/*
 * Stand-in for the unavailable org.apache.ahc (Apache AsyncWeb HTTP client) library, which no
 * registry serves. Only the members that the kernel's non-blocking HTTP client
 * (com.ebay.kernel.service.invocation.client.http.nio) uses are provided; requests are real
 * HTTP/1.1 over java.net sockets.
 */
package org.apache.ahc.codec;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Open connections kept for reuse (HTTP keep-alive), by host, port and scheme. A connection
 * idle longer than the idle time is closed instead of being reused.
 */
public class SessionCache {

    public static final long DEFAULT_MAX_IDLE_MS = 60000L;

    private final Map<String, Deque<Entry>> m_sessions = new HashMap<String, Deque<Entry>>();
    private final long m_maxIdleMs;

    public SessionCache() {
        this(DEFAULT_MAX_IDLE_MS);
    }

    public SessionCache(long maxIdleMs) {
        m_maxIdleMs = maxIdleMs;
    }

    /**
     * @return a kept open connection to the key's server, taken out of the cache; null for none
     */
    public synchronized Socket take(String key) {
        Deque<Entry> entries = m_sessions.get(key);
        long now = System.currentTimeMillis();
        while (entries != null && !entries.isEmpty()) {
            Entry e = entries.pollLast();
            if (now - e.m_since <= m_maxIdleMs && !e.m_socket.isClosed()) {
                return e.m_socket;
            }
            close(e.m_socket);
        }
        return null;
    }

    /**
     * Keeps a connection for reuse.
     */
    public synchronized void put(String key, Socket socket) {
        Deque<Entry> entries = m_sessions.get(key);
        if (entries == null) {
            entries = new ArrayDeque<Entry>();
            m_sessions.put(key, entries);
        }
        entries.addLast(new Entry(socket));
    }

    /**
     * Closes every kept connection.
     */
    public void destroyAll() {
        List<Entry> all = new ArrayList<Entry>();
        synchronized (this) {
            for (Deque<Entry> entries : m_sessions.values()) {
                all.addAll(entries);
            }
            m_sessions.clear();
        }
        for (Entry e : all) {
            close(e.m_socket);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignore) {
            // closing anyway
        }
    }

    private static final class Entry {
        final Socket m_socket;
        final long m_since = System.currentTimeMillis();

        Entry(Socket socket) {
            m_socket = socket;
        }
    }
}
