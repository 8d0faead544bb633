/*
 * Checks the kernel Logger on top of a logback backend. A ListAppender is attached to this class's
 * logback logger before each test and detached after it, so each test sees only its own events.
 * One test logs a Message built from a MessageId and arguments, and expects the bundle's text with
 * the arguments filled in. The other sets the level to WARN and expects lower levels to be
 * dropped, with kernel FATAL arriving as logback ERROR.
 */
package com.ebay.kernel.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.configuration.validation.MessageId;
import com.ebay.kernel.message.Args;
import com.ebay.kernel.message.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Job L1: the kernel Logger turns a Message into text through its package's MessageText bundle
 * (SimpleMessageFormatter) and logs it through slf4j; levels below the level set at run time
 * (through LoggingProviderFactory) are dropped.
 */
public class LoggerTest {

	private ch.qos.logback.classic.Logger m_backend;
	private ListAppender<ILoggingEvent> m_appender;

	@Before
	public void attach() {
		m_backend = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(LoggerTest.class);
		m_appender = new ListAppender<ILoggingEvent>();
		m_appender.start();
		m_backend.addAppender(m_appender);
		// DEBUG on the backend keeps logback from discarding the events, so any filtering the test
		// sees comes from the kernel Logger's own level.
		m_backend.setLevel(Level.DEBUG);
	}

	@After
	public void detach() {
		m_backend.detachAppender(m_appender);
		// A null level makes the logback logger inherit its parent's level again.
		m_backend.setLevel(null);
	}

	@Test
	public void messageIsFormattedFromItsBundleAndLogged() {
		Message message = new Message(MessageId.COULD_NOT_VALIDATE,
				Args.with("RangeValidator", "value too big", 42));

		Logger.getInstance(LoggerTest.class).log(LogLevel.ERROR, message);

		assertEquals(1, m_appender.list.size());
		ILoggingEvent event = m_appender.list.get(0);
		assertEquals(Level.ERROR, event.getLevel());
		assertEquals("Unable to Validate using validator RangeValidator because value too big : 42.",
				event.getFormattedMessage());
	}

	@Test
	public void levelsBelowTheLevelSetAtRunTimeAreDropped() {
		Logger logger = Logger.getInstance(LoggerTest.class);
		logger.setLevel(LogLevel.WARN);

		logger.log(LogLevel.FINEST, "finest");
		logger.log(LogLevel.INFO, "info");
		logger.log(LogLevel.WARN, "warn");
		logger.log(LogLevel.FATAL, "fatal");

		List<String> logged = new ArrayList<String>();
		for (ILoggingEvent event : m_appender.list) {
			logged.add(event.getLevel() + " " + event.getFormattedMessage());
		}
		// FATAL is expected as ERROR, since logback has no level above ERROR.
		assertEquals("[WARN warn, ERROR fatal]", logged.toString());
		assertFalse(logger.isLogEnabled(LogLevel.DEBUG));
		assertTrue(logger.isLogEnabled(LogLevel.ERROR));
	}
}
