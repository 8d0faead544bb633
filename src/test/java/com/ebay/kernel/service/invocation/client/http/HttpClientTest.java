/*
 * Runs a JDK HttpServer on a free local port with four handlers. /start redirects to /final and
 * sets a cookie. /final records the cookie and the client port and answers with a fixed body.
 * /echo returns the request body, and /loop redirects to itself. Each test builds an HttpClient
 * through newClient under its own service name. The tests check redirect-following with cookies,
 * reuse of a connection, a chunked POST and refusal of a circular redirect.
 */
package com.ebay.kernel.service.invocation.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.client.exception.RedirectionException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job V1: the blocking HttpClient calls a service over HTTP (a local server on 127.0.0.1),
 * follows its redirect, and reads the body of the final response.
 */
public class HttpClientTest {

	private HttpServer m_server;
	private String m_base;
	/**
	 * Copy-on-write lists, because the handlers add to them on server threads while the test
	 * thread reads them.
	 */
	private final List<String> m_cookiesSeen = new CopyOnWriteArrayList<String>();
	private final List<Integer> m_clientPorts = new CopyOnWriteArrayList<Integer>();

	@Before
	public void startServer() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 lets the system pick a free port; m_base holds the actual one for request URLs
		// and Location headers.
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
		m_server.createContext("/start", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().add("Location", m_base + "/final");
				ex.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
				// A length of -1 sends no body, so the 302 carries only its Location and
				// Set-Cookie headers.
				ex.sendResponseHeaders(302, -1);
				ex.close();
			}
		});
		m_server.createContext("/final", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String cookie = ex.getRequestHeaders().getFirst("Cookie");
				// String.valueOf turns a missing header into "null", so a request without a cookie
				// still shows in the list.
				m_cookiesSeen.add(String.valueOf(cookie));
				// The client's port identifies its TCP connection, so equal ports on two calls
				// mean one connection was used.
				m_clientPorts.add(ex.getRemoteAddress().getPort());
				byte[] body = "hello from final".getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		m_server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				// Reads until end of stream, so a chunked body is taken in full without a declared
				// length.
				for (int b = in.read(); b != -1; b = in.read()) {
					got.write(b);
				}
				byte[] body = got.toByteArray();
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		m_server.createContext("/loop", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().add("Location", m_base + "/loop");
				// Redirects to its own URL, so following it can only return here.
				ex.sendResponseHeaders(301, -1);
				ex.close();
			}
		});
		m_server.start();
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	private HttpClient newClient(String svcName) {
		SvcInvocationConfig config = new SvcInvocationConfig(null, svcName, SvcChannelStatus.MARK_UP);
		config.createHttpConfig(true, true, false);
		config.createSocketConfig(5000, null, null, null, Boolean.TRUE, null);
		return new HttpClient(config, null);
	}

	@Test
	public void getFollowsRedirectAndReadsBody() throws Exception {
		HttpClient client = newClient("HttpClientTest.redirect");

		Response response = client.invoke(new Request(m_base + "/start"));

		assertEquals(200, response.getStatusCode());
		assertEquals(HttpStatusEnum.SUCCESS, response.getRequestStatus());
		// getCurrentURL is the URL after the redirect, not the one requested.
		assertEquals(m_base + "/final", response.getCurrentURL());
		assertEquals("hello from final", response.getBody());
		// the cookie set by the redirecting response goes with the request to the same host
		assertEquals("[session=abc;]", m_cookiesSeen.toString());
	}

	@Test
	public void keptAliveConnectionIsReusedForTheNextCall() throws Exception {
		HttpClient client = newClient("HttpClientTest.keepAlive");

		assertEquals("hello from final", client.invoke(new Request(m_base + "/final")).getBody());
		assertEquals("hello from final", client.invoke(new Request(m_base + "/final")).getBody());

		// Only /final records ports, so exactly two entries mean both calls reached it.
		assertEquals(2, m_clientPorts.size());
		assertEquals("both calls come over one connection", m_clientPorts.get(0), m_clientPorts.get(1));
	}

	@Test
	public void postWithBodyOfUnknownLengthIsSentChunked() throws Exception {
		HttpClient client = newClient("HttpClientTest.chunked");
		RequestBodyWriter body = new RequestBodyWriter() {
			public int contentLength() {
				// -1 marks the length as unknown, which the test expects to be sent chunked. The
				// echo shows that the whole body arrived.
				return -1;
			}
			public void writeBody(OutputStream out) throws IOException {
				out.write("name=value&more=data".getBytes(StandardCharsets.UTF_8));
			}
		};

		Response response = client.invoke(new Request("POST", m_base + "/echo", body));

		assertEquals(200, response.getStatusCode());
		assertEquals("name=value&more=data", response.getBody());
	}

	@Test
	public void circularRedirectIsRefused() throws Exception {
		HttpClient client = newClient("HttpClientTest.loop");
		try {
			client.invoke(new Request(m_base + "/loop"));
			// This is reached only if invoke returned instead of throwing.
			fail("a redirect back to the same URL must be refused");
		} catch (RedirectionException expected) {
			// The refusal must also name the redirect as circular.
			assertTrue(expected.getMessage(), expected.getMessage().contains("circular"));
		}
	}
}
