package com.ebay.kernel.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Application values attached to the thread that serves a request. Work handed to another thread
 * takes a {@link ContextMemento} of them along and restores it there.
 */
public final class ApplicationContext {

    /**
     * Each thread starts with its own empty map.
     */
    private static final ThreadLocal<Map<String, Object>> s_values = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    /**
     * A snapshot of the application context of a thread.
     */
    public static final class ContextMemento {
        private final Map<String, Object> m_values;

        ContextMemento(Map<String, Object> values) {
            m_values = values;
        }
    }

    private ApplicationContext() {
    }

    /**
     * @return a snapshot of the calling thread's application context
     */
    public static ContextMemento saveToMemento() {
        // The map is copied so later changes on this thread do not reach the snapshot; the values
        // themselves are shared.
        return new ContextMemento(new HashMap<String, Object>(s_values.get()));
    }

    /**
     * Make the snapshot the application context of the calling thread; null leaves it empty.
     */
    public static void restoreFromMemento(ContextMemento memento) {
        Map<String, Object> values = s_values.get();
        // Cleared first so values left by an earlier task on a pooled thread do not stay.
        values.clear();
        if (memento != null) {
            // The memento's map is only read, so one memento can be restored on several threads.
            values.putAll(memento.m_values);
        }
    }

    /**
     * Clear the application context of the calling thread.
     */
    public static void reset() {
        s_values.remove();
    }
}
