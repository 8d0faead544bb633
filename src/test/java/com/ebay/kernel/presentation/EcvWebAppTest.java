/*
 * Calls the /ecv endpoint of the running web application. The one accepted form is
 * ViewConfigCategoryXml with forceXml=true for the serve-traffic category, and it is tried under
 * two ids. That form must answer a ConfigCategoryList with no stylesheet, whose attribute value
 * follows ServeTrafficCfg.isTrafficEnabled. Another action, another category, the bare path and a
 * request without forceXml must each get 400 with an explaining message.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.presentation.config.ServeTrafficCfg;

import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * W4: the ECV health endpoint of the running web application (EcvFrontController at /ecv)
 * answers the serve-traffic category as XML and refuses any other request with 400.
 */
public class EcvWebAppTest {

	@ClassRule
	public static final WebAppServer s_server = new WebAppServer(WebAppServer.WEBAPP);

	@Test
	public void answersTheServeTrafficCategoryAsXml() throws Exception {
		// The expected value is read in the same JVM, so the test holds whether traffic is enabled
		// or not.
		String expected = ServeTrafficCfg.isTrafficEnabled() ? "TrafficEnabled" : "TrafficDisabled";
		// Both ids must lead to the same category, which is checked through its id attribute.
		for (String id : new String[] {"ebay.kernel.ServeTraffic", "ebay.kernel.ecv"}) {
			String answer = s_server.get("/ecv/ViewConfigCategoryXml?id=" + id + "&forceXml=true");
			assertFalse(answer.contains("xml-stylesheet"));
			Document xml = ConsolePage.xml(answer);
			assertEquals("ConfigCategoryList", xml.getDocumentElement().getTagName());
			Element category = (Element)xml.getElementsByTagName("config-category").item(0);
			assertEquals(ServeTrafficCfg.SERVE_TRAFFIC_CATEGORY_ID, category.getAttribute("id"));
			Element attribute = (Element)category.getElementsByTagName("attribute").item(0);
			assertEquals(ServeTrafficCfg.ATTR_NAME, attribute.getAttribute("name"));
			assertEquals(expected, attribute.getAttribute("value"));
		}
	}

	@Test
	public void anyOtherRequestIs400() throws Exception {
		String otherAction = s_server.get("/ecv/ValidateInternals?forceXml=true");
		assertEquals("400", ConsolePage.code(otherAction));
		// The apostrophes show up as &apos; in the answer body.
		assertTrue(otherAction.contains("Only &apos;ViewConfigCategoryXml&apos; actions are accepted"));

		String otherCategory = s_server.get("/ecv/ViewConfigCategoryXml?id=ebay.kernel.gc&forceXml=true");
		assertEquals("400", ConsolePage.code(otherCategory));
		assertTrue(otherCategory.contains("Only id="));

		assertEquals("400", ConsolePage.code(s_server.get("/ecv/")));

		String notForcedXml = s_server.get("/ecv/ViewConfigCategoryXml?id=ebay.kernel.ServeTraffic");
		assertEquals("400", ConsolePage.code(notForcedXml));
		assertTrue(notForcedXml.contains("forceXml=true"));
	}
}
