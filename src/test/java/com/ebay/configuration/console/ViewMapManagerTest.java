package com.ebay.configuration.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

/**
 * W3: the console's view map file gives an action with result views the context it names, as it
 * does an action with a screen.
 */
public class ViewMapManagerTest {

	@Test
	public void actionWithResultViewsKeepsItsContext() {
		Properties props = new Properties();
		props.setProperty("Report.handler", "com.example.ReportHelper");
		props.setProperty("Report.result.view", "/report.jsp");
		props.setProperty("Report.context", "/reports");

		ViewMap map = ViewMapManager.parse(props).get("Report");
		assertTrue(map.isMultipleResults());
		assertEquals("/report.jsp", map.getResultScreen("view"));
		assertEquals("/reports", map.getContext());
	}
}
