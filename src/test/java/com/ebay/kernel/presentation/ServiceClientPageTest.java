/*
 * Checks the console's service-client page after real traffic. It makes one blocking call and one
 * non-blocking call to a URL of the same embedded web application. It then fetches the
 * ValidateInternals page for the "Service Client" component and reads it as XML. The calls must
 * come first, because the page is expected to show each client's name with a call count of one.
 * The ConsolePage helpers pick out the components and their properties.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;

import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.actionmanager.SvcInvocationActionManagerAdapter;
import com.ebay.kernel.service.invocation.client.http.HttpClient;
import com.ebay.kernel.service.invocation.client.http.Request;
import com.ebay.kernel.service.invocation.client.http.nio.NioAsyncHttpClientImpl;
import com.ebay.kernel.service.invocation.client.http.nio.NioSvcInvocationConfig;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * S14: after a blocking and a non-blocking service call, the console's "Service Client" page
 * lists both clients with their call counts.
 */
public class ServiceClientPageTest {

	/**
	 * A single server is started before all tests of the class and stopped after them, so the
	 * client statistics gathered here live in the web application whose page is read.
	 */
	@ClassRule
	public static final WebAppServer s_server = new WebAppServer(WebAppServer.WEBAPP);

	@Test
	public void listsBlockingAndNioClientsWithTheirCalls() throws Exception {
		// Any URL of the server could serve as the call target. This one asks for a configuration
		// category as XML and must answer 200.
		String target = s_server.url("/ecv/ViewConfigCategoryXml?id=ebay.kernel.ServeTraffic&forceXml=true").toString();
		SvcInvocationConfig config = new SvcInvocationConfig(null, "PageProbeBlocking", SvcChannelStatus.MARK_UP);
		config.createHttpConfig(true, true, false);
		// The blocking client runs its call to completion before the page is read, and the 200
		// check makes sure the counted call succeeded.
		assertEquals(200, new HttpClient(config, new SvcInvocationActionManagerAdapter(config)).invoke(new Request(target)).getStatusCode());
		NioAsyncHttpClientImpl client = new NioAsyncHttpClientImpl(new NioSvcInvocationConfig("PageProbeNio"));
		// send returns a future, and waiting on it for up to 10 seconds means the non-blocking
		// call has completed before the page is read.
		assertEquals(200, client.send(new Request(target)).get(10, TimeUnit.SECONDS).getStatusCode());

		Document page = ConsolePage.xml(s_server.get("/admin/ValidateInternals?component=Service%20Client"));
		// The list is compared in order, so a component added to or reordered on this page fails
		// the test.
		assertEquals(Arrays.asList("Service Client", "Service Client Status", "Service Client Invocation",
			"NioSvcInvStatistics"), ConsolePage.componentNames(page));
		Element blocking = ConsolePage.component(page, "Service Client Invocation");
		assertEquals("PageProbeBlocking", ConsolePage.property(blocking, "Name"));
		assertEquals("1", ConsolePage.property(blocking, "Total Num Svc Invc"));
		Element nio = ConsolePage.component(page, "NioSvcInvStatistics");
		// The nio component is read as the text of its first Name and CompletedRequests child
		// elements, not through ConsolePage.property.
		assertEquals("PageProbeNio", nio.getElementsByTagName("Name").item(0).getTextContent());
		assertEquals("1", nio.getElementsByTagName("CompletedRequests").item(0).getTextContent());
	}
}
