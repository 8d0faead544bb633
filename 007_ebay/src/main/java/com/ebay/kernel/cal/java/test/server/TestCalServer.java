/*
 * Runs a standalone test server built on CalTestServer2. main parses "-key=value" arguments into a
 * static config map, builds the server on the configured host and port, and runs it on the calling
 * thread. Verbosity and a discard flag switch echoing of received messages. A positive delay
 * starts the server refusing connections, and a daemon timer re-enables them later. Enabling
 * connections first waits for the server to report it is running, and fails the surrounding test
 * if it never does.
 */
package com.ebay.kernel.cal.java.test.server;

import com.ebay.testcase.TestUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Assert;

public class TestCalServer extends CalTestServer2 implements Runnable {

	/**
	 * Defaults that parseArgs overwrites key by key, so any option left off the command line keeps
	 * these values.
	 */
	private static Map<String, String> s_config = new HashMap<String, String>();
	static {
		s_config.put("host", "localhost");
		s_config.put("port", "9999");
		s_config.put("delay", "0");
		s_config.put("verbosity", "2");
	}

	public static void main(String[] args) throws Exception {
		parseArgs(args);

		final TestCalServer testCalServer = new TestCalServer(s_config.get("host"), Integer.parseInt(s_config.get("port")));
		testCalServer.setVerbosity(Integer.parseInt(s_config.get("verbosity")));
		// Checked after verbosity is applied, so -discard turns echo off even when the verbosity
		// is above zero.
		if (s_config.containsKey("discard")) {
			testCalServer.setEcho(false);
		}
		long delay = Long.parseLong(s_config.get("delay"));
		if (delay > 0) {
			// connections wait until the delay has passed
			testCalServer.setAcceptConnections(false);
			new Timer("TestCalServer-delay", true).schedule(new TimerTask() {
				@Override
				public void run() {
					testCalServer.acceptConnections();
				}
			}, delay);
		}
		// runs until the process is stopped (a daemon server thread would end with main)
		testCalServer.run();
	}

	
	
	public TestCalServer( String hostname, int port) {
		super(new InetSocketAddress(hostname, port));
	}

	/**
	 * At verbosity 0 the messages received are not printed.
	 */
	public void setVerbosity(int verbosity) {
		// Any positive level turns echo on, so only 0 silences output.
		setEcho(verbosity > 0);
	}

	@Override
	public synchronized void setAcceptConnections(boolean acceptConnections) {
		// Only enabling connections waits for the server to start; disabling them goes straight to
		// the superclass.
		if (acceptConnections) {
			if (! isServerRunning()) {
				makeSureServerIsStarted();
			}
		}
		super.setAcceptConnections(acceptConnections);
	}

	
	
	private void makeSureServerIsStarted() {
		if (isServerRunning()) {
			return;
		}
		
		// A short pause covers a server that starts quickly. After that, the loop polls every 20
		// ms until maxWaitTime ms have passed.
		TestUtils.sleep(100);
		
		if (isServerRunning()) {
			return;
		}

		long startTime = System.currentTimeMillis();
		long endTime = startTime + maxWaitTime;
		while(!isServerRunning()){
		 long now = System.currentTimeMillis();
		 if(now > endTime) {
			 System.out.println("Server is not running yet. wait 20 ms" );
			 break;
		 }
		 TestUtils.sleep(20);
		}
		if (isServerRunning()){
			System.out.println("Server is now running.");
		}
		else{
		 System.out.println("Server is not running.failing test case");
		 // The AssertionError this throws leaves setAcceptConnections before the superclass call
		 // is reached.
		 Assert.fail("Server is not running.failing test case");
		}
	}

	public void run() {
		System.err.println("Entered TestCalServer.run()");
		try {
			runServer();
		} catch (IOException y) {
			// Both catches let the "Leaving" line print; an Error still propagates.
			y.printStackTrace(System.err);
		} catch (RuntimeException y) {
			y.printStackTrace(System.err);
		}
		System.err.println("Leaving TestCalServer.run()");
	}

	public void closeChannel() {
		closeClientConnections();
	}

	private static void parseArgs(String[] args) {
		for (int i = 0; (args != null) && (i < args.length); i++) {
			String arg = args[i];
			
			if (("--help".equals(arg)) || ("-help".equals(arg)) || ("-h".equals(arg)) || ("-?".equals(arg)) ||
					("--usage".equals(arg)) || ("-usage".equals(arg)) || ("/help".equals(arg)) || ("/h".equals(arg))) {
				System.out.println("-help\t\tThis message.\n-host=<value>\tServer hostname.\n-port=<value>\tServer port.\n-delay=<value>\tDelay before accepting connections, milliseconds.\n-verbosity=<value>\tVerbosity level.\n-discard\tSuppress printing of message to stdout.\n");
				System.out.flush();
				System.exit(0);
			}

			// Drops exactly one leading character, so "-port=8080" gives ["port", "8080"] but
			// "--port=8080" gives the key "-port".
			String[] pair = arg.substring(1).split("=");

			if (pair.length == 2) {
				s_config.put(pair[0], pair[1]);
				System.out.println("\t" + pair[0] + "=" + pair[1]);
			} else {
				// A bare flag such as "-discard" is stored as "true". A value that contains "="
				// splits into more than two parts and also lands here, keeping only the key.
				s_config.put(pair[0], "true");
				System.out.println("\t" + pair[0]);
			}
		}
	}

}
