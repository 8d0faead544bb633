/*
 * Exercises maps keyed by primitive ints and longs: put, get and remove across table growth and
 * negative keys, lookups through the Object-keyed Map methods, key views, clone, serialization,
 * and a long-keyed map used as a set whose values are null.
 */
package com.ebay.kernel.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

/**
 * Job U7: maps keyed by primitive ints and longs (Currency's id table, the CAL thread's SQL id set).
 */
public class PrimitiveKeyHashMapTest {

	@Test
	public void intKeysSurviveGrowthAndIterateThroughTheMapViews() {
		IntKeyHashMap map = new IntKeyHashMap();
		// 200 entries take the 17-bucket table through several growth steps.
		for (int i = -100; i < 100; i++) {
			// put returns the previous value, which is null for a new key.
			assertNull(map.put(i, "v" + i));
		}
		assertEquals(200, map.size());
		// Replacing a value returns the old one and leaves the size at 200.
		assertEquals("v7", map.put(7, "seven"));
		assertEquals(200, map.size());
		for (int i = -100; i < 100; i++) {
			assertEquals(i == 7 ? "seven" : "v" + i, map.get(i));
		}
		// The Map methods reach the typed ones by reflection.
		assertEquals("v-3", map.get(Integer.valueOf(-3)));
		assertTrue(map.containsKey(Integer.valueOf(99)));
		// A Long with the same number is not found, so the boxed type has to match the map's key
		// type.
		assertFalse(map.containsKey(Long.valueOf(99)));
		// 100 is just past the keys put, which run from -100 to 99.
		assertNull(map.get(100));

		Set<Integer> seen = new HashSet<Integer>();
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			seen.add((Integer) it.next());
		}
		assertEquals(200, seen.size());
		// keys() promises no order, so the array is sorted before its ends are checked: -100 first
		// and 99 at index 199.
		int[] keys = map.keys();
		Arrays.sort(keys);
		assertEquals(-100, keys[0]);
		assertEquals(99, keys[199]);

		assertEquals("v-100", map.remove(-100));
		assertNull(map.remove(-100));
		assertFalse(map.containsKey(-100));
		assertEquals(199, map.size());
	}

	@Test
	public void cloneAndSerializedCopyAreEqualButIndependent() throws Exception {
		IntKeyHashMap map = new IntKeyHashMap();
		for (int i = 0; i < 40; i++) {
			// Keys are 0, 17, 34 and so on up to 663.
			map.put(i * 17, Integer.toString(i));
		}
		IntKeyHashMap copy = (IntKeyHashMap) map.clone();
		assertNotSame(map, copy);
		assertEquals(map, copy);
		// Removing from the copy leaves the original untouched, so the clone does not share
		// entries with it.
		copy.remove(0);
		assertEquals("0", map.get(0));
		assertFalse(map.equals(copy));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(map);
		out.close();
		IntKeyHashMap read = (IntKeyHashMap) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(map, read);
		assertEquals("39", read.get(39 * 17));
	}

	@Test
	public void longKeysAsASetOfIds() {
		// As JavaCalThreadState keeps SQL ids: put(id, null) marks an id seen.
		LongKeyHashMap seen = new LongKeyHashMap();
		long low = 5L;
		long high = (5L << 32) | 5L; // hashes like 0 under x ^ (x >> 32)
		assertFalse(seen.containsKey(low));
		seen.put(low, null);
		seen.put(high, null);
		// Key 0 shares a hash with high, so all three lookups must compare the full key to tell
		// them apart.
		seen.put(0L, "zero");
		assertTrue(seen.containsKey(low));
		assertTrue(seen.containsKey(high));
		// A key stored with null gives null from get, the same as an absent key, so containsKey is
		// the way to tell that an id was seen.
		assertNull(seen.get(high));
		assertEquals("zero", seen.get(0L));
		assertEquals(3, seen.size());
		assertFalse(seen.containsKey(6L));
		seen.clear();
		assertFalse(seen.containsKey(low));
		assertTrue(seen.isEmpty());
	}
}
