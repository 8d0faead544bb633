/*
 * The test makes a self-signed RSA key pair with the JDK keytool in a temporary JKS store and
 * exports its certificate into a separate directory. It serves TLS from that key on loopback and
 * points FileSystemSslConfig at the certificate directory. The acceptor thread writes "hi" and
 * closes the connection. The client checks the peer's name and reads the two bytes. The finally
 * block closes the server and waits a bounded time for the acceptor.
 */
package com.ebay.kernel.service.invocation.transport.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ebay.kernel.service.invocation.FileSystemSslConfig;
import com.ebay.kernel.service.invocation.SocketConfig;

/**
 * Job V6 (SSL): SslWrapperImpl opens a handshaken SSL socket to a local TLS server whose
 * certificate is trusted through a FileSystemSslConfig directory of certificates.
 */
public class SslWrapperImplTest {

	private static final String PASSWORD = "changeit";

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * keytool is run from the running JVM's java.home; stderr is merged into stdout, and any exit
	 * code other than 0 fails the test with the full command.
	 */
	private void keytool(String... args) throws Exception {
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		List<String> cmd = new java.util.ArrayList<String>();
		cmd.add(keytool);
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		assertEquals("keytool " + cmd, 0, p.waitFor());
	}

	@Test
	public void createSocketHandshakesWithTrustedServer() throws Exception {
		File serverStore = new File(m_tmp.getRoot(), "server.jks");
		File certDir = m_tmp.newFolder("trusted");
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
			"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "JKS",
			"-keystore", serverStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
		// Only the exported certificate, not the key store, goes into the directory the client is
		// configured with.
		keytool("-exportcert", "-alias", "server", "-keystore", serverStore.getPath(),
			"-storepass", PASSWORD, "-file", new File(certDir, "server.cer").getPath());

		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(serverStore);
		ks.load(in, PASSWORD.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		// Null trust managers and null random select the defaults; the server only needs its own
		// key.
		serverContext.init(kmf.getKeyManagers(), null, null);
		final SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
			.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The acceptor serves one connection; the TLS handshake runs when the socket first does
		// I/O.
		Thread acceptor = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					OutputStream out = s.getOutputStream();
					out.write("hi".getBytes("US-ASCII"));
					out.flush();
					s.close();
				} catch (Exception e) {
					// the client side assertion reports the failure
				}
			}
		};
		acceptor.start();
		try {
			SocketConfig socketConfig = new SocketConfig(null, 5000, null, null, null, null, null);
			socketConfig.setSslConfig(new FileSystemSslConfig(null, certDir.getPath()));
			SslWrapper wrapper = new SslWrapperImpl(socketConfig);

			Socket socket = wrapper.createSocket("127.0.0.1", server.getLocalPort(), null, 3000);
			try {
				assertTrue(socket instanceof SSLSocket);
				// getSession completes the handshake if needed, and the peer name proves the
				// server's own certificate was presented and accepted.
				assertEquals("CN=127.0.0.1",
					((SSLSocket) socket).getSession().getPeerPrincipal().getName());
				InputStream sin = socket.getInputStream();
				assertEquals('h', sin.read());
				assertEquals('i', sin.read());
			} finally {
				socket.close();
			}
		} finally {
			server.close();
			// The join is bounded so that a stuck acceptor cannot hang the test.
			acceptor.join(5000);
		}
	}
}
