/*
 * Starts the real web application with its CAL client pointed at a local test CAL server. It
 * checks that the module initializers ran and that start-up completed. It also checks that the CAL
 * server received SERVER_START and InitStatus messages. After the container stops, the module must
 * be in SHUTDOWN. The CAL configuration file and its system property are put in place before the
 * server starts.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.java.test.server.CalNetworkMessage;
import com.ebay.kernel.cal.java.test.server.TestCalServer;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.initialization.InitializationState;
import com.ebay.kernel.initialization.InitializationStatus;
import com.ebay.kernel.presentation.config.ServerStatusCfg;
import com.ebay.raptor.kernel.init.Module;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * W1, W2, W5: the web application started from its web.xml in a servlet container initializes its
 * modules, finishes start-up and reports it to the CAL server; stopping the container shuts the
 * modules down.
 */
public class WebAppStartTest {

	@Test
	public void startsInitializesModulesReportsToCalAndShutsDown() throws Exception {
		// Binding port 0 and closing the socket yields a port that was free a moment ago, which
		// the CAL server then takes.
		ServerSocket free = new ServerSocket(0);
		int calPort = free.getLocalPort();
		free.close();
		TestCalServer calServer = new TestCalServer("127.0.0.1", calPort);
		calServer.setEcho(false);
		// The CAL server runs on its own daemon thread, so the test goes on while it listens.
		calServer.runServerInDaemonThread();
		File calConfig = File.createTempFile("CalClientConfig", ".txt");
		calConfig.deleteOnExit();
		FileWriter writer = new FileWriter(calConfig);
		writer.write("SiteViewAddr: 127.0.0.1:" + calPort + "\n");
		writer.close();
		// The property points the CAL client at the temporary file that names the test server's
		// address.
		System.setProperty("com.ebay.kernel.calinit.CalClientConfigFile", calConfig.getAbsolutePath());

		WebAppServer server = new WebAppServer(WebAppServer.WEBAPP).start();
		try {
			// A null attribute means start-up stored no throwable.
			assertNull(server.getContextAttribute(InitializerServlet.INITIALIZATION_THROWABLE));
			// the kernel module ran its initializers: the serve-traffic category is there
			assertEquals(InitializationState.INITAILIZED,
				Module.getInstance().getInitializationManager().getState());
			assertTrue(ConfigurationManager.getInstance().getConfigurationCategoryIds(true).contains("ebay.kernel.ServeTraffic"));
			// FinalizerServlet completed start-up
			assertTrue(RuntimeContext.isInitCompleted());
			assertFalse(ServerStatusCfg.isInitializing());
			assertTrue(InitializationStatus.getInstance().getInitTotalTime() > 0);

			awaitCal(calServer, "SERVER_START");
			awaitCal(calServer, "InitStatus");
		} finally {
			// The container is stopped, and then the CAL server, even when an assertion fails.
			server.stop();
			calServer.shutdown();
		}
		// This check comes after stop, so it sees the state left by the container's shutdown of
		// the modules.
		assertEquals(InitializationState.SHUTDOWN, Module.getInstance().getInitializationManager().getState());
	}

	private static void awaitCal(TestCalServer calServer, String text) throws InterruptedException {
		// CAL messages arrive asynchronously, so the list is polled every 50 ms for up to 20
		// seconds.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// The list is iterated under its own lock, as its owner is the server that receives
			// messages on another thread.
			synchronized (calServer.getMessagesReceived()) {
				for (CalNetworkMessage message : calServer.getMessagesReceived()) {
					if (message.getMessageString().contains(text)) {
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		// The message includes every message received, to show what did arrive.
		throw new AssertionError("the CAL server received no " + text + ": " + calServer.getMessagesReceived());
	}
}
