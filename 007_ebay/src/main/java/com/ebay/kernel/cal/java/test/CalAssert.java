/*
 * Static JUnit helpers that check the text of CAL messages captured as CalNetworkMessage objects.
 * Most checks first pass through getMessageText, which asserts and strips the trailing "\r\n".
 * They then split the rest on tabs, check the leading class character, validate the timestamp
 * right after it with assertTimeFormat, and compare the remaining fields. Header checks instead
 * split on "\r\n" and expect four lines. The local host name and address are resolved once, when
 * the class loads, and are shared by every header check.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.test.server.CalNetworkMessage;
import com.ebay.kernel.context.ServerContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Helper methods to assert equality of CAL network messages and various header parts
 * and event types.
 *
 */
public class CalAssert {
	
	final static String DEFAUL_HOSTNAME;
	final static String DEFAUL_HOSTADDRESS;
	
	final static String DEFAULT_POOLNAME = "UnitTest";
	
	final static String HEADER_FIRST_LINE;
	static {
		// If the local host cannot be resolved, the wrapped exception makes class initialization
		// fail, so every later use of CalAssert fails too.
		try {
			DEFAUL_HOSTNAME = InetAddress.getLocalHost().getHostName();
			DEFAUL_HOSTADDRESS = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
		// Precomputed header line for the default pool, e.g. "SQLLog for
		// UnitTest:<host>:<address>".
		HEADER_FIRST_LINE = makeHeaderFirstLine(DEFAULT_POOLNAME, DEFAUL_HOSTNAME, DEFAUL_HOSTADDRESS);		
	}
	
	static public String makeHeaderFirstLine(String poolname, String host, String ipAddress) {
		String line = "SQLLog for " + poolname + ":" + host + ":" + ipAddress;
		return line;
		
	}
	
	/**
	 * Assert that the network message matches expectedMessageText.
	 * Each Cal network message receive from the clients end with \r\n.  This assertion removes that 
	 * before comparing the message.
	 * @param expectedMessageText
	 * @param message
	 */
	static public void assertMessageEquals(String expectedMessageText, CalNetworkMessage message) {
		String messageText = getMessageText(message);
		Assert.assertEquals(expectedMessageText, messageText);
	}

	/**
	 * Returns the string of a message w/o the appended "\r\n".
	 * @param message
	 * @return
	 */
	public static String getMessageText(CalNetworkMessage message) {
		String messageString = message.getMessageString();
		Assert.assertTrue("message should end with '\\r\\n', message='" + messageString + "'", messageString.endsWith("\r\n"));
		// Drops exactly the two characters of the "\r\n" that the assertion above guarantees are
		// present.
		String messageText = messageString.substring(0, messageString.length() - 2);
		return messageText;
	}
	
	/**
	 * Assert that the header message has the pool, machine, environment and label lines
	 * taken from the given configuration and a start time line.
	 * @param message
	 * @param calConfig
	 */
	static public void assertHeader(CalNetworkMessage message, 
			CalClientConfigBean calConfig
			) {
		assertHeader(message, calConfig.getMachineName(), calConfig.getPoolname(),
				ServerContext.getHostAddress(), calConfig.getEnvironment(), calConfig.getCodeBuildLabel(),
				calConfig.getXslBuildLabel());
	}
	
	/**
	 * Assert that the header message has the given pool, machine, environment and label lines
	 * and a start time line.
	 * @param message
	 * @param machineName
	 * @param poolname
	 * @param hostAddress
	 * @param environment
	 * @param codeLabel
	 * @param xslLabel
	 */
	static public void assertHeader(CalNetworkMessage message, 
			String machineName, 
			String poolname,
			String hostAddress,
			String environment,
			String codeLabel,
			String xslLabel
			) {

		String text = message.getMessageString();
		String[] lines = text.split("\r\n");
		Assert.assertEquals("expected 4 lines for message '" + text + "'", 4, lines.length);
		// The literal "UnitTest" equals DEFAULT_POOLNAME; when all three values match the
		// defaults, the line precomputed at class load is used.
		if (DEFAUL_HOSTNAME.equals(machineName) && "UnitTest".equals(poolname) && 
				DEFAUL_HOSTADDRESS.equals(hostAddress)) {
			Assert.assertEquals(HEADER_FIRST_LINE, lines[0]);			
		}
		else {
			// In this branch the address part of the expected line comes from
			// ServerContext.getHostAddress().
			String expected =  makeHeaderFirstLine(poolname, machineName, ServerContext.getHostAddress());
			Assert.assertEquals(expected, lines[0]);
		}
		String expectedEnvironmentLine = "Environment: " + environment;
		Assert.assertEquals(expectedEnvironmentLine, lines[1]);

		String expectedLabelLine = createExpectedLabelLine(codeLabel, xslLabel);
		
		Assert.assertEquals(expectedLabelLine, lines[2]);
		
		// Matches "Start:", whitespace, a date of two, two and four digits joined by hyphens,
		// whitespace, an hh:mm:ss time, and optional trailing whitespace.
		String regexpDate = "Start:\\s+\\d\\d-\\d\\d-\\d\\d\\d\\d\\s+\\d\\d:\\d\\d:\\d\\d\\s*";
		assertMatchesRegexp("Bad value for MachineHeader.startTime.", regexpDate, lines[3]);
		Assert.assertTrue(text.endsWith("\r\n"));
	}

	public static String createExpectedLabelLine(CalClientConfigBean calConfig) {
		return createExpectedLabelLine(calConfig.getCodeBuildLabel(), calConfig.getXslBuildLabel());
	}
	
	/**
	 * A null label is written as "unset"; codeLabel "A" with a null xslLabel gives "Label:
	 * A;***;unset".
	 */
	public static String createExpectedLabelLine(String codeLabel, String xslLabel) {
        StringBuilder buf = new StringBuilder(50);
        buf.append("Label: ");
        if (codeLabel == null) {
            buf.append("unset");
        } else {
            buf.append(codeLabel);         
        }
        buf.append(";***;");
        if (xslLabel == null) {
            buf.append("unset");             
        } else {
            buf.append(xslLabel);            
        }
        return buf.toString();
	}
	
	/**
	 * A transaction start is 't' plus the time, then type and name, so it has exactly three
	 * tab-separated parts.
	 */
	static public void assertTransactionStart(CalNetworkMessage message, String transactionType,
			String transactionName) {		
		String messageText = getMessageText(message);
		String[] parts = messageText.split("\t");
		Assert.assertEquals("expected 3 parts for '" + message + "'", 3, parts.length);
		Assert.assertEquals('t', messageText.charAt(0));
		// substring(1) skips the class character; only the first 11 characters that follow are
		// checked as time.
		CalAssert.assertTimeFormat(parts[0].substring(1));
		Assert.assertEquals(transactionType, parts[1]);
		Assert.assertEquals(transactionName, parts[2]);
	}

	/**
	 * Empty data counts as absent. The expected part count is 3 with neither status nor data, 4
	 * with a status only, and 5 whenever data is present. With data but a null status, parts[3] is
	 * not compared.
	 */
	static public void assertHeartbeat(CalNetworkMessage message, String eventType, String eventName, String status, String data) {
		boolean dataAvailable = data != null && data.length() > 0;
		String messageText = getMessageText(message);
		String errorMessage = "expected a hearbeat message, but was '" + message + "'";
		String[] parts = messageText.split("\t");
		if (status == null  && !dataAvailable) {
			Assert.assertEquals(errorMessage, 3, parts.length);
		}
		else if (!dataAvailable){
			Assert.assertEquals(errorMessage, 4, parts.length);
		}
		else {
			Assert.assertEquals(errorMessage, 5, parts.length);
		}
		Assert.assertEquals(errorMessage,'H', messageText.charAt(0));
		CalAssert.assertTimeFormat(parts[0].substring(1));
		Assert.assertEquals(errorMessage,eventType, parts[1]);
		Assert.assertEquals(errorMessage,eventName, parts[2]);
		if (status != null) {
			Assert.assertEquals(errorMessage,status, parts[3]);
		}
		if (dataAvailable) {
			Assert.assertEquals(errorMessage,data, parts[4]);
		}
	}
	
	/**
	 * Same part-count and field rules as assertHeartbeat, for messages whose class character is
	 * 'E', without the custom failure text.
	 */
	static public void assertEvent(CalNetworkMessage message, String eventType, String eventName, String status, String data) {
		
		String messageText = getMessageText(message);
		boolean dataAvailable = (data != null && data.length() > 0);
		String[] parts = messageText.split("\t");
		if (status == null  && dataAvailable == false) {
			Assert.assertEquals(3, parts.length);
		}
		else if (dataAvailable == false){
			Assert.assertEquals(4, parts.length);
		}
		else {
			Assert.assertEquals(5, parts.length);
		}
		Assert.assertEquals('E', messageText.charAt(0));
		CalAssert.assertTimeFormat(parts[0].substring(1));
		Assert.assertEquals(eventType, parts[1]);
		Assert.assertEquals(eventName, parts[2]);
		if (status != null) {
			Assert.assertEquals(status, parts[3]);
		}
		if (dataAvailable) {
			Assert.assertEquals(data, parts[4]);
		}
	}
	
	
	/**
	 * An atomic transaction has class 'A' and five fields (time, type, name, status, duration),
	 * plus a sixth when data is non-empty. The status is always compared.
	 */
	static public void assertAtomicTransaction(CalNetworkMessage networkMessage, String transactionType,
			String transactionName, String status, String data) {
		
		String messageText = getMessageText(networkMessage);
		String[] parts = messageText.split("\t");
		if (data != null && data.length() > 0) {
			Assert.assertEquals(6,parts.length);
		}
		else {
			Assert.assertEquals(5, parts.length);
		}
		Assert.assertEquals('A', messageText.charAt(0));
		CalAssert.assertTimeFormat(parts[0].substring(1));
		Assert.assertEquals(transactionType, parts[1]);
		Assert.assertEquals(transactionName, parts[2]);
		Assert.assertEquals(status, parts[3]);

		try {
			// The duration field must parse as an int of at least zero; text that does not parse
			// fails with the offending value shown.
			int time = Integer.parseInt(parts[4]);
			Assert.assertTrue(time >= 0);
		}
		catch (NumberFormatException e) {
			Assert.fail("expect field 5 to be time in ms, but was '" +
					parts[4] + "', exception:  " + e.getMessage());
		}
		
		if (data != null && data.length() > 0) {
			Assert.assertEquals(data, parts[5]);
		}
		
	}
	
	
	/**
	 * A transaction end is 'T' plus the time, then type, name, status and duration, followed by a
	 * tab. Because split drops the trailing empty string, that trailing tab still yields five
	 * parts.
	 */
	static public void assertTransactionEnd(CalNetworkMessage message, String transactionType,
			String transactionName, String status) {
		
		String messageText = getMessageText(message);
		Assert.assertTrue("expected message to end with \\t", messageText.endsWith("\t"));
		String[] parts = messageText.split("\t");
		Assert.assertEquals("expected '" + message + "' to have 5 parts separated by tab",5, parts.length);
		Assert.assertEquals("expected '" + message + "' to start with 'T'",'T', messageText.charAt(0));
		CalAssert.assertTimeFormat(parts[0].substring(1));
		Assert.assertEquals("expected transactionType in '" + message + "' to be " + transactionType, transactionType, parts[1]);
		Assert.assertEquals("expected transactionName in '" + message + "' to be " + transactionName, transactionName, parts[2]);
		Assert.assertEquals("expected status in '" + message + "' to be " + status, status, parts[3]);

		try {
			int time = Integer.parseInt(parts[4]);
			Assert.assertTrue("expected time in '" + message + "' to be greater than zero.", time >= 0);
		}
		catch (NumberFormatException e) {
			Assert.fail("expect field 5 to be time in ms, but was '" +
					parts[4] + "', exception:  " + e.getMessage());
		}

	}
	
	/**
	 * Checks the pattern dd:dd:dd.dd at indexes 0 to 10; characters beyond index 10 are ignored.
	 * Text shorter than 11 characters throws StringIndexOutOfBoundsException rather than failing
	 * an assertion.
	 */
	static public void assertTimeFormat(String timeText) {
		CalAssert.assertNumber(timeText.charAt(0));
		CalAssert.assertNumber(timeText.charAt(1));
		Assert.assertEquals(':',timeText.charAt(2));
		CalAssert.assertNumber(timeText.charAt(3));
		CalAssert.assertNumber(timeText.charAt(4));
		Assert.assertEquals(':',timeText.charAt(5));
		CalAssert.assertNumber(timeText.charAt(6));
		CalAssert.assertNumber(timeText.charAt(7));
		Assert.assertEquals('.',timeText.charAt(8));
		CalAssert.assertNumber(timeText.charAt(9));
		CalAssert.assertNumber(timeText.charAt(10));
	}
	

	static public void assertNumber(char c) {
		CalAssert.assertCharRange(c, '0', '9');
	}
	
	/**
	 * Both bounds are inclusive, so assertNumber accepts '0' through '9'.
	 */
	static public void assertCharRange(char c, char lowerRange, char upperRange) {
		if (c < lowerRange ||
				c > upperRange) {
			Assert.fail("expected char between '" + lowerRange + "' and '" +
					upperRange + "', but was '" + c + "'");
		}
		
	}

	/**
	* Asserts that the given RegEx (pattern) is matched by the given received line.
	 *
	 * This validation is used if the name or value of the expected data is known, but not the timevalue.
	 *
	 * @param pattern
	 *            a Regular Expression <br>
	 *            e.g. <i>&#094;AppLogXml for .*:.*$</i> if hostname and poolname are not known or
	 *            <i>&#094;AppLogXml for DUMMY:java CalClientTest$UnitTest010$SuitableFor(SUBSYSTEM_TEST, FUNCTIONAL_TEST, UNIT_TEST):$$</i>
	 *            if their values are generally known. <br>
	 *            Note that one has to use pattern quote, f.e.: <i>Pattern.quote("Foo")</i>
	 *
	 * @param received
	 *            received line of a CAL dump
	 */
	public static void assertMatchesRegexp(String pattern, String received) {
		assertMatchesRegexp(null, pattern, received);
	}
	
	public static void assertMatchesRegexp(String message, String regex,  String received) {
		// DOTALL lets '.' match line breaks, and matches() requires the whole received string to
		// match, not just a substring.
		Pattern p = Pattern.compile(regex, Pattern.DOTALL);
		Matcher m = p.matcher(received);		
		boolean isMatched = m.matches();
		if (isMatched) {
			return;
		} else {
			Assert.fail(createRegExpErrorMessage(message, regex, received));
		}
	}

	/**
	 * A non-null message is followed by a space before " RegEx", so "msg" yields "msg  RegEx <...>
	 * not matched by received line <...>.".
	 */
	public static String createRegExpErrorMessage(String message, String regex, String received) {
		StringBuilder errMsg = new StringBuilder();
		if (message != null) {
			errMsg.append(message).append(" ");			
		}
		errMsg.append(" RegEx <").append(regex).append("> not matched by received line <").append(received).append(">.");
		return errMsg.toString();
	}


	/**
	 * The part-count rule follows assertEvent, but the caller passes data presence as a flag. The
	 * fifth part is only required to contain "Exception", since a dumped stack cannot be compared
	 * exactly.
	 */
	public static void assertEventDumpStack(CalNetworkMessage message, String eventType, String eventName, String status, boolean dataAvailable) {
		String messageText = getMessageText(message);
		String[] parts = messageText.split("\t");
		if (status == null  && dataAvailable == false) {
			Assert.assertEquals(3, parts.length);
		}
		else if (dataAvailable == false){
			Assert.assertEquals(4, parts.length);
		}
		else {
			Assert.assertEquals(5, parts.length);
		}
		Assert.assertEquals('E', messageText.charAt(0));
		CalAssert.assertTimeFormat(parts[0].substring(1));
		Assert.assertEquals(eventType, parts[1]);
		Assert.assertEquals(eventName, parts[2]);
		if (status != null) {
			Assert.assertEquals(status, parts[3]);
		}
		if (dataAvailable) {
			Assert.assertTrue(parts[4].contains("Exception"));
		}
	}

	/**
	 * The class prefix may be longer than one character. The timestamp is read starting at
	 * customClass.length(), so prefix "XY" means the time begins at index 2.
	 */
	public static void assertCustomClass(CalNetworkMessage message, String customClass, String eventType, String eventName, String status, String data) {
		String messageText = getMessageText(message);
		boolean dataAvailable = (data != null && data.length() > 0);
		String[] parts = messageText.split("\t");
		if (status == null  && dataAvailable == false) {
			Assert.assertEquals(3, parts.length);
		}
		else if (dataAvailable == false){
			Assert.assertEquals(4, parts.length);
		}
		else {
			Assert.assertEquals(5, parts.length);
		}
		Assert.assertTrue(messageText.startsWith(customClass.toString()));
		CalAssert.assertTimeFormat(parts[0].substring(customClass.length()));
		Assert.assertEquals(eventType, parts[1]);
		Assert.assertEquals(eventName, parts[2]);
		if (status != null) {
			Assert.assertEquals(status, parts[3]);
		}
		if (dataAvailable) {
			Assert.assertEquals(data, parts[4]);
		}
	}

	/**
	 * Unlike the other event checks, the number of parts is not asserted; only the class 'E', the
	 * time, type "CAL" and name "BadInstrumentation" are checked.
	 */
	public static void assertBadInstrumentation(CalNetworkMessage message) {
		String messageText = getMessageText(message);
		String[] parts = messageText.split("\t");
		Assert.assertEquals('E', messageText.charAt(0));
		CalAssert.assertTimeFormat(parts[0].substring(1));
		Assert.assertEquals("CAL", parts[1]);
		Assert.assertEquals("BadInstrumentation", parts[2]);
	}
	/**
	 * Asserts that the CAL message received was added data.
	 * @param message   The CalNetworkMessage.
	 * @param data      The data to verify.        
	 */
	public static void assertAddedData(CalNetworkMessage message, String data) {
		String messageText = getMessageText(message);
		Assert.assertTrue(messageText.startsWith("F"));	
		Assert.assertTrue(messageText.endsWith(data));
		// This equality alone decides the result: the text must be exactly "F" followed by data.
		Assert.assertTrue(messageText.equals("F"+data));
	}
}
