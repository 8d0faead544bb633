/*
 * One fixture of five properties feeds three prefix lookups. "poolx.count" shares the leading text
 * "pool" without the dot, and its value 9 appears in no result.
 */
package com.ebay.kernel.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Job "PropertiesUtils": prefix extraction and grouping.
 */
public class PropertiesUtilsTest {

	private static Properties props() {
		Properties p = new Properties();
		p.setProperty("pool", "top");
		p.setProperty("pool.search.count", "22");
		p.setProperty("pool.search.queue", "fifo");
		p.setProperty("pool.cm.count", "8");
		p.setProperty("poolx.count", "9");
		return p;
	}

	@Test
	public void valuesBySubpropertiesAndGroups() {
		// Matches "pool" itself and the three "pool." keys, giving top, 22, fifo and 8; sorted as
		// strings, "22" comes before "8".
		List<String> values = new ArrayList<String>(PropertiesUtils.getPropertyValuesByPrefix(props(), "pool"));
		Collections.sort(values);
		assertEquals(Arrays.asList("22", "8", "fifo", "top"), values);

		Properties sub = PropertiesUtils.getSubpropertiesByPrefix(props(), "pool.search");
		// The "pool.search." part is stripped, leaving the keys count and queue.
		assertEquals(2, sub.size());
		assertEquals("fifo", sub.getProperty("queue"));

		Map groups = PropertiesUtils.getPropertyGroupsMapByPrefix(props(), "pool");
		// Groups are keyed by the segment after "pool.", here search and cm; the bare "pool" key
		// forms no group.
		assertEquals(2, groups.size());
		assertEquals("22", ((Properties) groups.get("search")).getProperty("count"));
		assertEquals("8", ((Properties) groups.get("cm")).getProperty("count"));
	}
}
