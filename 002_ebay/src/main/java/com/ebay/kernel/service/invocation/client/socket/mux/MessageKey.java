package com.ebay.kernel.service.invocation.client.socket.mux;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies a request on its channel, so a response can be matched to it whatever order
 * responses come in. Protocols send {@link #getId()} with the request and the server sends it
 * back with the response.
 */
public final class MessageKey {

    private static final AtomicLong s_ids = new AtomicLong(0);

    private final long m_id;

    public MessageKey(long id) {
        m_id = id;
    }

    /**
     * @return a key no other request of this process has
     */
    public static MessageKey next() {
        // The first key from this is 1, and it never gives 0. The atomic increment keeps keys
        // distinct across threads.
        return new MessageKey(s_ids.incrementAndGet());
    }

    public long getId() {
        return m_id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageKey && ((MessageKey) o).m_id == m_id;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id together. Keys equal by id always get equal
        // hash codes.
        return (int) (m_id ^ (m_id >>> 32));
    }

    @Override
    public String toString() {
        return "#" + m_id;
    }
}
