/*
 * Tests the logger.rt java.util.logging handlers and formatter. Before the class runs, handler
 * settings are fed to the LogManager from an in-memory properties string, and the default
 * configuration is reread afterwards. Tests swap System.out or System.err for a buffer, and the
 * @After method restores the real streams, clears the CAL service and resets the LoggingContext.
 * Records carry a fixed logger name, so %c{1} prints "Stock". The tests cover level-range
 * filtering and layout, parameter substitution, throttling of repeated exceptions, and the CAL
 * Error event for a severe record.
 */
package com.ebay.kernel.logger.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.RecordingCalService;
import com.ebay.kernel.context.LoggingContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * L2: the java.util.logging handlers of logger.rt, configured from the LogManager, filter
 * records with a LevelRangeFilter and lay them out with an EbayLogFormatter pattern; repeated
 * exceptions from one place are throttled to a one-line summary.
 * L3: a handler that logs to CAL hands the formatted text of an error record to the
 * CALLoggerAdapter, which writes it as a CAL "Error" event named after where it was thrown.
 */
public class LogHandlerTest {

	private static final String NL = System.getProperty("line.separator");
	private static final String OUT = ConsoleOutHandler.class.getName();
	private static final String ERR = ConsoleErrHandler.class.getName();

	/**
	 * The streams in place when the test object is created are kept, so tearDown can put them back
	 * after a test redirects them.
	 */
	private final PrintStream m_stdout = System.out;
	private final PrintStream m_stderr = System.err;

	@BeforeClass
	public static void configure() throws IOException {
		// The out handler lets every level through, but its LevelRangeFilter keeps only INFO to
		// WARNING; the err handler is limited to SEVERE by its level alone.
		String props = OUT + ".level=ALL\n"
			+ OUT + ".filter=" + LevelRangeFilter.class.getName() + "\n"
			+ OUT + ".filter.min.level=INFO\n"
			+ OUT + ".filter.max.level=WARNING\n"
			+ OUT + ".useCalLoggerAdapter=false\n"
			+ OUT + ".formatter.layoutpattern=%-7p[%c{1}] %m%n\n"
			+ ERR + ".level=SEVERE\n"
			+ ERR + ".formatter.layoutpattern=%p %m%n\n";
		// ISO-8859-1 matches the encoding that Properties uses when it reads a byte stream.
		LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(props.getBytes("ISO-8859-1")));
	}

	@AfterClass
	public static void restore() throws IOException {
		// Rereads the standard configuration, so later test classes do not inherit these handler
		// settings.
		LogManager.getLogManager().readConfiguration();
	}

	@After
	public void tearDown() {
		System.setOut(m_stdout);
		System.setErr(m_stderr);
		CalServiceFactory.setCalService(null);
		LoggingContext.resetContext();
	}

	private static LogRecord record(Level level, String message, Object... params) {
		LogRecord record = new LogRecord(level, message);
		record.setLoggerName("com.example.shop.Stock");
		record.setParameters(params);
		return record;
	}

	/** L2 */
	@Test
	public void consoleHandlerFiltersAndFormatsFromLogManagerSettings() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, so each line the handler prints reaches the buffer before it is read.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		ConsoleOutHandler handler = new ConsoleOutHandler();

		handler.publish(record(Level.FINE, "too fine"));
		// The filled-in message "  3 items left " is expected trimmed, and %-7p pads INFO to seven
		// characters, giving "INFO   [Stock] 3 items left".
		handler.publish(record(Level.INFO, "  {0} items left ", 3));
		handler.publish(record(Level.WARNING, "low stock"));
		// SEVERE passes the handler level ALL but lies above the filter's WARNING maximum, so
		// nothing is printed.
		handler.publish(record(Level.SEVERE, "above the range"));
		handler.close();

		assertEquals("INFO   [Stock] 3 items left" + NL + "WARNING[Stock] low stock" + NL,
			out.toString("UTF-8"));
	}

	/** L2: a record published to two handlers is laid out alike by both. */
	@Test
	public void parameterizedRecordIsFormattedAlikeForEachHandler() {
		// The doubled quote is MessageFormat's escape for one apostrophe, and formatting the same
		// record twice checks that the first format leaves it fit for the next.
		LogRecord record = record(Level.INFO, "{0} isn''t {1}", "order", "ready");

		assertEquals("order isn't ready", new EbayLogFormatter("%m").format(record));
		assertEquals("order isn't ready", new EbayLogFormatter("%m").format(record));
	}

	/** L2: after one logged occurrence and five more, the same throw site is summarized. */
	@Test
	public void repeatedExceptionFromOnePlaceIsThrottledToSummary() {
		EbayLogFormatter formatter = new EbayLogFormatter("%m%n");
		List<String> texts = new ArrayList<String>();
		// Seven records are thrown from the same line, and only the seventh is expected to shrink
		// to a bracketed summary naming the throwing method and the exception.
		for (int i = 0; i < 7; i++) {
			LogRecord record = record(Level.SEVERE, "lookup failed");
			record.setThrown(new IllegalStateException("boom"));
			texts.add(formatter.format(record));
		}

		for (int i = 0; i < 6; i++) {
			assertTrue(texts.get(i), texts.get(i).startsWith("lookup failed" + NL
				+ "java.lang.IllegalStateException: boom" + NL + "\tat " + getClass().getName()));
		}
		assertEquals("lookup failed" + NL + NL + "[" + getClass().getName()
			+ ".repeatedExceptionFromOnePlaceIsThrottledToSummary threw java.lang.IllegalStateException: boom]"
			+ NL, texts.get(6));
	}

	/** L3 */
	@Test
	public void errorRecordGoesToCalAsErrorEvent() throws Exception {
		RecordingCalService service = new RecordingCalService();
		CalServiceFactory.setCalService(service);
		List<String> cal = service.m_lines;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true, "UTF-8"));
		ConsoleErrHandler handler = new ConsoleErrHandler();

		// WARNING is below the err handler's SEVERE level, so this record reaches neither stderr
		// nor CAL.
		handler.publish(record(Level.WARNING, "below the handler level"));
		LogRecord record = record(Level.SEVERE, "disk {0} full", "/data");
		record.setThrown(new IOException("no space"));
		handler.publish(record);

		String text = err.toString("UTF-8");
		assertTrue(text, text.startsWith("SEVERE disk /data full" + NL + "java.io.IOException: no space"));
		assertFalse(text, text.contains("below the handler level"));
		assertEquals(cal.toString(), 1, cal.size());
		String event = cal.get(0);
		assertTrue(event, event.contains("Error"));
		// The event name joins the throwing method to the exception's simple name, IOException,
		// with an underscore.
		assertTrue(event, event.contains(getClass().getName() + ".errorRecordGoesToCalAsErrorEvent_IOException"));
		assertTrue(event, event.contains("SEVERE disk /data full"));
	}
}
