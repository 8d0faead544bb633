/*
 * Drives the deployed admin console over real HTTP through one WebAppServer class rule that all
 * tests share, with ConsolePage helpers splitting each answer into a status code, a body and
 * parsed XML. The tests follow a page from its XML to its XSL style sheet and CSS resource, and
 * check the config search and config bean pages. They also check the error answers, the
 * cross-origin header, and the host checks of /admin and /localadmin for loopback and non-loopback
 * clients.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.ebay.kernel.util.DomainIpChecker;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * W3: the admin console of the running web application (ConsoleFrontController at /admin,
 * LocalConsoleFrontController at /localadmin) answers its actions over HTTP, and refuses clients
 * its security provider does not accept.
 */
public class AdminConsoleWebAppTest {

	@ClassRule
	public static final WebAppServer s_server = new WebAppServer(WebAppServer.WEBAPP);

	@Test
	public void validateInternalsIsXmlNamingItsXslThatRendersItAsHtml() throws Exception {
		String page = s_server.get("/admin/ValidateInternals");
		// no component asked: the default components that are registered
		Document xml = ConsolePage.xml(page);
		assertTrue(ConsolePage.componentNames(xml).contains("Host Information"));
		assertTrue(ConsolePage.componentNames(xml).contains("Initialization Information"));
		String os = ConsolePage.property(ConsolePage.component(xml, "Host Information"), "OS");
		// The expected value comes from this JVM's system properties, so the test assumes the
		// server reports the same ones.
		assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), os);

		// The page names its XSL in an xml-stylesheet processing instruction, and group 1 captures
		// the href.
		Matcher stylesheet = Pattern.compile("<\\?xml-stylesheet type=\"text/xsl\" href=\"([^\"]+)\"\\?>").matcher(page);
		assertTrue(page, stylesheet.find());
		assertEquals("/admin/resources/xsl/ValidateInternals.xsl", stylesheet.group(1));
		String xsl = ConsolePage.body(s_server.get(stylesheet.group(1)));
		// the resource handler merged the includes (ConsoleCommon templates) in place of the marker
		assertFalse(xsl.contains("<$$VI_INCLUDES$$>"));
		assertTrue(xsl.contains("name=\"console-head\""));

		StringWriter html = new StringWriter();
		// The XSL gets its own URL as system id, so relative references inside it resolve against
		// the server.
		TransformerFactory.newInstance()
			.newTransformer(new StreamSource(new StringReader(xsl), s_server.url(stylesheet.group(1)).toString()))
			.transform(new StreamSource(new StringReader(ConsolePage.body(page))), new StreamResult(html));
		assertTrue(html.toString(), html.toString().contains("<html>"));
		// In the element id the space in "Host Information" becomes an underscore.
		assertTrue(html.toString().contains("id=\"component-Host_Information\""));
		assertTrue(html.toString().contains(os));

		// the page's style sheet, a console resource
		Matcher css = Pattern.compile("href=\"(/admin/resources/css/[^\"]+)\"").matcher(html.toString());
		assertTrue(css.find());
		String cssAnswer = s_server.get(css.group(1));
		assertEquals("200", ConsolePage.code(cssAnswer));
		assertTrue(cssAnswer.contains(".component {"));
	}

	@Test
	public void configCategorySearchAndViewConfigBeanShowTheServeTrafficBean() throws Exception {
		Document search = ConsolePage.xml(s_server.get("/admin/ConfigCategorySearch?Query=ebay.kernel.*:*&forceXml=true"));
		assertEquals("ebay.kernel.*:*", search.getDocumentElement().getAttribute("query"));
		boolean found = false;
		// Every category found must lie under ebay.kernel., and ebay.kernel.ServeTraffic must be
		// among them.
		for (int i = 0; i < search.getElementsByTagName("ConfigCategory").getLength(); i++) {
			Element category = (Element)search.getElementsByTagName("ConfigCategory").item(i);
			assertTrue(category.getAttribute("id").startsWith("ebay.kernel."));
			found |= category.getAttribute("id").equals("ebay.kernel.ServeTraffic");
		}
		assertTrue(found);

		Document bean = ConsolePage.xml(s_server.get("/admin/ViewConfigBean?id=ebay.kernel.ServeTraffic&forceXml=true"));
		Element configBean = (Element)bean.getElementsByTagName("ConfigBean").item(0);
		assertEquals("com.ebay.kernel.presentation.config.ServeTrafficCfg$ServeTrafficBean", configBean.getAttribute("name"));
		Element value = (Element)configBean.getElementsByTagName("Property").item(0);
		assertEquals("Value", value.getAttribute("name"));
		// The expected value follows the live traffic state of ServeTrafficCfg, so the test passes
		// in either state.
		assertEquals(com.ebay.kernel.presentation.config.ServeTrafficCfg.isTrafficEnabled() ? "TrafficEnabled" : "TrafficDisabled",
			value.getAttribute("value"));
		Element category = (Element)bean.getElementsByTagName("config-category").item(0);
		assertEquals("ebay.kernel.ServeTraffic", category.getAttribute("id"));
		assertEquals("ebay.kernel.ecv", category.getAttribute("alias"));
	}

	@Test
	public void unknownActionIs400AndAFailedActionShowsTheErrorPage() throws Exception {
		// An action with no view map is answered with 400 and names the action.
		String unknown = s_server.get("/admin/NoSuchAction");
		assertEquals("400", ConsolePage.code(unknown));
		assertTrue(unknown.contains("Cannot find View Map for NoSuchAction"));

		// A known action whose handler fails is answered with 500 and the handler's error text.
		String noBean = s_server.get("/admin/ViewConfigBean?id=no.such.Category");
		assertEquals("500", ConsolePage.code(noBean));
		assertTrue(noBean, noBean.contains("Error processing ViewConfigBean - Requested ConfigBean doesn't exist"));
	}

	@Test
	public void aPageAskedFromAnEbayOriginAllowsThatOrigin() throws Exception {
		URL url = s_server.url("/admin/ValidateInternals");
		Socket socket = new Socket(url.getHost(), url.getPort());
		try {
			socket.setSoTimeout(20000);
			// HttpURLConnection does not send an Origin header
			socket.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getHost()
				+ "\r\nOrigin: https://console.ebay.com\r\n\r\n").getBytes("ISO-8859-1"));
			// Reads up to the blank line that ends the response headers.
			String head = new Scanner(socket.getInputStream(), "ISO-8859-1").useDelimiter("\r\n\r\n").next();
			assertTrue(head, head.startsWith("HTTP/1.1 200"));
			// The allowed origin echoes the Origin header sent.
			assertTrue(head, head.contains("\r\nAccess-Control-Allow-Origin: https://console.ebay.com\r\n"));
		} finally {
			socket.close();
		}
	}

	@Test
	public void aHostTheSecurityProviderRefusesGets403() throws Exception {
		// Needs a second address of this machine to make a non-loopback request; assumeNotNull
		// skips the test where there is none.
		InetAddress other = nonLoopbackAddress();
		assumeNotNull(other);
		String path = "/localadmin/ValidateInternals?component=Host%20Information&forceXml=true";

		// the local-only provider: this machine's loopback client is served, any other refused
		assertEquals("200", ConsolePage.code(ConsolePage.getFrom(InetAddress.getByName("127.0.0.1"), s_server.url(path))));
		String refused = ConsolePage.getFrom(other, s_server.url(path));
		assertEquals("403", ConsolePage.code(refused));
		assertTrue(refused, refused.contains("Cannot authenticate host"));
		// The refusal names the refused client's address.
		assertTrue(refused.contains(other.getHostAddress()));

		// the host filter of /admin: in-network addresses are served, others refused
		String admin = ConsolePage.getFrom(other, s_server.url("/admin/ValidateInternals?forceXml=true"));
		// The expected code depends on DomainIpChecker's verdict for this address, so the test
		// holds on any network.
		assertEquals(DomainIpChecker.getInstance().isHostInNetwork(other.getHostAddress()) ? "200" : "403",
			ConsolePage.code(admin));
	}

	/**
	 * @return an IPv4 address of this machine that is not a loopback address, or null
	 */
	private static InetAddress nonLoopbackAddress() throws Exception {
		// Returns the first IPv4 address on an interface that is up, skipping loopback and
		// link-local addresses; it returns null when none is found.
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!nic.isUp()) {
				continue;
			}
			for (InetAddress address : Collections.list(nic.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
					return address;
				}
			}
		}
		return null;
	}
}
