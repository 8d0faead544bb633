package com.ebay.kernel.collection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/** Map that uses primitive int keys.
 *
 * <p>Provides a Map interface as well as strongly-typed get/put/remove methods taking int keys.
 *
 * @see IntKeyHashMapCommon
 */

public final class IntKeyHashMap
	extends AbstractMap
	implements IntKeyHashMapCommon
{
	/**
	 * Primitive-int key map built on AbstractMap; the typed get/put/remove/containsKey below skip
	 * the boxing that Map calls need.
	 */
	public IntKeyHashMap(int initialCapacity, float loadFactor) { super(initialCapacity, loadFactor); }
	public IntKeyHashMap(int initialCapacity) { super(initialCapacity, 0.75F); }
	public IntKeyHashMap() { super(); }
	public IntKeyHashMap(Map m) { super(m); }

	@Override
	protected GenericEntry [] makeTable(int capacity) { return new IntKeyHashMap.Entry[capacity]; }

	/**
	 * Keeps a typed alias of the table so lookups need no cast; every table change must pass
	 * through here, or iTable goes stale.
	 */
	@Override
	protected void setTable(GenericEntry[] table)
	{
		super.setTable(table);
		iTable = (IntKeyHashMap.Entry[])table;
	}

	/**
	 * Returns null both when the key is absent and when it maps to null; use containsKey to tell
	 * these apart.
	 */
	public Object get(int key)
	{
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);
		Entry e = iTable[i]; 
		while (true)
		{
			if (e == null) break;
			// hash(key) is the key itself, so the hash test only screens out entries before the
			// key comparison.
			if (e.getHash() == hash && (key == e.key)) return e.getValue();
			e = e.m_iNext;
		}
		// The loop only breaks when e is null, so this returns null.
		return e;
	}

	/**
	 * Dump the whole internal table, together with how the given key is hashed and indexed,
	 * to a StringBuffer.
	 *
	 * @param key
	 * @return StringBuffer Information about how key is resolved to table elements.
	 */
	public StringBuffer getInternalInfo(int key)
	{
		StringBuffer  buf = new StringBuffer();

		int hash = hash(key);
		int idx = indexFor(hash, iTable.length);

        buf.append("Full enum table dump. " +
              "inputKey="+key +
		      " hashResult="+hash +
		      " indexResult="+idx+"\n");

        for(int i = 0; i < iTable.length; i++) {
        	Entry e = iTable[i];
        	for (; e != null; e = e.m_iNext)
        	{
                buf.append(" index="+i +
                      " hash="+e.getHash() +
                      " key="+e.key +
                      " value="+e.getValue()+"\n");
        	}
        }

		return buf;
	}

	/**
	 * Search the complete internal table of this instance for an entry whose key
	 * equals the given key, not only the bucket the key hashes to.
	 *
	 * @param key
	 * @return Object The first entry value with matching key, null if none was found.
	 */
	public Object searchValue(int key)
	{
        for(int i = 0; i < iTable.length; i++) {
        	Entry e = iTable[i];
        	for (; e != null; e = e.m_iNext)
        	{
        		if (e.key == key) return e.getValue();
        	}
        }
        return null;
	}

	public boolean containsKey(int key)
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

	/**
	 * Replacing an existing key does not bump m_modCount, since the structure does not change;
	 * only a new entry does.
	 */
	public Object put(int key, Object value)
	{
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);

		for (Entry e = iTable[i]; e != null; e = e.m_iNext)
		{
			if (e.getHash() == hash && (key == e.key))
			{
				Object oldValue = e.getValue();
				e.setValue(value);
				// Notifies the entry of the access, as for any hit on an existing key.
				e.recordAccess(this);
				return oldValue;
			}
		}

		// Counted before addEntry so that open iterators see the change.
		m_modCount++;
		addEntry(new Entry(hash, key, value), i);
		return null;
	}

	public Object remove(int key)
	{
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);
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
				// Head of the chain: unlink by moving the bucket slot, since there is no
				// predecessor.
				if (prev == e) iTable[i] = next;
				else
					prev.setNext(next);
				e.recordRemoval(this);
				return e.getValue();
			}
			prev = e;
			e = next;
		}

		// Only reached once e is null, so a missing key yields null.
		return e == null ? e : e.getValue();
	}

	@Override
	public Object clone()
	{
		IntKeyHashMap result = null;
		try
		{
			result = (IntKeyHashMap)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
		}
		// The shallow clone shares the source table; it gets a fresh table of the same length so
		// that filling it leaves this map alone.
		result.setTable(makeTable(iTable.length));
		// putAllForCreate bypasses addEntry, so the copy does not resize while it is filled.
		result.putAllForCreate(this);
		return result;
	}

	/**
	 * Compare the specified Object with this Map for equality and returns true 
	 * if the given object is also an IntKeyHashMap and contains exactly the same keys
	 * and values.
	 * 
	 * @param o - Object to be compared for equality with this instance.
	 * @return true if the specified Object is equal to this Map, false otherwise.
	 * 
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == this) {
			return true;
		}

		if (!(o instanceof IntKeyHashMap)) {
			return false;
		}
		IntKeyHashMap t = (IntKeyHashMap) o;
		if (t.size() != size()) {
			return false;
		}
		
		// The catches turn a failing value equals into a plain false rather than an exception.
		try
		{
			Iterator i = entrySet().iterator();
			while (i.hasNext())
			{
				Entry e = (Entry)i.next();
				int key = e.getKey();
				Object value = e.getValue();
				// A null value matches only a present key mapped to null, since get also returns
				// null for an absent key.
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

	/**
	 * Get an array of all keys in this map as ints.
	 *
	 * @return array of keys (ints)
	 */
	public int[] keys()
	{
		// The array is sized from m_size. If the chains hold more entries than m_size,
		// answer[addIndex++] overflows the array and throws.
		Entry[] t = iTable;
		int len = t.length;
		int answer[] = new int[m_size];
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
		int correctSizedAnswer[] = new int[addIndex];
		System.arraycopy(answer, 0, correctSizedAnswer, 0, addIndex);
		return correctSizedAnswer;
	}

	@Override
	protected void putAllForCreate(Map m)
	{
		// Only another IntKeyHashMap is accepted, because its entries carry primitive int keys.
		if (!(m instanceof IntKeyHashMap)) {
			throw new IllegalArgumentException("Only primitive key/value Map types supported.");
		}
		IntKeyHashMap map = (IntKeyHashMap)m;
		Iterator i = map.entrySet().iterator();

		while (i.hasNext())
		{
			Entry e = (Entry)i.next();
			putForCreate(e.getKey(), e.getValue());
		}
	}

	/**
	 * Finds this map's entry with the same key as the given entry. Matching on the key alone is
	 * enough because the hash is the key itself.
	 */
	@Override
	protected GenericEntry getEntry(GenericEntry entry)
	{
		int key = ((Entry)entry).getKey();
		int hash = hash(key);
		int i = indexFor(hash, iTable.length);

		Entry e = iTable[i];

		while (e != null && key != e.getKey()) e = e.m_iNext;
		return e;
	}

	/**
	 * Identity hash: keys are spread only by indexFor, so keys that share low bits land in the
	 * same bucket.
	 */
	private static int hash(int x) {return x; }

	@Override
	protected boolean isCorrectKeyType(Object o) {
		return o instanceof Integer;
	}

	/**
	 * Gives the reflected typed methods for the four operations; any other name throws
	 * UnsupportedOperationException.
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
	 * Used while the map is being filled from another map: no m_modCount change and no resize, and
	 * a repeated key overwrites the value in place.
	 */
	private void putForCreate(int key, Object value)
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
		int key = s.readInt();
		// The hash is worked out again on read rather than stored, so the stream holds only the
		// key and the value.
		return new Entry(hash(key), key, s.readObject());
	}

	@Override
	protected void writeEntryToObjectStream(GenericEntry entry, ObjectOutputStream s)
		throws IOException
	{
		Entry e = (Entry)entry;
		s.writeInt(e.getKey());
		s.writeObject(e.getValue());
	}

	/**
	 * Entries are written through writeEntryToObjectStream, as an int key followed by its value.
	 */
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
	 * IntKeyHashMap: sizeTotal=5, sizeTable=8, countBuckNotEmpty=3, countEntries=5, sizeBuckMax=3, sizeBuckAvg=1.6666666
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
		// Guards an empty table against 0/0, which would give NaN.
		sizeBuckAvg = ((countBuckNotEmpty==0) ? (float)0.0 : (float)countEntries/countBuckNotEmpty); 

		String res = "IntKeyHashMap:"
				+ " sizeTotal="+sizeTotal
				+ ", sizeTable="+sizeTable
				+ ", countBuckNotEmpty="+countBuckNotEmpty
				+ ", countEntries="+countEntries
				+ ", sizeBuckMax="+sizeBuckMax
				+ ", sizeBuckAvg="+sizeBuckAvg;
		return res;
	}

	/**
	 * Carries the int key next to GenericEntry's hash and value. m_iNext mirrors the base next
	 * link so walks can skip casts.
	 */
	private static class Entry
		extends GenericEntry
	{
		private Entry(int h, int k, Object v) { super(h, v); key = k; }
		@Override
		final protected void setNext(GenericEntry e) { super.setNext(e); m_iNext = (Entry)e; }
		final public int getKey() { return key; }
		@Override
		final public boolean equals(Object o) 
		{
			if (!(o instanceof Entry)) return false;
			Entry e = (Entry)o;
			int k1 = getKey();
			int k2 = e.getKey();
			if (k1 == k2)
			{
				Object v1 = getValue();
				Object v2 = e.getValue();
				if (v1 == v2 || (v1 != null && v1.equals(v2))) return true;
			}
			return false;
		}
		@Override
		final public Object getKeyObject() { return new Integer(key); }
		@Override
		final public String getKeyAsString() { return key+""; }

		private final int key;
		private Entry m_iNext;

		private static final long serialVersionUID = 4954199970751597455L;
	}

	private IntKeyHashMap.Entry[] iTable;
	private static Class [] s_parms1 = new Class[]{int.class};
	private static Class [] s_parms2 = new Class[]{int.class, Object.class};
	private static final Method s_containsKeyMethod, s_getMethod, s_putMethod, s_removeMethod;

	/**
	 * The reflected methods are looked up once; a failed lookup stops class initialisation with a
	 * RuntimeException.
	 */
	static
	{
		try
		{
			s_containsKeyMethod = IntKeyHashMap.class.getMethod("containsKey", s_parms1);
			s_getMethod = IntKeyHashMap.class.getMethod("get", s_parms1);
			s_putMethod = IntKeyHashMap.class.getMethod("put", s_parms2);
			s_removeMethod = IntKeyHashMap.class.getMethod("remove", s_parms1);
		}
		catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	private static final long serialVersionUID = 362498820763181265L;

}
