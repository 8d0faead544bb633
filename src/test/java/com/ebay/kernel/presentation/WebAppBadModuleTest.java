/*
 * Builds a throwaway web application whose module list names a class that does not exist, and
 * starts it. The test then checks that start-up stored a failure on the servlet context, with an
 * InvalidClassException naming that class somewhere in its cause chain.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.initialization.InvalidClassException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * W1 error path: a module list naming a class that does not exist fails start-up, and the
 * InvalidClassException is reported on the ServletContext, not swallowed.
 */
public class WebAppBadModuleTest {

	@Test
	public void missingModuleClassFailsStartUp() throws Exception {
		File webapp = Files.createTempDirectory("webapp").toFile();
		File config = new File(webapp, "WEB-INF/config");
		config.mkdirs();
		// The real web.xml is copied so start-up runs as in the shipped application; only the
		// module list differs.
		Files.copy(new File(WebAppServer.WEBAPP, "WEB-INF/web.xml").toPath(), new File(webapp, "WEB-INF/web.xml").toPath());
		Files.write(new File(config, "TopLevelModules.txt").toPath(), "com.ebay.no.such.Module\n".getBytes("UTF-8"));

		WebAppServer server = new WebAppServer(webapp).start();
		try {
			Object thrown = server.getContextAttribute(InitializerServlet.INITIALIZATION_THROWABLE);
			assertNotNull("start-up must report the failure", thrown);
			Throwable cause = (Throwable)thrown;
			// The stored throwable may wrap the InvalidClassException, so the cause chain is
			// walked until one is found or the chain ends in null.
			while (cause != null && !(cause instanceof InvalidClassException)) {
				cause = cause.getCause();
			}
			assertNotNull("no InvalidClassException in " + thrown, cause);
			assertTrue(cause.getMessage(), cause.getMessage().contains("com.ebay.no.such.Module"));
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop();
		}
	}
}
