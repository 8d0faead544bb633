/*
 * Reads the InitializationContext component, requested by its alias, and turns its Properties
 * elements into maps with pairs, one map for each kind of figure. The maps hold initializer class
 * to time, init tag to processor time, step name to step time, and deploy step to time. The
 * figures are checked against the InitializationStatus singleton in the same JVM. The second test
 * sets a deployment step on that singleton and expects the next page request to show it.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.initialization.InitializationStatus;

import java.util.HashMap;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * S10: the InitializationContext page of the console (InitializationStatus) shows the time each
 * initializer of the start-up took, the time of each start-up step, and the deployment steps
 * once they are known.
 */
public class InitializationStatusPageTest {

	@ClassRule
	public static final WebAppServer s_server = new WebAppServer(WebAppServer.WEBAPP);

	@Test
	public void showsTheTimesOfTheStartUp() throws Exception {
		Element status = page();
		Map<String, String> initializers = pairs(status, "ClassName", "InitTime");
		assertTrue(initializers.toString(), initializers.containsKey("com.ebay.raptor.kernel.init.Module$InitializationManager$1"));
		for (String time : initializers.values()) {
			assertTrue(Long.parseLong(time) >= 0);
		}
		Map<String, String> processors = pairs(status, "InitTag", "InitProcessorTime");
		// A missing PrimordialInitializer entry gives null, which Long.parseLong rejects, so the
		// test fails in that case as well as on a time of 0.
		assertTrue(Long.parseLong(processors.get(PrimordialInitializer.class.getName())) > 0);

		InitializationStatus times = InitializationStatus.getInstance();
		Map<String, String> steps = pairs(status, "InitStepName", "InitStepTime");
		assertEquals(String.valueOf(times.getInitTotalTime()), steps.get("initTotalTime"));
		assertEquals(String.valueOf(times.getPreProcessingTime()), steps.get("1 appServerPreProcessing"));
		// The module time is the total minus the pre-processing and post-init wait times; for
		// example 1000 - 200 - 50 = 750.
		assertEquals(String.valueOf(times.getInitTotalTime() - times.getPreProcessingTime() - times.getPostInitWaitTime()),
			steps.get("2 moduleInitTime"));
	}

	@Test
	public void showsADeploymentStepOnceItIsKnown() throws Exception {
		// The "N/A" check relies on nothing in this JVM having set deploymentUnzippingFile before,
		// because the singleton keeps the 1234 afterwards.
		assertEquals("N/A", pairs(page(), "DeployStepName", "DeployStepTime").get("1 deploymentUnzippingFile"));
		InitializationStatus.getInstance().setInitStepTime("deploymentUnzippingFile", 1234);
		assertEquals("1234", pairs(page(), "DeployStepName", "DeployStepTime").get("1 deploymentUnzippingFile"));
	}

	private static Element page() throws Exception {
		Element status = ConsolePage.component(ConsolePage.xml(
			s_server.get("/admin/ValidateInternals?component=initializationcontext&forceXml=true")), "InitializationContext");
		assertNotNull(status);
		return status;
	}

	/** @return per Properties element of the component that has both, the key property to the value property */
	private static Map<String, String> pairs(Element component, String key, String value) {
		Map<String, String> pairs = new HashMap<String, String>();
		NodeList maps = component.getElementsByTagName("Properties");
		for (int i = 0; i < maps.getLength(); i++) {
			String k = ConsolePage.property((Element)maps.item(i), key);
			if (k != null) {
				pairs.put(k, ConsolePage.property((Element)maps.item(i), value));
			}
		}
		return pairs;
	}
}
