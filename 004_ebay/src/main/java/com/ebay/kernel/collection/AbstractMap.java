package com.ebay.kernel.collection;

import com.ebay.kernel.message.Message;
import com.ebay.kernel.util.RopeBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This is the abstract implementation of a hashmap containing entries whose
 * keys use primitive types. The parent class supports methods that both take
 * and return objects directly (without wrapping them), as well as generic
 * methods that take and return Objects, wrapping those Objects if necessary.
 */
public abstract class AbstractMap implements Map {
   // Since the size of the hashmap will always be a prime number, we just keep
   // an array of the primes used as table sizes. The primes listed below go
   // out to 1 billion. The initial size will be 17.
   private static int[] TABLE_SIZES =
   {
      17, 31, 61, 127, 251, 509, 1021, 2039, 4093, 8191, 16381, 32749,
      65521, 131071, 262139, 524287, 1048573, 2097143, 4194301, 8388593,
      16777213, 33554393, 67108859, 134217689, 268435399, 536870909, 1073741789
   };

   // Index of the largest size in the above list
   private static int s_MAX_TABLE_SIZE_INDEX = TABLE_SIZES.length - 1;

   /**
    * The default initial capacity. This is the smallest value for table size
    * in the array above.
    */
   public final static int DEFAULT_INITIAL_CAPACITY = TABLE_SIZES[0];

   /**
    * The maximum table capacity. This is the largest prime in the array above.
    */
   public final static int MAXIMUM_CAPACITY = TABLE_SIZES[s_MAX_TABLE_SIZE_INDEX];

   /**
    * The load factor used when none specified
    */
   public final static float DEFAULT_LOAD_FACTOR = 0.75f;

   /**
    * The name of the contains key method
    */
   public final static String CONTAINS_KEY_METHOD = "containsKey";

   /**
    * The name of the get method
    */
   public final static String GET_METHOD = "get";

   /**
    * The name of the put method
    */
   public final static String PUT_METHOD = "put";

   /**
    * The name of the remove method
    */
   public final static String REMOVE_METHOD = "remove";

   /**
    * The number of key-value mappings
    */
   protected transient int m_size;

   /**
    * The next size value at which to resize (capacity * load factor).
    */
   protected transient int m_threshold;

   /**
    * The load factor for the hash table.
    */
   protected final float m_loadFactor;

   /**
    * The number of times m_table's GenericEntry objects have structurally
    * modified
    */
   protected transient volatile int m_modCount;

   /**
    * An optimization that caches the key set's information
    */
   private transient volatile Set m_keySet = null;

   /**
    * An optimization that caches the collection of values
    */
   private transient volatile Collection m_values = null;

   /**
    * An optimization that caches the entry set
    */
   private transient volatile Set m_entrySet = null;

   /**
    * Creates a new backing table of the given length.
    */
   protected abstract GenericEntry[] makeTable(int length);

   /**
    * Inserts the non-null values in the specified Map into this AbstractMap.
    * Since no keys can already exist in the AbstractMap, it is guaranteed that
    * no previous values will be replaced. No key or value values will be null.
    * This is called on creation of a new AbstractMap only.
    */
   protected abstract void putAllForCreate(Map map);

   /**
    * Gets an entry in the AbstractMap.
    */
   protected abstract GenericEntry getEntry(GenericEntry entry);

   /**
    * Creates a new GenericEntry of the correct inner implementation class and
    * populates it with values read from the input stream
    */
   protected abstract GenericEntry readEntryFromObjectStream(ObjectInputStream stream) throws IOException, ClassNotFoundException;

   /**
    * Write the GenericEntry to the given output stream
    */
   protected abstract void writeEntryToObjectStream(GenericEntry entry, ObjectOutputStream stream) throws IOException;

   /**
    * Return true of the key passed in is of the correct type, otherwise false.
    */
   protected abstract boolean isCorrectKeyType(Object key);

   /**
    * Get a Method for this object, given a method name. This relies on the
    * implementation of a derived class, since the implementation details of the
    * methods is specific to the inheriting class.
    */
   protected abstract Method getMethod(String name);

   /**
    * Constructs a new AbstractMap with the specified initial capacity and the
    * specified load factor.
    *
    * @param initialCapacity the initial capacity.
    * @param load_factor the load factor.
    * @throws IllegalArgumentException if the specified initial capacity is
    *            negative or the load factor is nonpositive.
    */
   public AbstractMap(int initialCapacity, float load_factor)
   {
      if (initialCapacity < 0) {
         throw new IllegalArgumentException("Illegal initial capacity: " +
                                            initialCapacity);
      }

      // Requests above the largest prime are clamped, so the size search below always stops inside
      // TABLE_SIZES instead of running off its end.
      if (initialCapacity > MAXIMUM_CAPACITY) {
         initialCapacity = MAXIMUM_CAPACITY;
      }

      // NaN needs its own test because NaN <= 0 is false and would otherwise get through.
      if (load_factor <= 0.0f || Float.isNaN(load_factor)) {
         throw new IllegalArgumentException("Illegal load factor: " +
                                            load_factor);
      }

      // Find the smallest table size >= initialCapacity
      m_table_size_index = 0;
      // Picks the smallest prime at least as large as the request; for example, 20 gives 31 and 17
      // gives 17.
      int capacity = TABLE_SIZES[0];
      while (capacity < initialCapacity) {
         capacity = TABLE_SIZES[++m_table_size_index];
      }

      m_loadFactor = load_factor;
      // The threshold is rounded down: 17 * 0.75 = 12.75 becomes 12.
      m_threshold = (int) ((double) capacity * load_factor);
      setTable(makeTable(capacity));
   }


   /**
    * Constructs a new empty AbstractMap with the specified initial capacity and
    * default load factor.
    *
    * @param   initialCapacity   the initial capacity of the AbstractMap.
    * @throws  IllegalArgumentException if the initial capacity of less than
    *           zero.
    */
   public AbstractMap(int initialCapacity)
   {
      this(initialCapacity, DEFAULT_LOAD_FACTOR);
   }


   /**
    * Constructs a new AbstractMap with default initial capacity (17) and load
    * factor (0.75).
    */
   public AbstractMap() {
       // m_table_size_index keeps its default of 0, which matches the 17-bucket table made here.
       m_loadFactor = DEFAULT_LOAD_FACTOR;
       m_threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
       setTable(makeTable(DEFAULT_INITIAL_CAPACITY));
   }


   /**
    * Constructs a new AbstractMap with the same mappings as the specified Map.
    * The AbstractMap is created with default load factor (0.75) and an initial
    * capacity sufficient to hold the mappings in the specified Map.
    *
    * @param   m the map whose mappings are to be placed in this map.
    *
    * @throws NullPointerException if the specified map is null.
    */
   public AbstractMap(Map m) {
      // Sizes the table so that m.size() entries stay under the threshold. For 30 entries, 30 /
      // 0.75 + 1 = 41, so 61 buckets are used. No resize check runs while putAllForCreate fills
      // the table.
      this(Math.max((int) ((double) m.size() / DEFAULT_LOAD_FACTOR) + 1,
                    DEFAULT_INITIAL_CAPACITY),
           DEFAULT_LOAD_FACTOR);
      putAllForCreate(m);
   }


   /**
    * Returns the number of key-value mappings in this AbstractMap.
    * @return  the number of key-value mappings in this map.
    */
   public final int size() {
      return m_size;
   }


   /**
    * Returns <tt>true</tt> if this AbstractMap contains no key-value mappings.
    * @return  <tt>true</tt> if this map contains no key-value mappings.
    */
   public final boolean isEmpty() {
      return m_size == 0;
   }


   /**
    * Removes all mappings from this AbstractMap.
    */
   public final void clear() {
      // Bumping m_modCount makes any live iterator fail on its next step. The table keeps its
      // current length and never shrinks.
      m_modCount++;
      GenericEntry tab[] = getTable();
      for (int i = 0; i < tab.length ; i++) {
         tab[i] = null;
      }
      m_size = 0;
   }


   /**
    * Returns a collection view of the values contained in this map. The
    * collection is backed by the map, so changes to the map are reflected in
    * the collection.
    */
   public final Collection values() {
      Collection vs = m_values;
      // Views are built lazily and cached. The view classes hold no state of their own, so two
      // racing threads that each build one still get equivalent views.
      return (vs != null ? vs : (m_values = new Values()));
   }


   /**
    * Returns a collection view of the entries contained in this map. The
    * collection is backed by the map, so changes to the map are reflected in
    * the collection.
    */
   public final Set entrySet() {
      Set es = m_entrySet;
      return (es != null) ? es : (m_entrySet = new EntrySet());
   }


   /**
    * Returns a collection view of the keys contained in this map. The
    * collection is backed by the map, so changes to the map are reflected in
    * the collection.
    */
   public final Set keySet() {
      Set ks = m_keySet;
      return (ks != null) ? ks : (m_keySet = new KeySet());
   }


   /**
    * Returns <tt>true</tt> if this AbstractMap maps one or more keys to the
    * specified value.
    *
    * @param value value whose presence in this AbstractMap is to be tested.
    * @return  <tt>true</tt> if this map maps one or more keys to the specified
    *          value.
    */
   public final boolean containsValue(Object value)
   {
      // A null value is handled separately because value.equals would throw here.
      if (value == null)
         return containsNullValue();
      /*
       * This is a linear search, so iterating through the outside loop,
       * and the inside loop (the linked list iterator for each bucket),
       * is more efficient than running them the other way.
       */
      GenericEntry tab[] = getTable();
      for (int i = 0; i < tab.length; i++) {
         for (GenericEntry e = tab[i]; e != null; e = e.getNext()) {
            if (value.equals(e.getValue())) {
               return true;
            }
         }
      }
      return false;
   }


   /**
    * Returns <tt>true</tt> if this AbstractMap contains a mapping for the
    * specified key.
    *
    * @param key  key whose presence in this map is to be tested.
    * @return <tt>true</tt> if this map contains a mapping for the specified
    *            key.
    */
   public boolean containsKey(Object key) {
      if (key == null) {
         return false;
      }

      // Check to make sure the key is of the correct type. If not, return false.
      if (!isCorrectKeyType(key)) {
         return false;
      }

      // The typed containsKey of the subclass is called by reflection. The subclass method must
      // return a boolean, since the result is cast to Boolean.
      Method m = getMethod(CONTAINS_KEY_METHOD);
      Boolean b = null;
      try {
         b = (Boolean) m.invoke(this, new Object[] {key});
      }
      catch (Exception e) {
         // Any reflective failure, including an exception thrown inside the target method, is
         // rethrown wrapped in InternalMapException.
         Message msg = new Message(MessageId.REFLECTED_METHOD_FAILED, new Object[] { m.getName() });
         throw new InternalMapException(msg, e);
      }
      return b.booleanValue();
   }


   /**
    * Returns the value to which this AbstractMap maps the specified key.
    * Returns <tt>null</tt> if the AbstractMap contains no mapping for this
    * key. A return value of <tt>null</tt> does not <i>necessarily</i> indicate
    * that the map contains no mapping for the key; it is also possible that the
    * map explicitly maps the key to <tt>null</tt>.
    *
    * <p>
    * A return value of <tt>null</tt> does not <i>necessarily</i> indicate that
    * the map contains no mapping for the key; it is also possible that the map
    * explicitly maps the key to <tt>null</tt>. The <tt>containsKey</tt>
    * operation may be used to distinguish these two cases.
    *
    * @param key key whose associated value is to be returned.
    * @return the value to which this map maps the specified key, or <tt>null</tt>
    *         if the map contains no mapping for this key.
    */
   public Object get(Object key) {
      // Null and wrong-typed keys can never be stored, so the lookup is skipped and null is
      // returned.
      if (key == null) {
         return null;
      }

      // Check to make sure the key is of the correct type. If not, return null.
      if (!isCorrectKeyType(key)) {
         return null;
      }

      Method m = getMethod(GET_METHOD);
      Object result = null;
      try {
         result = m.invoke(this, new Object[] {key});
      }
      catch (Exception e) {
         Message msg = new Message(MessageId.REFLECTED_METHOD_FAILED, new Object[] { m.getName() });
         throw new InternalMapException(msg, e);
      }
      return result;
   }


   /**
    * Associates the supplied value with the specified key.  If the AbstractMap
    * previously contained a mapping for this key, the old value is replaced.
    *
    * @param key key with which the specified value is to be associated.
    * @param value value to be associated with the specified key.
    * @return previous value associated with specified key, or <tt>null</tt> if
    *            there was no mapping for key. A <tt>null</tt> return can also
    *            indicate that the AbstractMap previously associated
    *            <tt>null</tt> with the specified key if the implementation
    *            supports <tt>null</tt> values.
    */
   public Object put(Object key, Object value) {
      // Unlike get and remove, which return null, put rejects null and wrong-typed keys with
      // IllegalArgumentException.
      if (key == null) {
         throw new IllegalArgumentException("key must not be null");
      }

      // Check to make sure the key is of the correct type. If not, throw an
      // exception.
      if (!isCorrectKeyType(key)) {
         throw new IllegalArgumentException("key must be of type Integer");
      }

      Method m = getMethod(PUT_METHOD);
      Object result = null;
      try
      {
         result = m.invoke(this, new Object[] {key, value});
      }
      catch (Exception e) {
         Message msg = new Message(MessageId.REFLECTED_METHOD_FAILED, new Object[] { m.getName() });
         throw new InternalMapException(msg, e);
      }
      return result;
   }


   /**
    * Removes the mapping for this key from this map if present.
    *
    * @param key key whose mapping is to be removed from the map.
    * @return previous value associated with specified key, or <tt>null</tt> if
    *         there was no mapping for key. A <tt>null</tt> return can also
    *         indicate that the map previously associated <tt>null</tt> with
    *         the specified key, if the implementation supports <tt>null</tt>
    *         values.
    */
   public Object remove(Object key) {
      if (key == null) {
         return null;
      }

      // Check to make sure the key is of the correct type. If not, return null.
      if (!isCorrectKeyType(key)) {
         return null;
      }

      Method m = getMethod(REMOVE_METHOD);
      Object result = null;
      try {
         result = m.invoke(this, new Object[] { key });
      }
      catch (Exception e) {
         Message msg = new Message(MessageId.REFLECTED_METHOD_FAILED, new Object[] { m.getName() });
         throw new InternalMapException(msg, e);
      }
      return result;
   }

   // Hashing

   /**
    * Returns the hash code value for this map.  The hash code of a map is
    * defined to be the sum of the hashCodes of each entry in the map's
    * entrySet() view.
    *
    * <p>This implementation iterates over <tt>entrySet()</tt>, calling
    * {@link GenericEntry#hashCode hashCode()} on each element in the
    * entrySet, and adding up the results.
    *
    * @return the hash code value for this map.
    * @see GenericEntry#hashCode()
    * @see Object#hashCode()
    */
   public final int hashCode() {
      int h = 0;
      Iterator i = entrySet().iterator();
      // Addition is order-independent and overflow simply wraps, so the same mappings give the
      // same sum whatever the bucket order.
      while (i.hasNext()) {
         h += i.next().hashCode();
      }
      return h;
   }

   protected static int indexFor(int h, int length)
   {
      /*
       * Returns index for hash code h.
       * Occassionally, h will not be a perfect distribution. However,
       * given the way we split this up into buckets, the distribution
       * will be largely even. So, the only thing we really need to
       * worry about here is if h is negative (which can happen if the
       * user uses their own weak hash function.
       */
      int result = (h & 0x7FFFFFFF) % length;
      return result;
   }

   /**
    * Transfers all entries from current table to newTable.
    */
   private void transfer(GenericEntry[] newTable)
   {
      GenericEntry[] src = getTable();
      int newCapacity = newTable.length;
      for (int j = 0; j < src.length; j++) {
         GenericEntry e = src[j];
         if (e != null) {
            // The old slot is cleared as it is drained so that the old array keeps no references.
            src[j] = null;
            do {
               GenericEntry next = e.getNext();
               // The stored hash is reused, so the key is never rehashed. Chains end up in reverse
               // order within each new bucket.
               int i = indexFor(e.getHash(), newCapacity);
               e.setNext(newTable[i]);
               newTable[i] = e;
               e = next;
            } while (e != null);
         }
      }
   }

   /**
    * Returns a shallow copy of this <tt>AbstractMap</tt> instance: the keys and
    * values themselves are not cloned.
    *
    * @return a shallow copy of this map.
    */
   protected Object clone() throws CloneNotSupportedException {
      AbstractMap result = (AbstractMap) super.clone();
      result.m_keySet = null;
      result.m_values = null;
      result.m_entrySet = null;
      result.m_modCount = 0;
      result.m_size     = 0;
      return result;
   }

   /**
    * Returns <tt>true</tt> if this map maps one or more keys to
    * <tt>null</tt>.
    *
    * @return <tt>true</tt> if this map maps one or more keys to
    *            <tt>null</tt>.
    */
   private boolean containsNullValue() {
      GenericEntry tab [] = getTable();
      for (int i = 0; i < tab.length ; i++) {
         for (GenericEntry e = tab[i] ; e != null ; e = e.getNext()) {
            if (e.getValue() == null) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Copies all of the mappings from the specified map to this map.
    * These mappings will replace any mappings that this map had for
    * any of the keys currently in the specified map.
    *
    * @param t Mappings to be stored in this map.
    */
   public void putAll(Map t) {
      int n = t.size();
      if (n == 0)
         return;

      // Expand the map if the map is "full"

      n += m_size;
      // n counts the current and incoming sizes together. Duplicate keys are counted twice, which
      // can only make the chosen table larger.
      if (n >= m_threshold) {
         // Assume m_loadFactor is positive, n is positive...
         n = (int) ((double)n / m_loadFactor + 1.0);
         if (n > MAXIMUM_CAPACITY) {
            n = MAXIMUM_CAPACITY;
         }
         // To be nice, we'll *try* to make it the value that will
         // not make us try to resize ourselves.
         int ix=m_table_size_index;
         // The search starts at the current index, so the table never shrinks. Because n is capped
         // at MAXIMUM_CAPACITY, the search stops at the last index at the latest.
         while (ix<TABLE_SIZES.length &&
                TABLE_SIZES[ix]<n)
         {
             ix++;
         }

         resize(TABLE_SIZES[ix], ix);
      }

      putAllForCreate(t);
   }


   /**
    * Rehashes the contents of this map into a new array with a larger capacity.
    * This method is called automatically when the number of keys in this map
    * reaches its threshold.
    *
    * @param newCapacity the new capacity, taken from the table of prime sizes.
    * @param sizeIndex the index of newCapacity in the table of prime sizes.
    */
   private void resize(int newCapacity, int sizeIndex)
   {
      GenericEntry[] oldTable = getTable();
      int oldCapacity = oldTable.length;

      // Only resize the table if the size exceeds the
      // threshold and the new capacity is larger than
      // the old one

      if (m_size < m_threshold || oldCapacity > newCapacity) {
         return;
      }


      GenericEntry[] newTable = makeTable(newCapacity);

      // Entries must be moved before setTable, because transfer reads the old table through
      // getTable.
      transfer(newTable);
      setTable(newTable);
      m_threshold = (int) ((double) newCapacity * m_loadFactor);
      // The index is stored so that the next automatic growth steps to the following prime.
      m_table_size_index = sizeIndex;

   }


   /**
    * @return a string representation of this AbstractMap.
    */
   public String toString() {
      RopeBuffer buf = new RopeBuffer();
      buf.append("{");

      Iterator i = entrySet().iterator();
      boolean hasNext = i.hasNext();
      while (hasNext) {
         GenericEntry e = (GenericEntry) i.next();
         String key = e.getKeyAsString();
         Object value = e.getValue();
         buf.append(key + "=" +
            (value == this ? "(this Map)" : value));
         hasNext = i.hasNext();
         if (hasNext)
            buf.append(", ");
      }

      buf.append("}");
      return buf.toString();
   }

   private class KeySet extends AbstractSet
   {
      public Iterator iterator()
      {
         return new KeyIterator();
      }
      public int size()
      {
         return m_size;
      }

      public boolean contains(Object o)
      {
         return containsKey(o);
      }

      public boolean remove(Object o)
      {
         return AbstractMap.this.remove(o) != null;
      }

      public void clear()
      {
         AbstractMap.this.clear();
      }
   }

   private class Values extends AbstractCollection
   {
      public Iterator iterator()
      {
         return new ValueIterator();
      }
      public int size()
      {
         return m_size;
      }
      public boolean contains(Object o)
      {
         return containsValue(o);
      }
      public void clear()
      {
         AbstractMap.this.clear();
      }
   }

   private class EntrySet extends AbstractSet
   {
      public Iterator iterator()
      {
         return new EntryIterator();
      }

      public boolean contains(Object o)
      {
         if (!(o instanceof GenericEntry))
            return false;
         GenericEntry e = (GenericEntry) o;
         GenericEntry candidate = getEntry(e);
         // Matching requires the whole entry to match, not just the key, so an entry whose key is
         // present with a different value is not contained.
         return candidate != null && candidate.equals(e);
      }

      public boolean remove(Object o)
      {
         return removeEntry(o) != null;
      }

      public int size()
      {
         return m_size;
      }

      public void clear()
      {
         AbstractMap.this.clear();
      }
   }

   /**
    * Removes and returns the entry associated with the specified entry, if it
    * exists in the map. Returns null otherwise.
    *
    * @param obj entry to look for
    * @return removed entry, or null if none found
    */
   private GenericEntry removeEntry(Object obj)
   {
      if (!(obj instanceof GenericEntry)) {
         return null;
      }

      GenericEntry entry = (GenericEntry) obj;

      int hash = entry.getHash();
      GenericEntry[] table = getTable();
      int i = indexFor(hash, table.length);
      GenericEntry prev = table[i];
      GenericEntry e = prev;

      while (e != null) {
         GenericEntry next = e.getNext();
         // The cheap hash comparison runs before equals. prev == e only at the head of the chain,
         // where the bucket slot itself must be relinked.
         if (e.getHash() == hash && e.equals(entry)) {
            m_modCount++;
            m_size--;
            if (prev == e) {
               table[i] = next;
            }
            else {
               prev.setNext(next);
            }
            // The subclass hook runs only after the entry has been unlinked and the size reduced.
            e.recordRemoval(this);
            return e;
         }
         prev = e;
         e = next;
      }

      // e is null here, so a miss returns null.
      return e;
   }

   protected void addEntry(GenericEntry entry, int bucketIndex)
   {
      entry.setNext(getTable()[bucketIndex]);
      getTable()[bucketIndex] = entry;
      // The size before the increment is compared. With threshold 12 on 17 buckets, the 13th entry
      // triggers growth to 31. At the last prime the table stops growing and chains simply
      // lengthen.
      if (m_size++ >= m_threshold &&
          m_table_size_index < TABLE_SIZES.length - 1)
      {
         resize(TABLE_SIZES[m_table_size_index+1], m_table_size_index+1);
      }
   }

   /**
    * Adds without any threshold check. Only use it where the table was already sized for all
    * entries, as in deserialization.
    */
   protected void createEntry(GenericEntry entry, int bucketIndex)
   {
      entry.setNext(getTable()[bucketIndex]);
      getTable()[bucketIndex] = entry;
      m_size++;
   }

   /**
    * Base class for all iterator objects.
    */
   private abstract class HashIterator implements Iterator
   {
      GenericEntry next;  // next entry to return
      int expectedModCount;    // For fast-fail
      int index;         // current slot
      GenericEntry current;   // current entry

      HashIterator()
      {
         // Snapshot for fail-fast behaviour: any structural change made outside this iterator
         // after this point makes nextEntry and remove throw ConcurrentModificationException.
         expectedModCount = m_modCount;
         GenericEntry[] t = getTable();
         int i = t.length;
         GenericEntry n = null;
         if (m_size != 0) { // advance to first entry
            // Buckets are walked from the highest index down to 0. index always holds the bucket
            // of next, so the scan can resume from it.
            while (i > 0 && (n = t[--i]) == null)
               ;
         }
         next = n;
         index = i;
      }

      public boolean hasNext()
      {
         return next != null;
      }

      GenericEntry nextEntry()
      {
         if (m_modCount != expectedModCount)
            throw new ConcurrentModificationException();
         GenericEntry e = next;
         if (e == null)
            throw new NoSuchElementException();

         GenericEntry n = e.getNext();
         GenericEntry[] t = getTable();
         int i = index;
         // When the chain ends, the scan moves on to the next lower non-empty bucket. Once bucket
         // 0 is passed, next is null and iteration ends.
         while (n == null && i > 0)
            n = t[--i];
         index = i;
         next = n;
         return current = e;
      }

      public void remove()
      {
         if (current == null)
            throw new IllegalStateException();
         if (m_modCount != expectedModCount)
            throw new ConcurrentModificationException();
         GenericEntry ent = current;
         current = null;
         removeEntry(ent);
         // The iterator's own removal is accepted by resyncing the count; only changes made
         // elsewhere still trip the fail-fast check.
         expectedModCount = m_modCount;
      }

   }

   private class ValueIterator extends HashIterator
   {
      public Object next()
      {
         return nextEntry().getValue();
      }
   }

   private class KeyIterator extends HashIterator
   {
      public Object next()
      {
         return nextEntry().getKeyObject();
      }
   }

   private class EntryIterator extends HashIterator
   {
      public Object next()
      {
         return nextEntry();
      }
   }

   /**
    * Returns the backing hash table.
    *
    * @return the hash table.
    */
   protected final GenericEntry[] getTable()
   {
      return m_table;
   }
   protected void setTable(GenericEntry[] table)
   {
      m_table = table;
   }

   private transient GenericEntry[] m_table;

   /**
    * The current table_size_index. This is used to know which prime number to
    * use for the size.
    */
   private transient int m_table_size_index;

   /**
    * A helper method for output serialization.
    */
   protected final void writeObjectHelper(ObjectOutputStream s)
      throws IOException
   {
      // Write out the non-transient fields
      s.defaultWriteObject();

      // Write out number of buckets and the size
      s.writeInt(getTable().length);
      // The bucket count is written before the size, and readObjectHelper reads them back in the
      // same order.
      s.writeInt(size());

      // Write out the entries
      for (Iterator i = entrySet().iterator(); i.hasNext();) {
         GenericEntry e = (GenericEntry) i.next();
         writeEntryToObjectStream(e, s);
      }
   }

   /**
    * A helper method for input serialization.
    */
   protected final void readObjectHelper(ObjectInputStream s)
      throws IOException, ClassNotFoundException
   {
      // Read in the non-transient fields
      s.defaultReadObject();

      // Find the right size that model the number of 'buckets' we need
      int numBuckets = s.readInt();
      // This must come after defaultReadObject, because the threshold below uses m_loadFactor as
      // restored from the stream.
      m_table_size_index = 0;
      int capacity = TABLE_SIZES[0];
      // The written length is already one of the primes, so this finds the same capacity again.
      while (capacity < numBuckets)
      {
         capacity = TABLE_SIZES[++m_table_size_index];
      }

      // Look for the right values for the math that tells us when we need to grow
      m_threshold = (int) ((double) capacity * m_loadFactor);

      // Build the entry table
      setTable(makeTable(capacity));

      // Read in size (number of Mappings)
      int size = s.readInt();

      // Read the entries, and put the mappings in the AbstractMap
      for (int i = 0; i < size; i++)
      {
         GenericEntry e = readEntryFromObjectStream(s);

         int index = indexFor(e.getHash(), capacity);
         // createEntry is used because the table was sized up front, so no resize is needed while
         // reading.
         createEntry(e, index);
      }
   }
}
