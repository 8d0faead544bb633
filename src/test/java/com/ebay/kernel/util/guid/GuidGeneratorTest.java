package com.ebay.kernel.util.guid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Job U6: GuidGenerator hands out well-formed ids (32 hex digits) that do not repeat, even when
 * many are drawn at once from several threads; parseGuid takes the id back out of a request id.
 */
public class GuidGeneratorTest {

    @Test
    public void idsAreUniqueAndWellFormed() throws Exception {
        // HashSet is not thread-safe, so every add below is synchronized on it.
        final Set<String> ids = new HashSet<String>();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 20000; i++) {
                        String id = GuidGenerator.nextGuid();
                        synchronized (ids) {
                            ids.add(id);
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // 4 threads × 20000 ids = 80000. A single repeated id would shrink the set.
        assertEquals(80000, ids.size());
        for (String id : ids) {
            assertTrue(id, id.matches("[0-9a-f]{32}"));
        }

        String guid = GuidGenerator.nextGuid();
        // The "!rlog" suffix after the id is dropped when parsing.
        assertEquals(guid, GuidGenerator.parseGuid(guid + "!rlog"));
    }
}
