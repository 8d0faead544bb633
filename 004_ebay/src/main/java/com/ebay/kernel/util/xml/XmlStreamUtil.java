package com.ebay.kernel.util.xml;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static helpers for the common shapes that status pages write through an IXmlStreamWriter:
 * a child element holding text or CDATA, optional attributes, an error element with a stack
 * trace, and a duration.
 */
public final class XmlStreamUtil {

	private XmlStreamUtil() {
	}

	/**
	 * Writes &lt;name&gt;text&lt;/name&gt; with the text escaped; a null text gives an empty element.
	 */
	public static void writeChildText(IXmlStreamWriter writer, String elementName, String text) {
		writer.writeStartElement(elementName);
		if (text != null) {
			writer.writeCharacters(text);
		}
		writer.writeEndElement();
	}

	/**
	 * Writes &lt;name&gt;&lt;![CDATA[text]]&gt;&lt;/name&gt;; a null text gives an empty element.
	 */
	public static void writeChildCData(IXmlStreamWriter writer, String elementName, String text) {
		writer.writeStartElement(elementName);
		if (text != null) {
			writer.writeCData(text);
		}
		writer.writeEndElement();
	}

	public static void writeChildElement(IXmlStreamWriter writer, String elementName, int value) {
		writeChildText(writer, elementName, Integer.toString(value));
	}

	public static void writeChildElement(IXmlStreamWriter writer, String elementName, long value) {
		writeChildText(writer, elementName, Long.toString(value));
	}

	/**
	 * Writes the attribute only when the value is not null.
	 */
	public static void safeWriteAttr(IXmlStreamWriter writer, String attrName, String value) {
		if (value != null) {
			writer.writeAttribute(attrName, value);
		}
	}

	/**
	 * Writes the value's toString as the attribute, only when the value is not null.
	 */
	public static void safeWriteAttrObject(IXmlStreamWriter writer, String attrName, Object value) {
		if (value != null) {
			writer.writeAttribute(attrName, value.toString());
		}
	}

	/**
	 * Writes &lt;name class="..." message="..."&gt; holding the stack trace as CDATA.
	 */
	public static void writeThrowable(IXmlStreamWriter writer, String elementName, Throwable t) {
		writer.writeStartElement(elementName);
		if (t != null) {
			// The attributes are written right after the start element, before any CDATA body.
			writer.writeAttribute("class", t.getClass().getName());
			// A throwable without a message gets no message attribute.
			safeWriteAttr(writer, "message", t.getMessage());
			writer.writeCData(stackTrace(t));
		}
		writer.writeEndElement();
	}

	/**
	 * Error element for a failed rendering step; same shape as writeThrowable.
	 */
	public static void renderErrorXml(IXmlStreamWriter writer, String elementName, Exception e) {
		writeThrowable(writer, elementName, e);
	}

	/**
	 * Error element naming the operation that failed (e.g. "mgr.getAllStates") in a context
	 * attribute.
	 */
	public static void renderErrorXml(IXmlStreamWriter writer, String elementName, String context, Exception e) {
		writer.writeStartElement(elementName);
		// A null context leaves the attribute out; everything else matches writeThrowable.
		safeWriteAttr(writer, "context", context);
		if (e != null) {
			writer.writeAttribute("class", e.getClass().getName());
			safeWriteAttr(writer, "message", e.getMessage());
			writer.writeCData(stackTrace(e));
		}
		writer.writeEndElement();
	}

	/**
	 * Writes the time from startTime to endTime (ms) as a child element, e.g. "2h 03m 04s", or
	 * "1d 00h 00m 00.250s" with showMillis. A start time of 0 or less means "not started" and an
	 * end before the start has no meaning; both are written as "N/A".
	 */
	public static void renderTimeElementAsDuration(IXmlStreamWriter writer, String elementName,
			long startTime, long endTime, boolean showMillis) {
		String text;
		// Equal start and end times give "0s".
		if (startTime <= 0 || endTime < startTime) {
			text = "N/A";
		} else {
			text = formatDuration(endTime - startTime, showMillis);
		}
		writeChildText(writer, elementName, text);
	}

	private static String formatDuration(long millis, boolean showMillis) {
		// 7384000 ms is 7384 s, 123 min and 2 h, which gives "2h 03m 04s". Each unit is later
		// taken modulo the next larger one.
		long seconds = millis / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		StringBuilder buf = new StringBuilder(24);
		// Leading zero units are left out; every unit after the first one shown has two digits.
		if (days > 0) {
			buf.append(days).append("d ");
		}
		// Once a larger unit is shown, every smaller one follows even when it is zero: 3600000 ms
		// gives "1h 00m 00s".
		if (buf.length() > 0 || hours > 0) {
			appendUnit(buf, hours % 24).append("h ");
		}
		if (buf.length() > 0 || minutes > 0) {
			appendUnit(buf, minutes % 60).append("m ");
		}
		// Seconds are always written, so 500 ms gives "0s", or "0.500s" with showMillis.
		appendUnit(buf, seconds % 60);
		if (showMillis) {
			long ms = millis % 1000;
			buf.append('.');
			// Milliseconds are padded to three digits: 5 ms gives ".005" and 50 ms gives ".050".
			if (ms < 100) {
				buf.append('0');
			}
			if (ms < 10) {
				buf.append('0');
			}
			buf.append(ms);
		}
		return buf.append('s').toString();
	}

	private static StringBuilder appendUnit(StringBuilder buf, long value) {
		// Only a unit that follows another one gets a leading zero: 65000 ms gives "1m 05s", while
		// 5000 ms gives "5s".
		if (buf.length() > 0 && value < 10) {
			buf.append('0');
		}
		return buf.append(value);
	}

	private static String stackTrace(Throwable t) {
		StringWriter sw = new StringWriter(512);
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace also prints the chain of causes.
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
