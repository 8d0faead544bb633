/*
 * startServer runs a single-connection server thread before each test. Each test builds a
 * MuxSocketClient from the four codec objects defined at the end. It connects, sends AsyncTasks
 * and waits on their TaskFutures, then polls the action manager's info collector until its counter
 * catches up. Requests carry the 8-byte key from PROTOCOL_ENCODER and the length-prefixed UTF-8
 * text from ENCODER. PROTOCOL_DECODER and DECODER read the 'R' byte, the key and the text back,
 * moving the decode state to 1 and then 2. stop shuts the client down before closing the server
 * socket.
 */
package com.ebay.kernel.service.invocation.client.socket.mux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ebay.kernel.service.invocation.SvcChannelStatus;
import com.ebay.kernel.service.invocation.SvcInvocationConfig;
import com.ebay.kernel.service.invocation.client.exception.DecodingException;
import com.ebay.kernel.service.invocation.client.exception.InvocationTimeoutException;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.AsyncTask;
import com.ebay.kernel.service.invocation.client.socket.mux.resources.TaskFuture;

/**
 * Job V7: the MUX/DEMUX client sends several requests over one connection to a local server on
 * 127.0.0.1, which answers them in reverse order; each caller gets its own response, matched
 * by the request key. A request the server never answers ends in a server timeout.
 */
public class MuxDemuxTest {

	/**
	 * JUnit creates a new instance for each test, so these fields hold only the current test's
	 * server, thread and client.
	 */
	private ServerSocket m_server;
	private Thread m_serverThread;
	private MuxSocketClient m_client;

	/**
	 * Request: key (8 bytes), length (4), text. Response: 'R', key, length, text in upper
	 * case. Requests whose text is "silent" get no response. The server reads requests in
	 * batches of the given size and answers each batch last first.
	 */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which the tests read back with getLocalPort;
		// the socket is bound to loopback only.
		m_server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		m_serverThread = new Thread(new Runnable() {
			public void run() {
				try {
					Socket s = m_server.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					while (true) {
						List<Object[]> batch = new ArrayList<Object[]>();
						// A batch holds up to three requests. With one, two and three sent, all
						// three are read before any answer is written.
						for (int i = 0; i < 3; i++) {
							long id = in.readLong();
							byte[] text = new byte[in.readInt()];
							in.readFully(text);
							batch.add(new Object[] { id, new String(text, StandardCharsets.UTF_8) });
							// A silent request ends the batch early; otherwise the server would
							// block reading requests that never come.
							if ("silent".equals(batch.get(batch.size() - 1)[1])) {
								break;
							}
						}
						// Reversing makes the answers leave as THREE, TWO, ONE, so the client can
						// pair them with callers only by key.
						Collections.reverse(batch);
						for (Object[] r : batch) {
							if ("silent".equals(r[1])) {
								// No bytes are ever written for a silent request, so only a
								// timeout can complete its future.
								continue;
							}
							byte[] upper = ((String) r[1]).toUpperCase().getBytes(StandardCharsets.UTF_8);
							out.writeByte('R');
							out.writeLong((Long) r[0]);
							out.writeInt(upper.length);
							out.write(upper);
						}
						// One flush per batch sends all of its answers together.
						out.flush();
					}
				} catch (IOException end) {
					// client gone
				}
			}
		});
		// As a daemon, the thread cannot keep the JVM alive if it is still blocked in accept or a
		// read.
		m_serverThread.setDaemon(true);
		m_serverThread.start();
	}

	@After
	public void stop() throws IOException {
		// m_client is null only if the test failed before creating its client.
		if (m_client != null) {
			m_client.shutdown();
		}
		// Closing the server socket makes a pending accept throw, which ends the server thread
		// through its catch.
		m_server.close();
	}

	@Test
	public void responsesOutOfOrderReachTheirCallers() throws Exception {
		m_client = newClient("MuxTestOrder");
		// Waiting on the connect future, for at most 5 s, ensures the sends start on an open
		// connection.
		m_client.connect("127.0.0.1", m_server.getLocalPort(), 2000, 0).get(5, TimeUnit.SECONDS);

		List<TaskFuture> futures = new ArrayList<TaskFuture>();
		for (String text : new String[] { "one", "two", "three" }) {
			// All three sends happen before any get, so the three requests are in flight together
			// and land in one server batch.
			futures.add(m_client.send(new AsyncTask("MuxTestOrder", text, ENCODER, DECODER, 5000), 5000));
		}
		// The futures are read in request order even though the server answered the third request
		// first.
		assertEquals("ONE", futures.get(0).get(5, TimeUnit.SECONDS));
		assertEquals("TWO", futures.get(1).get(5, TimeUnit.SECONDS));
		assertEquals("THREE", futures.get(2).get(5, TimeUnit.SECONDS));
		// the callers are told before the successes are counted
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for at most 5 s; the assert after the loop reports the final count.
		while (m_client.getActionManager().getInfoCollector().getSuccessTotal() < 3
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(3, m_client.getActionManager().getInfoCollector().getSuccessTotal());
	}

	@Test
	public void unansweredRequestEndsInServerTimeout() throws Exception {
		m_client = newClient("MuxTestSilent");
		m_client.connect("127.0.0.1", m_server.getLocalPort(), 2000, 0).get(5, TimeUnit.SECONDS);

		// The server never answers "silent", so the future can end only through the client's
		// timeout handling.
		TaskFuture future = m_client.send(new AsyncTask("MuxTestSilent", "silent", ENCODER, DECODER, 200), 10000);
		try {
			future.get(10, TimeUnit.SECONDS);
			fail("no response was sent");
		} catch (ExecutionException e) {
			// The timeout reaches the caller as the cause of the ExecutionException thrown by get.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvocationTimeoutException);
		}
		// the future is told before the timeout is counted
		long end = System.currentTimeMillis() + 5000;
		while (m_client.getActionManager().getInfoCollector().getServerTimeoutsTotal() == 0
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(1, m_client.getActionManager().getInfoCollector().getServerTimeoutsTotal());
	}

	private static MuxSocketClient newClient(String name) {
		SvcInvocationConfig config = new SvcInvocationConfig(null, name, SvcChannelStatus.MARK_UP);
		// The action manager is built from the same config as the client, and its info collector
		// supplies the counters the tests poll.
		return new MuxSocketClient(config, new MuxSvcInvocationActionManager(config), PROTOCOL_ENCODER, PROTOCOL_DECODER);
	}

	private static final ProtocolEncoder PROTOCOL_ENCODER = new ProtocolEncoder() {
		public boolean encodeProtocol(EncodeContext cxt) throws IOException {
			// The absolute putLong writes the key id at index 0, and array returns all 8 bytes,
			// matching the server's readLong.
			return cxt.write(ByteBuffer.allocate(8).putLong(0, cxt.getKey().getId()).array());
		}
	};

	private static final MessageEncoder ENCODER = new MessageEncoder() {
		public boolean encode(EncodeContext cxt) throws IOException {
			byte[] text = ((String) cxt.getRequestMessage()).getBytes(StandardCharsets.UTF_8);
			// ByteBuffer is big-endian by default, matching DataInputStream.readInt; "one" becomes
			// 0,0,0,3,'o','n','e'.
			ByteBuffer b = ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text);
			return cxt.write(b.array());
		}
	};

	private static final ProtocolDecoder PROTOCOL_DECODER = new ProtocolDecoder() {
		public void decodeProtocol(DecodeContext cxt) throws DecodingException, IOException {
			// The first byte is inspected only once fill(1) returns true; otherwise the method
			// returns with the state unchanged.
			if (cxt.fill(1)) {
				if (cxt.getByte(0) != 'R') {
					throw new DecodingException("not a response", null);
				}
				// The state moves to 1 only after the marker byte at offset 0 has been checked.
				cxt.setState(1);
			}
		}

		public void decodeHeader(DecodeContext cxt, List<MessageKey> orderedRequests)
			throws IOException, RequestNotFoundException {
			// 9 bytes is the 1-byte marker plus the 8-byte key, so the key is read at offset 1.
			if (cxt.fill(9)) {
				MessageKey key = new MessageKey(cxt.getLong(1));
				// A key that matches no request in orderedRequests is rejected instead of being
				// assigned to a request.
				if (!orderedRequests.contains(key)) {
					throw new RequestNotFoundException("no request " + key);
				}
				cxt.setRequest(key);
				cxt.setState(2);
			}
		}
	};

	private static final MessageDecoder DECODER = new MessageDecoder() {
		public boolean decode(DecodeContext cxt) throws IOException {
			// 13 bytes is marker 1, key 8 and length 4, so the length sits at offset 9; "THREE"
			// needs 13 + 5 = 18 bytes in total.
			if (!cxt.fill(13)) {
				return false;
			}
			int length = cxt.getInt(9);
			if (!cxt.fill(13 + length)) {
				return false;
			}
			// The text starts at offset 13 and becomes the response that completes the matching
			// caller's future.
			cxt.setResponse(new String(cxt.getBytes(13, length), StandardCharsets.UTF_8));
			return true;
		}
	};
}
