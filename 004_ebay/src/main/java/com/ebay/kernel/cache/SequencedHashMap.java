package com.ebay.kernel.cache;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Hash map that keeps its entries in a sequence: a doubly linked list running from the first
 * entry to the last. Lookups go through a HashMap; iteration over the views follows the
 * sequence. A new key is appended at the end; replacing the value of a present key keeps its
 * place. Subclasses can move an entry to the end (see LRUMap).
 * <p>
 * The iterators of the views are {@link OrderedIterator}s, which can be reset to the start and
 * reused. They are fail-fast: a change to the map that is not made through the iterator itself
 * makes the next step throw ConcurrentModificationException, until reset() is called.
 * <p>
 * Not synchronized.
 */
public class SequencedHashMap implements Map
{
    /**
     * Iterator over a view of the map, in sequence order, that can be started again.
     */
    public interface OrderedIterator extends Iterator
    {
        /**
         * Moves the iterator back before the first entry and accepts any changes made to the map
         * since it was created or last reset.
         */
        void reset();
    }

    /**
     * A node of the sequence. The sentinel has no key and links to the first and last entries.
     */
    protected static class Entry implements Map.Entry
    {
        private final Object m_key;
        private Object m_value;
        /**
         * Never null once linked, because the list closes on the sentinel.
         */
        Entry m_prev;
        Entry m_next;

        Entry(Object key, Object value)
        {
            m_key = key;
            m_value = value;
        }

        public Object getKey()
        {
            return m_key;
        }

        public Object getValue()
        {
            return m_value;
        }

        public Object setValue(Object value)
        {
            Object old = m_value;
            m_value = value;
            return old;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof Map.Entry))
            {
                return false;
            }
            Map.Entry e = (Map.Entry) o;
            return eq(m_key, e.getKey()) && eq(m_value, e.getValue());
        }

        public int hashCode()
        {
            // Follows the Map.Entry contract so entries match those of other maps: key hash 6 and
            // value hash 3 give 5.
            return (m_key == null ? 0 : m_key.hashCode()) ^ (m_value == null ? 0 : m_value.hashCode());
        }

        public String toString()
        {
            return m_key + "=" + m_value;
        }
    }

    /**
     * Maps each key to its Entry. The sentinel is never stored here, so a real null key cannot
     * clash with it.
     */
    private final HashMap m_entries;
    /**
     * m_next is the first entry and m_prev the last; pointing at itself means empty.
     */
    private final Entry m_sentinel;

    /**
     * Counts changes to the map, including moves within the sequence, for the fail-fast check.
     */
    private transient int m_modCount;

    private transient Set m_keySet;
    private transient Collection m_values;
    private transient Set m_entrySet;

    /**
     * Select what SequenceIterator.next returns.
     */
    private static final int KEYS = 0;
    private static final int VALUES = 1;
    private static final int ENTRIES = 2;

    public SequencedHashMap()
    {
        this(16);
    }

    public SequencedHashMap(int initialCapacity)
    {
        m_entries = new HashMap(initialCapacity);
        m_sentinel = new Entry(null, null);
        // Self-links let linkLast and unlink run without null checks, also at either end of the
        // list.
        m_sentinel.m_prev = m_sentinel;
        m_sentinel.m_next = m_sentinel;
    }

    // ------------------------------------------------------------------
    // Map

    public int size()
    {
        return m_entries.size();
    }

    public boolean isEmpty()
    {
        return m_entries.isEmpty();
    }

    public boolean containsKey(Object key)
    {
        return m_entries.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        // Linear in the size of the map, walking in sequence order.
        for (Entry e = m_sentinel.m_next; e != m_sentinel; e = e.m_next)
        {
            if (eq(value, e.getValue()))
            {
                return true;
            }
        }
        return false;
    }

    public Object get(Object key)
    {
        Entry e = getEntry(key);
        return (e == null) ? null : e.getValue();
    }

    /**
     * Appends a new key at the end of the sequence; a present key keeps its place.
     */
    public Object put(Object key, Object value)
    {
        Entry e = getEntry(key);
        if (e != null)
        {
            // Replacing a value neither moves the entry nor counts as a change, so open iterators
            // go on.
            return e.setValue(value);
        }
        addEntry(key, value);
        return null;
    }

    public Object remove(Object key)
    {
        // A missing key leaves the list and the change count untouched.
        Entry e = (Entry) m_entries.remove(key);
        if (e == null)
        {
            return null;
        }
        unlink(e);
        m_modCount++;
        return e.getValue();
    }

    public void putAll(Map map)
    {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            put(e.getKey(), e.getValue());
        }
    }

    public void clear()
    {
        m_entries.clear();
        // Resetting the sentinel drops the whole chain at once; open iterators throw on their next
        // step.
        m_sentinel.m_prev = m_sentinel;
        m_sentinel.m_next = m_sentinel;
        m_modCount++;
    }

    public Set keySet()
    {
        if (m_keySet == null)
        {
            // Built once on first use; the view is live and writes through to the map.
            m_keySet = new AbstractSet()
            {
                public Iterator iterator()
                {
                    return new SequenceIterator(KEYS);
                }

                public int size()
                {
                    return SequencedHashMap.this.size();
                }

                public boolean contains(Object o)
                {
                    return containsKey(o);
                }

                public boolean remove(Object o)
                {
                    // Asked first, since remove returns null also for a key mapped to null.
                    boolean present = containsKey(o);
                    SequencedHashMap.this.remove(o);
                    return present;
                }

                public void clear()
                {
                    SequencedHashMap.this.clear();
                }
            };
        }
        return m_keySet;
    }

    public Collection values()
    {
        if (m_values == null)
        {
            m_values = new AbstractCollection()
            {
                public Iterator iterator()
                {
                    return new SequenceIterator(VALUES);
                }

                public int size()
                {
                    return SequencedHashMap.this.size();
                }

                public boolean contains(Object o)
                {
                    return containsValue(o);
                }

                public void clear()
                {
                    SequencedHashMap.this.clear();
                }
            };
        }
        return m_values;
    }

    public Set entrySet()
    {
        if (m_entrySet == null)
        {
            m_entrySet = new AbstractSet()
            {
                public Iterator iterator()
                {
                    return new SequenceIterator(ENTRIES);
                }

                public int size()
                {
                    return SequencedHashMap.this.size();
                }

                public boolean contains(Object o)
                {
                    if (!(o instanceof Map.Entry))
                    {
                        return false;
                    }
                    Map.Entry e = (Map.Entry) o;
                    // Key and value must both match, so an entry with the same key but another
                    // value is neither contained nor removed.
                    Entry mine = getEntry(e.getKey());
                    return mine != null && mine.equals(e);
                }

                public boolean remove(Object o)
                {
                    if (!contains(o))
                    {
                        return false;
                    }
                    SequencedHashMap.this.remove(((Map.Entry) o).getKey());
                    return true;
                }

                public void clear()
                {
                    SequencedHashMap.this.clear();
                }
            };
        }
        return m_entrySet;
    }

    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof Map))
        {
            return false;
        }
        // Compares mappings only, so any Map with the same mappings is equal regardless of order.
        return entrySet().equals(((Map) o).entrySet());
    }

    public int hashCode()
    {
        return entrySet().hashCode();
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append('[');
        for (Entry e = m_sentinel.m_next; e != m_sentinel; e = e.m_next)
        {
            // Printing "(this Map)" stops endless recursion when the map holds itself.
            buf.append(e.getKey() == this ? "(this Map)" : e.getKey());
            buf.append('=');
            buf.append(e.getValue() == this ? "(this Map)" : e.getValue());
            if (e.m_next != m_sentinel)
            {
                buf.append(", ");
            }
        }
        buf.append(']');
        return buf.toString();
    }

    // ------------------------------------------------------------------
    // Sequence operations for subclasses

    /**
     * @return the entry for key, or null
     */
    protected Entry getEntry(Object key)
    {
        return (Entry) m_entries.get(key);
    }

    /**
     * @return the first (oldest) entry, or null when the map is empty
     */
    protected Entry getFirstEntry()
    {
        // Returns null rather than the sentinel, so subclasses never step onto it.
        return (m_sentinel.m_next == m_sentinel) ? null : m_sentinel.m_next;
    }

    /**
     * @return the entry after e in the sequence, or null when e is the last
     */
    protected Entry getNextEntry(Entry e)
    {
        return (e.m_next == m_sentinel) ? null : e.m_next;
    }

    /**
     * Adds a new key at the end of the sequence; the key must not be present.
     */
    protected Entry addEntry(Object key, Object value)
    {
        // The key must be absent; otherwise the HashMap points at the new entry while the old one
        // stays linked.
        Entry e = new Entry(key, value);
        m_entries.put(key, e);
        linkLast(e);
        m_modCount++;
        return e;
    }

    /**
     * Moves an entry of this map to the end of the sequence.
     */
    protected void moveToEnd(Entry e)
    {
        // An entry already last is left as it is without counting a change, so repeated gets of
        // the newest key keep iterators valid.
        if (m_sentinel.m_prev == e)
        {
            return;
        }
        unlink(e);
        linkLast(e);
        m_modCount++;
    }

    private void linkLast(Entry e)
    {
        // The old last is read through m_sentinel.m_prev before that is overwritten; on an empty
        // list it is the sentinel, so m_sentinel.m_next becomes e.
        e.m_prev = m_sentinel.m_prev;
        e.m_next = m_sentinel;
        m_sentinel.m_prev.m_next = e;
        m_sentinel.m_prev = e;
    }

    private static void unlink(Entry e)
    {
        // e keeps its own links, so a holder of e can still read its former neighbours.
        e.m_prev.m_next = e.m_next;
        e.m_next.m_prev = e.m_prev;
    }

    private static boolean eq(Object a, Object b)
    {
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * Walks the sequence from the first entry to the last, returning keys, values or entries.
     */
    private class SequenceIterator implements OrderedIterator
    {
        private final int m_returnType;
        private Entry m_pos;
        private boolean m_canRemove;
        private int m_expectedModCount;

        SequenceIterator(int returnType)
        {
            m_returnType = returnType;
            reset();
        }

        public void reset()
        {
            // The sentinel as position means before the first entry.
            m_pos = m_sentinel;
            m_canRemove = false;
            m_expectedModCount = m_modCount;
        }

        public boolean hasNext()
        {
            checkModCount();
            return m_pos.m_next != m_sentinel;
        }

        public Object next()
        {
            checkModCount();
            if (m_pos.m_next == m_sentinel)
            {
                throw new NoSuchElementException();
            }
            m_pos = m_pos.m_next;
            m_canRemove = true;
            switch (m_returnType)
            {
                case KEYS:
                    return m_pos.getKey();
                case VALUES:
                    return m_pos.getValue();
                default:
                    // The live Entry is returned, so setValue on it writes through to the map.
                    return m_pos;
            }
        }

        /**
         * Removes the entry last returned; the iteration goes on with the entry after it.
         */
        public void remove()
        {
            // False after reset or a removal, so a second remove without next throws.
            if (!m_canRemove)
            {
                throw new IllegalStateException();
            }
            checkModCount();
            Entry removed = m_pos;
            // Step back so that next() continues with the entry after the removed one.
            m_pos = removed.m_prev;
            SequencedHashMap.this.remove(removed.getKey());
            // Takes over the count bumped by this removal, so the next step does not throw.
            m_expectedModCount = m_modCount;
            m_canRemove = false;
        }

        private void checkModCount()
        {
            if (m_modCount != m_expectedModCount)
            {
                throw new ConcurrentModificationException();
            }
        }
    }
}
