package com.ebay.kernel.jvm;

import static org.junit.Assert.assertEquals;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * C11: a dump requested through the "ebay.kernel.jvm" config bean reaches the JVM provider
 * chosen for the running JVM. This JVM is neither IBM J9 nor JRockit, so the provider is the
 * one that reports the dump as not available.
 */
public class JvmConfigBeanTest {

	/**
	 * Captures what NullJvmProvider logs. The bean picks that provider on a JVM that is neither
	 * IBM J9 nor JRockit.
	 */
	private ch.qos.logback.classic.Logger m_backend;
	private ListAppender<ILoggingEvent> m_appender;

	@Before
	public void attach() {
		m_backend = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(NullJvmProvider.class);
		m_appender = new ListAppender<ILoggingEvent>();
		m_appender.start();
		m_backend.addAppender(m_appender);
	}

	@After
	public void detach() {
		// Detach after each test so events from one test do not pile up in the next test's
		// appender.
		m_backend.detachAppender(m_appender);
	}

	/** C11 */
	@Test
	public void dumpRequestReachesProviderOfThisJvm() {
		JvmConfigBean bean = JvmConfigBean.getBean();

		bean.javaDump();
		bean.heapDump();

		List<String> warnings = new ArrayList<String>();
		for (ILoggingEvent event : m_appender.list) {
			// Every event from this provider must be a warning, not only the two that are checked
			// below.
			assertEquals(Level.WARN, event.getLevel());
			warnings.add(event.getFormattedMessage());
		}
		// The list's toString keeps the order, so the JavaDump warning must come before the
		// HeapDump one.
		assertEquals("[Unable to provide JavaDump for this JRE., Unable to provide HeapDump for this JRE.]",
			warnings.toString());
	}

	/** C11: a profiling start, stop and second start each reach the provider. */
	@Test
	public void profilingStartsAgainAfterItWasStopped() throws Exception {
		// Called only to create the bean, so the attribute updates below have a bean to reach.
		JvmConfigBean.getBean();
		long now = System.currentTimeMillis();

		// Requests are one minute apart because DateFormat.getInstance() uses the short style,
		// which drops seconds. This way no two requests carry the same text.
		request("StartProfiling", now + 60000);
		request("StopProfiling", now + 120000);
		request("StartProfiling", now + 180000);
		request("StopProfiling", now + 240000);

		// the provider of this JVM warns once for each start and stop it is asked to do
		assertEquals(4, m_appender.list.size());
	}

	/**
	 * Sends one attribute, with the time formatted as a date, through the configuration manager.
	 */
	private static void request(String attribute, long time) throws Exception {
		ConfigurationAttributeList attrs = new ConfigurationAttributeList();
		attrs.add(new ConfigurationAttribute(attribute, DateFormat.getInstance().format(new Date(time))));
		ConfigurationHelper.getInstance().updateConfigurationAttributes("ebay.kernel.jvm", attrs);
	}
}
