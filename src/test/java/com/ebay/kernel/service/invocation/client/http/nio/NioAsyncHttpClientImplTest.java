/*
 * Runs a JDK HttpServer on a free local port with two handlers. /hello echoes the query. /slow
 * holds its answer until a latch is released or 5 seconds pass. Each test sends through
 * NioAsyncHttpClientImpl with a RecordingCallback. It then checks which callback event ran and
 * what the future yields, for a normal answer, a timeout and a refused connection.
 */
package com.ebay.kernel.service.invocation.client.http.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ebay.kernel.service.invocation.client.http.Request;
import com.ebay.kernel.service.invocation.client.http.Response;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Job V2: the non-blocking NioAsyncHttpClientImpl calls a service over HTTP (a local server on
 * 127.0.0.1) and hands the response to both the callback and the future; a service that does
 * not answer in time ends in onTimeout and a failed future.
 */
public class NioAsyncHttpClientImplTest {

	private HttpServer m_server;
	private String m_base;
	/**
	 * Released in stopServer, so a held /slow handler answers at once instead of waiting out its 5
	 * seconds.
	 */
	private final CountDownLatch m_releaseSlow = new CountDownLatch(1);

	@Before
	public void startServer() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
		m_server.createContext("/hello", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// The body is "hello " plus the raw query, so name=nio gives "hello name=nio".
				byte[] body = ("hello " + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		m_server.createContext("/slow", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					// Holds the answer for up to 5 seconds, far longer than the 300 ms request
					// limit of the timeout test.
					m_releaseSlow.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set; the handler still answers.
					Thread.currentThread().interrupt();
				}
				ex.sendResponseHeaders(200, -1);
				ex.close();
			}
		});
		// Without an executor, the JDK server handles exchanges on its single dispatcher thread,
		// where a held /slow exchange would delay every other exchange.
		m_server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		m_server.start();
	}

	@After
	public void stopServer() {
		// The latch is released before stop, so a waiting /slow handler does not hold up the
		// shutdown.
		m_releaseSlow.countDown();
		m_server.stop(0);
	}

	@Test
	public void getDeliversBodyToCallbackAndFuture() throws Exception {
		NioSvcInvocationConfig config = new NioSvcInvocationConfig("NioTestHello");
		NioAsyncHttpClientImpl client = new NioAsyncHttpClientImpl(config);
		RecordingCallback callback = new RecordingCallback();

		Request request = new Request(m_base + "/hello");
		// The parameter ends up in the query string of the GET, as the expected body shows.
		request.addParameter("name", "nio");
		NioAsyncResponseFuture future = client.send(request, callback, true);

		// The future must yield the response within 5 seconds.
		Response response = future.get(5, TimeUnit.SECONDS);
		assertEquals(200, response.getStatusCode());
		assertEquals("hello name=nio", response.getBody());

		// The same body must also reach the callback through onResponse.
		assertTrue("no callback", callback.m_done.await(5, TimeUnit.SECONDS));
		assertEquals("onResponse", callback.m_event.get());
		assertEquals("hello name=nio", callback.m_response.get().getBody());
	}

	@Test
	public void serviceNotAnsweringInTimeEndsInTimeout() throws Exception {
		NioSvcInvocationConfig config = new NioSvcInvocationConfig("NioTestSlow");
		// the whole request may take 300 ms
		config.createRequestConfig(300, null, null, null, null, null);
		NioAsyncHttpClientImpl client = new NioAsyncHttpClientImpl(config);
		RecordingCallback callback = new RecordingCallback();

		NioAsyncResponseFuture future = client.send(new Request(m_base + "/slow"), callback, true);

		assertTrue("no callback", callback.m_done.await(5, TimeUnit.SECONDS));
		assertEquals("onTimeout", callback.m_event.get());
		// On the timeout path the callback receives no response.
		assertNull(callback.m_response.get());
		try {
			future.get(5, TimeUnit.SECONDS);
			fail("a timed out request has no response");
		} catch (ExecutionException e) {
			// The future fails with an ExecutionException whose cause must be a
			// SocketTimeoutException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SocketTimeoutException);
		}
	}

	@Test
	public void refusedConnectionEndsInException() throws Exception {
		NioSvcInvocationConfig config = new NioSvcInvocationConfig("NioTestRefused");
		NioAsyncHttpClientImpl client = new NioAsyncHttpClientImpl(config);
		RecordingCallback callback = new RecordingCallback();
		int port = m_server.getAddress().getPort();
		// The server is stopped before the send, so nothing listens on that port and the
		// connection is expected to be refused.
		m_server.stop(0);

		client.send(new Request("http://127.0.0.1:" + port + "/hello"), callback);

		// A failed connect is given 10 seconds to be reported.
		assertTrue("no callback", callback.m_done.await(10, TimeUnit.SECONDS));
		assertEquals("onException", callback.m_event.get());
		assertNotNull(callback.m_cause.get());
	}

	/**
	 * Records the first terminal event, with the response or cause that came with it, and opens a
	 * latch the test waits on.
	 */
	private static final class RecordingCallback implements NioAsyncCallback {
		final CountDownLatch m_done = new CountDownLatch(1);
		final AtomicReference<String> m_event = new AtomicReference<String>();
		final AtomicReference<NioAsyncResponse> m_response = new AtomicReference<NioAsyncResponse>();
		final AtomicReference<Throwable> m_cause = new AtomicReference<Throwable>();

		/**
		 * Partial body data is ignored; only the terminal callbacks matter to the tests.
		 */
		public void onResponseData(byte[] data, NioAsyncResponse response) {
		}

		public void onResponse(NioAsyncResponse response) {
			m_response.set(response);
			end("onResponse");
		}

		public void onException(Throwable cause) {
			m_cause.set(cause);
			end("onException");
		}

		public void onTimeout() {
			end("onTimeout");
		}

		private void end(String event) {
			// compareAndSet keeps the first event only, so a later callback cannot overwrite it.
			// Further countDown calls leave the latch at zero.
			m_event.compareAndSet(null, event);
			m_done.countDown();
		}
	}
}
