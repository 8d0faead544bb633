package com.ebay.kernel.presentation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.Servlet;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.rules.ExternalResource;

/**
 * The web application as the container runs it: an embedded Jetty on 127.0.0.1 serving a web
 * application folder through its web.xml, with java:comp/env entries, on a free port.
 * As a JUnit {@code @ClassRule} it is started before the tests of the class and stopped after them.
 */
final class WebAppServer extends ExternalResource {

	/** The web application folder of the program. */
	static final File WEBAPP = new File("005_ebay/src/main/webapp");

	private final Server m_server = new Server();
	private final WebAppContext m_context = new WebAppContext();

	WebAppServer(File webappFolder) {
		ServerConnector connector = new ServerConnector(m_server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port; url reads the bound port.
		connector.setPort(0);
		m_server.addConnector(connector);
		// WEBAPP is a relative path, resolved against the working directory, so tests must run
		// from the directory holding 005_ebay.
		m_context.setResourceBase(webappFolder.getAbsolutePath());
		m_context.setContextPath("/");
		// Classes load from the test classpath first, so the tests and the web application share
		// the same static singletons, and tests can compare in-process values.
		m_context.setParentLoaderPriority(true);
		// Start-up exceptions of the context propagate out of start() instead of leaving the
		// context unavailable.
		m_context.setThrowUnavailableOnStartupException(true);
		// EnvConfiguration and PlusConfiguration provide the java:comp/env entries. The list keeps
		// the usual order, web.xml before jetty-web.xml.
		m_context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
			new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(),
			new PlusConfiguration(), new JettyWebXmlConfiguration()});
		m_server.setHandler(m_context);
	}

	/**
	 * Adds a servlet of the test to the web application, beside those of its web.xml (and behind
	 * its filters). Call before {@link #start()}.
	 */
	WebAppServer addServlet(Class<? extends Servlet> servlet, String pathSpec) {
		// Only takes effect before start.
		m_context.addServlet(servlet, pathSpec);
		return this;
	}

	WebAppServer start() throws Exception {
		m_server.start();
		return this;
	}

	void stop() throws Exception {
		m_server.stop();
	}

	@Override
	protected void before() throws Throwable {
		start();
	}

	@Override
	protected void after() {
		try {
			stop();
		} catch (Exception e) {
			// after cannot throw checked exceptions, so the failure is wrapped.
			throw new IllegalStateException("The web application server did not stop", e);
		}
	}

	Object getContextAttribute(String name) {
		return m_context.getServletContext().getAttribute(name);
	}

	URL url(String path) throws IOException {
		// The bound port is known only after start.
		return new URL("http://127.0.0.1:" + ((ServerConnector)m_server.getConnectors()[0]).getLocalPort() + path);
	}

	/**
	 * @return the status code and the body of a GET, as "code\nbody"
	 */
	String get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)url(path).openConnection();
		int code = connection.getResponseCode();
		// getInputStream throws for 4xx and 5xx, so those bodies come from getErrorStream, which
		// may be null.
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = "";
		if (in != null) {
			// The \A delimiter makes the whole stream one token. An empty body has no token, hence
			// "".
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			body = scanner.hasNext() ? scanner.next() : "";
			in.close();
		}
		// The code comes first, then a newline, then the body.
		return code + "\n" + body;
	}
}
