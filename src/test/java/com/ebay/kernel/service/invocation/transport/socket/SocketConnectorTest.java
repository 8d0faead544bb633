package com.ebay.kernel.service.invocation.transport.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.ebay.kernel.service.invocation.ConnectionConfig;
import com.ebay.kernel.service.invocation.SocketConfig;

/**
 * Job V6: SocketConnector opens TCP connections on its connection thread pool, applies the
 * socket options of the SocketConfig, and reports a refused connect after its retries.
 */
public class SocketConnectorTest {

	@Test
	public void getSocketConnectsAndAppliesSocketOptions() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		try {
			// The asserts below read 1234 back as SO_TIMEOUT and Boolean.TRUE as TCP_NODELAY.
			SocketConnector connector = new SocketConnector(new ConnectionConfig(null),
				new SocketConfig(null, 1234, null, null, null, Boolean.TRUE, null));

			Socket socket = connector.getSocket("127.0.0.1", server.getLocalPort(), null, 0, false, null);
			try {
				assertTrue(socket.isConnected());
				assertEquals(server.getLocalPort(), socket.getPort());
				assertEquals(1234, socket.getSoTimeout());
				assertTrue(socket.getTcpNoDelay());
			} finally {
				socket.close();
			}
		} finally {
			server.close();
		}
	}

	@Test
	public void refusedConnectFailsAfterRetries() throws Exception {
		// Opening and then closing a socket yields a port that was just free and now has no
		// listener.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = probe.getLocalPort();
		probe.close();
		// No SocketConfig is given, since this test checks only the failure.
		SocketConnector connector = new SocketConnector(new ConnectionConfig(null), null);
		try {
			connector.getSocket("127.0.0.1", closedPort, null, 0, false, null);
			fail("nothing listens on port " + closedPort);
		} catch (SocketConnectException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ConnectException);
			// With ConnectionConfig(null) the message must report 2 retries.
			assertTrue(e.getMessage(), e.getMessage().contains("failed with 2 retries"));
		}
	}
}
