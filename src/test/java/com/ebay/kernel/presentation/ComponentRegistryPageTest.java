/*
 * Registers probe components and a header tab through the static Registration registry, then
 * checks the ValidateInternals page of a WebAppServer class rule. ProbeComponent writes its own
 * RegistryProbe element, which carries the request's "answer" argument. The first test gives it a
 * temporary XSL template and applies the page's served stylesheet to the page XML, to see that
 * template take effect. The registry is shared by every test in the JVM, so each test that
 * registers a component removes it again in a finally block.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.component.HeaderTabConfig;
import com.ebay.kernel.component.IComponentStatusXml;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.util.xml.IXmlStreamWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * S1: the component status registry as the console's ValidateInternals page shows it: what is
 * registered (with its XSL template and header tabs) is listed and rendered, what is removed is
 * gone, and components can be picked by name, alias or pattern.
 */
public class ComponentRegistryPageTest {

	/**
	 * Used as the registered name, as the key for getComponent and remove, and as the Component
	 * element's name attribute; its space must be URL-encoded in a query.
	 */
	private static final String NAME = "Registry Probe";

	@ClassRule
	public static final WebAppServer s_server = new WebAppServer(WebAppServer.WEBAPP);

	/** A component that writes its own element, shown by its own XSL template. */
	public static class ProbeComponent implements IComponentStatusXml {
		public String getName() {
			return NAME;
		}

		public String getAlias() {
			return "registryprobe";
		}

		public String getStatus() {
			return "probing";
		}

		public List getProperties() {
			return Collections.EMPTY_LIST;
		}

		/**
		 * String.valueOf turns a missing "answer" argument into the text "null" rather than
		 * failing.
		 */
		public void renderXml(IXmlStreamWriter writer, Map<String, String> arguments) {
			writer.writeStartElement("RegistryProbe");
			writer.writeAttribute("answer", String.valueOf(arguments.get("answer")));
			writer.writeEndElement();
		}
	}

	@Test
	public void aRegisteredComponentIsListedAndRenderedThroughItsTemplateUntilRemoved() throws Exception {
		// The template's file URL is registered with the component; deleteOnExit keeps the file
		// until the JVM ends, so the server can still read it during the test.
		File template = File.createTempFile("RegistryProbe", ".xsl");
		template.deleteOnExit();
		FileWriter writer = new FileWriter(template);
		writer.write("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"RegistryProbe\"><p class=\"probe\">The answer is <xsl:value-of select=\"@answer\"/></p>"
			+ "</xsl:template></xsl:stylesheet>");
		writer.close();
		Registration.registerComponent(new ProbeComponent(), template.toURI().toURL());
		try {
			List<String> all = ConsolePage.componentNames(ConsolePage.xml(page("component=all")));
			assertTrue(all.contains(NAME));
			// the kernel's own, registered at start-up
			assertTrue(all.containsAll(Arrays.asList("Host Information", "JVM Information",
				"Initialization Information", "ThreadsResourceConsumption", "ScheduledNotifications")));

			// by alias, with an argument for the component, through the page's XSL
			String page = s_server.get("/admin/ValidateInternals?component=registryprobe&answer=42");
			Element probe = ConsolePage.component(ConsolePage.xml(page), NAME);
			assertEquals("probing", probe.getAttribute("status"));
			assertEquals("42", ((Element)probe.getElementsByTagName("RegistryProbe").item(0)).getAttribute("answer"));
			String xslPath = "/admin/resources/xsl/ValidateInternals.xsl";
			assertTrue(page.contains(xslPath));
			StringWriter html = new StringWriter();
			// The stylesheet is fetched from the server and applied locally to the page body. The
			// output can hold the probe paragraph only if the served stylesheet brings in the
			// template registered with the component.
			TransformerFactory.newInstance()
				.newTransformer(new StreamSource(new StringReader(ConsolePage.body(s_server.get(xslPath)))))
				.transform(new StreamSource(new StringReader(ConsolePage.body(page))), new StreamResult(html));
			assertTrue(html.toString(), html.toString().contains("<p class=\"probe\">The answer is 42</p>"));
		} finally {
			// Removing in finally keeps a failed assertion from leaving the probe registered for
			// the other tests.
			Registration.remove(NAME);
		}
		assertNull(Registration.getComponent(NAME));
		assertFalse(ConsolePage.componentNames(ConsolePage.xml(page("component=all"))).contains(NAME));
		// The name is encoded because of its space; an unknown name comes back as an ERROR
		// component whose "error" property names it.
		Document gone = ConsolePage.xml(page("component=" + URLEncoder.encode(NAME, "UTF-8")));
		assertEquals("Unknown component: " + NAME, ConsolePage.property(ConsolePage.component(gone, "ERROR"), "error"));
	}

	/** A component removed by its alias frees the alias for another component. */
	@Test
	public void anAliasRemovedWithItsComponentCanBeRegisteredAgain() {
		Registration.registerComponent(new ProbeComponent());
		// Removing by alias takes away the component registered as NAME, as the next assertion
		// shows.
		Registration.remove("registryprobe");
		assertNull(Registration.getComponent(NAME));

		// The anonymous subclass keeps the alias "registryprobe" under a new name, so looking the
		// alias up finds it only if the remove above freed the alias.
		Registration.registerComponent(new ProbeComponent() {
			public String getName() {
				return NAME + " 2";
			}
		});
		try {
			assertEquals(NAME + " 2", Registration.getComponent("registryprobe").getName());
		} finally {
			Registration.remove(NAME + " 2");
		}
	}

	@Test
	public void recomponentPicksTheRegisteredNamesMatchingThePattern() throws Exception {
		// The expected names come from the registry itself, using the same regex as the
		// recomponent argument. Both lists are sorted, so page order is not part of the check.
		List<String> expected = new ArrayList<String>();
		for (String name : Registration.getComponentNameIterable()) {
			if (name.matches("Thread.*")) {
				expected.add(name);
			}
		}
		assertTrue(expected.contains("ThreadsResourceConsumption"));
		List<String> shown = ConsolePage.componentNames(ConsolePage.xml(page("recomponent=Thread.*")));
		Collections.sort(expected);
		Collections.sort(shown);
		assertEquals(expected, shown);
	}

	@Test
	public void aRegisteredHeaderIsATabOfThePage() throws Exception {
		Registration.registerHeader(new HeaderTabConfig("ProbeTab", "Probe Tab", "ValidateInternals?component=Threads"));
		Document page = ConsolePage.xml(page("component=Threads"));
		boolean found = false;
		// Every HeaderTab element is scanned; the tab counts as found only when its name matches
		// and its title and target match too.
		for (int i = 0; i < page.getElementsByTagName("HeaderTab").getLength(); i++) {
			Element tab = (Element)page.getElementsByTagName("HeaderTab").item(i);
			if (tab.getAttribute("name").equals("ProbeTab")) {
				assertEquals("Probe Tab", tab.getAttribute("title"));
				assertEquals("ValidateInternals?component=Threads", tab.getAttribute("target"));
				found = true;
			}
		}
		assertTrue(found);
	}

	/**
	 * forceXml=true makes the page answer raw XML, and the query follows an "&".
	 */
	private static String page(String query) throws Exception {
		return s_server.get("/admin/ValidateInternals?forceXml=true&" + query);
	}
}
