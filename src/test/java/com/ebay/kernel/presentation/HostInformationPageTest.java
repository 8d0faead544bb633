package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.context.ServerContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * S5: the Host information page of the console shows this host, its OS, the servlet container
 * the program runs in and how its start-up went, plus the first figures of a PerfMon component
 * when one is registered.
 */
public class HostInformationPageTest {

	private static WebAppServer s_server;

	@BeforeClass
	public static void start() throws Exception {
		s_server = new WebAppServer(WebAppServer.WEBAPP).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		s_server.stop();
	}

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
		assertNull(ConsolePage.property(host, "CPU Load"));
	}

	@Test
	public void addsTheFiguresOfARegisteredPerfMonComponent() throws Exception {
		Registration.registerComponent(new ComponentStatus() {
			public String getName() {
				return "PerfMon";
			}

			public String getAlias() {
				return null;
			}

			public String getStatus() {
				return "ok";
			}

			public List getProperties() {
				Map<String, Object> figures = Collections.<String, Object>singletonMap("CPU Load", "7%");
				return Collections.singletonList(figures);
			}
		});
		try {
			assertEquals("7%", ConsolePage.property(page(), "CPU Load"));
		} finally {
			Registration.remove("PerfMon");
		}
	}

	private static Element page() throws Exception {
		Element host = ConsolePage.component(ConsolePage.xml(
			s_server.get("/admin/ValidateInternals?component=Host%20Information&forceXml=true")), "Host Information");
		assertNotNull(host);
		return host;
	}
}
