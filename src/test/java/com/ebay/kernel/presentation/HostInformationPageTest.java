/*
 * Reads the Host Information component of the ValidateInternals page as XML and compares its
 * properties with values taken in the same JVM: ServerContext, the OS system properties, Jetty's
 * Server.getVersion and ConfigurationContext's load time. A second test takes the first property
 * map of the PerfMon component and requires each of its keys to appear as a Property of the host
 * page.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.component.ComponentStatusConfig;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.context.ServerContext;

import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * S5: the Host information page of the console shows this host, its OS, the servlet container
 * the program runs in and how its start-up went, plus the figures of the PerfMon component.
 */
public class HostInformationPageTest {

	@ClassRule
	public static final WebAppServer s_server = new WebAppServer(WebAppServer.WEBAPP);

	@Test
	public void showsHostContainerAndStartUp() throws Exception {
		Element host = page();
		assertEquals("created", host.getAttribute("status"));
		assertEquals(ServerContext.serverToString(), ConsolePage.property(host, "Host"));
		assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), ConsolePage.property(host, "OS"));
		assertEquals("Jetty " + Server.getVersion(), ConsolePage.property(host, "Container"));
		assertEquals("jetty/" + Server.getVersion(), ConsolePage.property(host, "ServletContainer"));
		assertEquals("Successful", ConsolePage.property(host, "Initialization Status"));
		assertEquals(ConfigurationContext.getClassLoadTime().toString(), ConsolePage.property(host, "EAR Re-start Time at"));
	}

	@Test
	public void addsTheFiguresOfThePerfMonComponent() throws Exception {
		// registered by the kernel module at start-up
		ComponentStatusConfig perfMon = Registration.getComponent("PerfMon");
		assertNotNull(perfMon);
		// The first entry of the PerfMon properties is cast to a map. Only its keys are then
		// looked for on the page; the values are not compared.
		Map<String, Object> figures = (Map<String, Object>)perfMon.getComponent().getProperties().get(0);
		assertTrue(figures.containsKey("CPU Usage"));
		Element host = page();
		for (String figure : figures.keySet()) {
			assertNotNull(figure, ConsolePage.property(host, figure));
		}
	}

	private static Element page() throws Exception {
		Element host = ConsolePage.component(ConsolePage.xml(
			s_server.get("/admin/ValidateInternals?component=Host%20Information&forceXml=true")), "Host Information");
		assertNotNull(host);
		return host;
	}
}
