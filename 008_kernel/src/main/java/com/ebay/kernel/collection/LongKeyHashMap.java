/*
 * Hash map keyed by primitive long values, built on AbstractMap, which supplies the table sizing,
 * entry counting and serialization framing while this class supplies typed lookups. Each call
 * hashes the key, asks indexFor for a bucket, and walks that bucket's singly linked chain of Entry
 * objects through m_iNext. The typed iTable field and the base class's table must always refer to
 * the same array, which is why every table swap goes through setTable. Writes bump m_modCount and
 * adjust m_size, state shared with the base class.
 */
package com.ebay.kernel.collection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Map that uses long primitive keys.
 */

public final class LongKeyHashMap
	extends AbstractMap
	implements LongKeyHashMapCommon
{
	/**
	 * The load factor defaults to 0.75 when only a capacity is given.
	 */
	public LongKeyHashMap(int initialCapacity, float loadFactor) { super(initialCapacity, loadFactor); }
	public LongKeyHashMap(int initialCapacity) { super(initialCapacity, 0.75F); }
	public LongKeyHashMap() { super(); }
	public LongKeyHashMap(Map m) { super(m); }

	@Override
	protected GenericEntry [] makeTable(int capacity) { return new LongKeyHashMap.Entry[capacity]; }

	/**
	 * Keeps iTable, a typed alias of the base table, in step with it so lookups here avoid casting
	 * each entry.
	 */
	@Override
	protected void setTable(GenericEntry[] table)
	{
		super.setTable(table);
		iTable = (LongKeyHashMap.Entry[])table;
	}

	/**
	 * Returns the mapped value, or null when no entry matches, because the loop only breaks once e
	 * is null. A key mapped to null also yields null, so containsKey is needed to tell the two
	 * apart.
	 */
	public Object get(long key)
	{
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);
		Entry e = iTable[i]; 
		while (true)
		{
			if (e == null) break;
			if (e.getHash() == hash && (key == e.key)) return e.getValue();
			e = e.m_iNext;
		}
		return e;
	}

	public boolean containsKey(long key)
	{
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);
		Entry e = iTable[i];
		while (true)
		{
			if (e == null) break;
			if (e.getHash() == hash && (key == e.key)) return true;
			e = e.m_iNext;
		}
		return false;
	}

	public Object put(long key, Object value)
	{
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);

		for (Entry e = iTable[i]; e != null; e = e.m_iNext)
		{
			if (e.getHash() == hash && (key == e.key))
			{
				Object oldValue = e.getValue();
				e.setValue(value);
				e.recordAccess(this);
				return oldValue;
			}
		}

		// Only new keys bump m_modCount; replacing the value of an existing key does not.
		m_modCount++;
		addEntry(new Entry(hash, key, value), i);
		return null;
	}

	public Object remove(long key)
	{
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);
		// prev starts equal to the head so that a match at the head can be detected by prev == e.
		Entry prev = iTable[i];
		Entry e = prev;
		Entry next;

		while (e != null)
		{
			next = e.m_iNext;
			if (e.getHash() == hash && (key == e.key))
			{
				m_modCount++;
				m_size--;
				// A head match replaces the table slot; otherwise the predecessor is relinked
				// through setNext, which updates both the base link and m_iNext.
				if (prev == e) iTable[i] = next;
				else
					prev.setNext(next);
				e.recordRemoval(this);
				return e.getValue();
			}
			prev = e;
			e = next;
		}

		// Reached only when no entry matched, so e is null here and the method returns null.
		return e == null ? e : e.getValue();
	}

	@Override
	public Object clone()
	{
		LongKeyHashMap result = null;
		try
		{
			result = (LongKeyHashMap)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
		}
		// The copy gets its own empty table of the same length before it is refilled, so the two
		// maps do not share bucket chains.
		result.setTable(makeTable(iTable.length));
		result.putAllForCreate(this);
		return result;
	}

	/**
	 * Compare the specified Object with this Map for equality and returns true if
	 * it is also a LongKeyHashMap and contains exactly the same keys and values.
	 *
	 * @param o Object to be compared for equality with this instance.
	 * @return true if the specified Object is equal to this Map.
	 *
	 */
	@Override
	public boolean equals(Object o)
	{
		// Checks one direction only; that suffices because both maps must have the same size
		// first.
		if (o == this) {
			return true;
		}

		if (!(o instanceof LongKeyHashMap)) {
			return false;
		}
		LongKeyHashMap t = (LongKeyHashMap) o;
		if (t.size() != size()) {
			return false;
		}
		
		try
		{
			Iterator i = entrySet().iterator();
			while (i.hasNext())
			{
				Entry e = (Entry)i.next();
				long key = e.getKey();
				Object value = e.getValue();
				// A null value must be matched by a present key with a null value, so both get and
				// containsKey are consulted.
				if (value == null)
				{
					if (t.get(key) != null || !t.containsKey(key)) {
						return false;
					}
				}
				else
				{
					if (!value.equals(t.get(key))) {
						return false;
					}
				}
			}
		}
		catch (ClassCastException e)
		{
			return false;
		}
		catch (NullPointerException e)
		{
			return false;
		}
		return true;
	}

	public long[] keys()
	{
		Entry[] t = iTable;
		int len = t.length;
		// Sized from m_size; if the chains hold a different count the code below trims the result
		// and resets m_size to the number actually found.
		long answer[] = new long[m_size];
		int addIndex = 0;
		for (int i = 0;  i < len; i++) {
			for (Entry e = t[i]; e != null; e = e.m_iNext) {
				answer[addIndex++] = e.key;
			}
		}
		if (addIndex == m_size) {
			return answer;
		}

		// Size did not match the entries found: correct it and trim the array
		m_size = addIndex;
		long correctSizedAnswer[] = new long[addIndex];
		System.arraycopy(answer, 0, correctSizedAnswer, 0, addIndex);
		return correctSizedAnswer;
	}

	@Override
	protected void putAllForCreate(Map m)
	{
		// Only another LongKeyHashMap is accepted, since entries are read as long-keyed Entry
		// objects.
		if (!(m instanceof LongKeyHashMap)) {
			throw new IllegalArgumentException("Only primitive key/value Map types supported.");
		}
		LongKeyHashMap map = (LongKeyHashMap)m;
		Iterator i = map.entrySet().iterator();

		while (i.hasNext())
		{
			Entry e = (Entry)i.next();
			putForCreate(e.getKey(), e.getValue());
		}
	}

	@Override
	protected GenericEntry getEntry(GenericEntry entry)
	{
		long key = ((Entry)entry).getKey();
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);

		Entry e = iTable[i];

		while (e != null && !(e.getHash() == hash && key == e.getKey())) e = e.m_iNext;
		return e;
	}

	/**
	 * Folds the high 32 bits into the low 32 bits. For example, key 4294967298 has high word 1 and
	 * low word 2, so it hashes to 1 XOR 2 = 3, while key 5 hashes to 5. Key -1 hashes to 0,
	 * because the arithmetic shift gives -1 again.
	 */
	private static int hash(long x) { return (int)(x ^ (x >> 32)); }

	@Override
	protected boolean isCorrectKeyType(Object o) {
		return o instanceof Long;
	}

	/**
	 * Maps the four operation names to the reflective methods cached at class load; any other name
	 * throws UnsupportedOperationException.
	 */
	@Override
	protected Method getMethod(String name)
	{
		if ("get".equals(name)) return s_getMethod;
	    else if ("containsKey".equals(name)) return s_containsKeyMethod;
	    else if ("put".equals(name)) return s_putMethod;
	    else if ("remove".equals(name)) return s_removeMethod;
	    else
		    throw new UnsupportedOperationException(name);
	}

	/**
	 * Used while refilling a map; it links entries with createEntry instead of addEntry and leaves
	 * m_modCount alone.
	 */
	private void putForCreate(long key, Object value)
	{
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);

		for (Entry e = iTable[i]; e != null; e = e.m_iNext)
		{
			if (e.getHash() == hash && (key == e.key))
			{
				e.setValue(value);
				return;
			}
		}
		createEntry(new Entry(hash, key, value), i);
	}

	@Override
	protected GenericEntry readEntryFromObjectStream(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		// The hash is not written to the stream, so it is recomputed from the key on read.
		long key = s.readLong();
		return new Entry(hash(key), key, s.readObject());
	}

	@Override
	protected void writeEntryToObjectStream(GenericEntry entry, ObjectOutputStream s)
		throws IOException
	{
		Entry e = (Entry)entry;
		s.writeLong(e.getKey());
		s.writeObject(e.getValue());
	}

	private void writeObject(ObjectOutputStream s)
		throws IOException
	{
		super.writeObjectHelper(s);
	}

	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		super.readObjectHelper(s);
	}

	/**
	 * Produce a String to show internal usage statistics, should generally only be needed for debugging/performance tuning.
	 * <p>Example:
	 * <pre>
	 * LongKeyHashMap: sizeTotal=5, sizeTable=8, countBuckNotEmpty=3, countEntries=5, sizeBuckMax=3, sizeBuckAvg=1.6666666
	 * </pre>
	 * 
	 * @return String diagnostic information. 
	 */
	public String showStats()
	{
		int sizeTotal = this.m_size;
		int sizeTable = this.iTable.length;
		int countBuckNotEmpty = 0;
		int countEntries = 0;
		int sizeBuckMax = 0;
		float sizeBuckAvg = 0;

		for (int i=0; i< this.iTable.length; i++){
			Entry e = this.iTable[i];
			int j=0;
			while(e != null){
				j++;
				e = e.m_iNext;
			}
			if (j>0) {countBuckNotEmpty++; countEntries += j; if(j>sizeBuckMax) sizeBuckMax= j;}
		}
		// An empty table averages to zero instead of dividing by zero.
		sizeBuckAvg = ((countBuckNotEmpty==0) ? (float)0.0 : (float)countEntries/countBuckNotEmpty); 

		String res = "LongKeyHashMap:"
				+ " sizeTotal="+sizeTotal
				+ ", sizeTable="+sizeTable
				+ ", countBuckNotEmpty="+countBuckNotEmpty
				+ ", countEntries="+countEntries
				+ ", sizeBuckMax="+sizeBuckMax
				+ ", sizeBuckAvg="+sizeBuckAvg;
		return res;
	}

	private static class Entry
		extends GenericEntry
	{
		/**
		 * The hash is computed by the caller and stored, so chain walks can compare hashes before
		 * keys.
		 */
		private Entry(int h, long k, Object v) { super(h, v); key = k; }
		@Override
		final protected void setNext(GenericEntry e) { super.setNext(e); m_iNext = (Entry)e; }
		final public long getKey() { return key; }
		@Override
		final public boolean equals(Object o) 
		{
			if (!(o instanceof Entry)) return false;
			Entry e = (Entry)o;
			long k1 = getKey();
			long k2 = e.getKey();
			if (k1 == k2)
			{
				Object v1 = getValue();
				Object v2 = e.getValue();
				if (v1 == v2 || (v1 != null && v1.equals(v2))) return true;
			}
			return false;
		}
		@Override
		final public Object getKeyObject() { return new Long(key); }
		@Override
		final public String getKeyAsString() { return key+""; }

		private final long key;
		private Entry m_iNext;

		private static final long serialVersionUID = -3968035463504895473L;
	}

	/**
	 * These arrays must be declared before the static block, since static initializers run in
	 * textual order and the block reads them.
	 */
	private static Class [] s_parms1 = new Class[]{long.class};
	private static Class [] s_parms2 = new Class[]{long.class, Object.class};
	private LongKeyHashMap.Entry[] iTable;
	private static final Method s_containsKeyMethod, s_getMethod, s_putMethod, s_removeMethod;

	static
	{
		try
		{
			s_containsKeyMethod = LongKeyHashMap.class.getMethod("containsKey", s_parms1);
			s_getMethod = LongKeyHashMap.class.getMethod("get", s_parms1);
			s_putMethod = LongKeyHashMap.class.getMethod("put", s_parms2);
			s_removeMethod = LongKeyHashMap.class.getMethod("remove", s_parms1);
		}
		catch (Exception e) {
			// A failed lookup aborts class initialization, so the class cannot be used without all
			// four cached methods.
			throw new RuntimeException(e.getMessage());
		}
	}

	private static final long serialVersionUID = 362498820763181265L;
}
