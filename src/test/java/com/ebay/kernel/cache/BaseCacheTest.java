package com.ebay.kernel.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Job U7: BaseCache keeps the most recently used entries up to its size, asks its eviction
 * callback before letting one go, and sweeps out entries whose time to live has passed.
 */
public class BaseCacheTest {

	private TestCache m_cache;

	private static class TestCache extends BaseCache {
		TestCache(long ttl, int maxSize, CacheEntryEvictionCallback cb) {
			// The second argument is the access timeout; 0 keeps it from exceeding any time to
			// live used here. The callback is consulted before each eviction.
			super(ttl, 0, maxSize, 100, cb);
		}
	}

	/** Records evictions; refuses to evict values listed in m_keep. */
	private static class Recorder implements CacheEntryEvictionCallback {
		/**
		 * Synchronized because the sweeper thread reports its evictions into this list.
		 */
		final List<Object> m_evictedKeys = Collections.synchronizedList(new ArrayList<Object>());
		final List<Object> m_keep = new ArrayList<Object>();

		public void entryEvicted(Object key, Object value) {
			m_evictedKeys.add(key);
		}

		public boolean shouldEvict(Object value) {
			// The callback is given the value, not the key, so m_keep holds values such as "C".
			return !m_keep.contains(value);
		}
	}

	@After
	public void stop() {
		if (m_cache != null) {
			m_cache.stopSweeper();
		}
	}

	@Test
	public void fullCacheEvictsLeastRecentlyUsedTheCallbackLetsGo() {
		Recorder cb = new Recorder();
		m_cache = new TestCache(0, 3, cb);
		m_cache.put("a", "A");
		m_cache.put("b", "B");
		m_cache.put("c", "C");
		assertTrue(m_cache.isFull());
		// Reading a makes b the least recently used.
		assertEquals("A", m_cache.get("a"));
		m_cache.put("d", "D");
		assertEquals(Collections.<Object>singletonList("b"), cb.m_evictedKeys);
		assertNull(m_cache.get("b"));
		assertEquals(3, m_cache.size());

		// c is now the oldest, but the callback keeps it, so a (next in line after d's read) goes.
		cb.m_keep.add("C");
		m_cache.get("d");
		m_cache.put("e", "E");
		assertEquals("C", m_cache.get("c"));
		assertFalse(m_cache.containsKey("a"));
		assertEquals("a", cb.m_evictedKeys.get(1));

		// Replacing a value returns the old one; a grown limit takes one more entry.
		assertEquals("E", m_cache.put("e", "E2"));
		m_cache.setMaxCacheSize(4);
		m_cache.put("f", "F");
		assertEquals(4, m_cache.size());
		// Neither replacing e nor adding f under the raised limit evicts anything: still only b
		// and a.
		assertEquals(2, cb.m_evictedKeys.size());
	}

	@Test
	public void sweeperRemovesExpiredEntries() throws Exception {
		Recorder cb = new Recorder();
		m_cache = new TestCache(150, 10, cb);
		m_cache.put("old", "O");
		// Expiry depends on the sweeper's own timing, so poll for up to 5 s instead of sleeping a
		// fixed time.
		long deadline = System.currentTimeMillis() + 5000;
		while (m_cache.containsKey("old") && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertFalse(m_cache.containsKey("old"));
		assertEquals(Collections.<Object>singletonList("old"), cb.m_evictedKeys);
		// The sweeper's reused iterator goes on working after more changes to the cache.
		m_cache.put("new", "N");
		deadline = System.currentTimeMillis() + 5000;
		while (m_cache.containsKey("new") && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals(2, cb.m_evictedKeys.size());
		assertEquals(0, m_cache.size());
	}

	@Test(expected = IllegalArgumentException.class)
	public void accessTimeoutLongerThanTimeToLiveIsRefused() {
		// An access timeout (200) longer than the time to live (100) is rejected in the
		// constructor.
		new BaseCache(100, 200, 10, 100) { };
	}
}
