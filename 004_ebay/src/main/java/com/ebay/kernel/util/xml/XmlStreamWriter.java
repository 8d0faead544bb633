package com.ebay.kernel.util.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Streams XML text to a Writer.
 * <p>
 * A start tag is left open after writeStartElement (and writeEmptyElement) so that attributes can
 * follow; the next piece of content closes it. An element that received no content is closed as
 * <code>&lt;name/&gt;</code>. The IIndenter is asked for whitespace before each start tag, comment
 * and DTD, and before an end tag whose element holds child elements, so text content stays on
 * the line of its element.
 * <p>
 * toString returns the underlying Writer's toString, which for a StringWriter is the XML written
 * so far. Write failures are reported as the unchecked XmlStreamException.
 */
public class XmlStreamWriter implements IXmlStreamWriter {
//	=============================================
//	Instance Variables

	/** The sink all output goes to. */
	protected final Writer m_writer;

	/**
	 * Never null; the constructor substitutes IIndenter.COMPACT when given null.
	 */
	private final IIndenter m_indenter;

	/** Names of the open elements, innermost last. */
	private final ArrayList<String> m_openElements = new ArrayList<String>();

	/** Per open element: whether it holds child elements (then its end tag gets indented). */
	private final ArrayList<Boolean> m_hasChildElements = new ArrayList<Boolean>();

	/**
	 * TAG_EMPTY differs from TAG_START in that no element was pushed, so the tag closes as "/>" as
	 * soon as the next node starts, with no writeEndElement for it.
	 */
	private static final int TAG_NONE = 0;
	private static final int TAG_START = 1;
	private static final int TAG_EMPTY = 2;

	/** State of the last tag written: still open for attributes (start or empty) or complete. */
	private int m_openTag = TAG_NONE;

	private static final String DEFAULT_VERSION = "1.0";

//	=============================================
//	Constructor

	/**
	 * @param writer the sink to write to
	 * @param indenter whitespace between nodes; null means IIndenter.COMPACT
	 */
	public XmlStreamWriter(Writer writer, IIndenter indenter) {
		if (writer == null) {
			throw new IllegalArgumentException("writer must not be null");
		}
		m_writer = writer;
		m_indenter = (indenter == null) ? IIndenter.COMPACT : indenter;
	}

//	=============================================
//	Documents

	public void writeStartDocument() {
		writeStartDocument(null, DEFAULT_VERSION);
	}

	public void writeStartDocument(final String version) {
		writeStartDocument(null, version);
	}

	/**
	 * Note the order: encoding first, version second.
	 */
	public void writeStartDocument(final String encoding, final String version) {
		String v = (version == null) ? DEFAULT_VERSION : version;
		try {
			// The declaration counts as the first node, so a line-breaking indenter puts the
			// document element on the next line.
			m_indenter.indent(m_writer, 0);
			m_writer.write("<?xml version=\"");
			m_writer.write(v);
			m_writer.write('"');
			if (encoding != null) {
				m_writer.write(" encoding=\"");
				m_writer.write(encoding);
				m_writer.write('"');
			}
			m_writer.write("?>");
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	/**
	 * Closes every element still open.
	 */
	public void writeEndDocument() {
		while (!m_openElements.isEmpty()) {
			writeEndElement();
		}
		// An element written with writeEmptyElement at top level, or last, still has its tag open
		// after the loop.
		closePendingTag();
		flush();
	}

	public void writeDtd(final String dtd) throws XmlStreamException {
		try {
			// A DTD counts as markup, so it is indented and marks an open parent as holding child
			// elements.
			startNode(true);
			if (dtd != null) {
				m_writer.write(dtd);
			}
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	public void flush() {
		try {
			m_writer.flush();
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

//	=============================================
//	Elements and attributes

	public void writeStartElement(final char[] elementName) {
		writeStartElement(new String(elementName));
	}

	public void writeStartElement(final String elementName) {
		writeTagStart(elementName);
		// The two lists are pushed and popped together; index i of each describes the same
		// element.
		m_openElements.add(elementName);
		m_hasChildElements.add(Boolean.FALSE);
		m_openTag = TAG_START;
	}

	/**
	 * Writes an element without content; attributes may follow until the next node is written.
	 */
	public void writeEmptyElement(String elementName) {
		writeTagStart(elementName);
		m_openTag = TAG_EMPTY;
	}

	/**
	 * Writes "&lt;name" as a new node, leaving the tag open for attributes.
	 */
	private void writeTagStart(final String elementName) {
		checkName(elementName);
		try {
			// Runs before the name is pushed, so the tag is indented at its parent's depth and
			// marks the parent as holding children.
			startNode(true);
			m_writer.write('<');
			m_writer.write(elementName);
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	public void writeEndElement() {
		if (m_openElements.isEmpty()) {
			throw new IllegalStateException("writeEndElement called with no open element");
		}
		int last = m_openElements.size() - 1;
		String name = m_openElements.remove(last);
		boolean hasChildElements = m_hasChildElements.remove(last).booleanValue();
		try {
			if (m_openTag == TAG_START) {
				// Nothing was written inside the element.
				m_writer.write("/>");
				m_openTag = TAG_NONE;
				return;
			}
			// A pending empty-element tag gets its "/>" here; it already marked this element as
			// holding children, so the end tag below is indented.
			closePendingTag();
			if (hasChildElements) {
				// The depth after the pop equals the depth the start tag was indented at, e.g. 0
				// for the document element.
				m_indenter.indent(m_writer, m_openElements.size());
			}
			m_writer.write("</");
			m_writer.write(name);
			m_writer.write('>');
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	/**
	 * A null value is written as an empty attribute.
	 */
	public void writeAttribute(final String localName, final String value) {
		// Attributes are accepted only while a start or empty tag is still open, that is, before
		// any content or other node.
		if (m_openTag == TAG_NONE) {
			throw new IllegalStateException("Attribute " + localName + " written outside a start tag");
		}
		checkName(localName);
		try {
			m_writer.write(' ');
			m_writer.write(localName);
			m_writer.write("=\"");
			if (value != null) {
				writeEscaped(value, 0, value.length());
			}
			m_writer.write('"');
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	public void writeAttribute(final char[] localName, final String value) {
		writeAttribute(new String(localName), value);
	}

//	=============================================
//	Content

	public void writeCharacters(final String text) {
		// Null text writes nothing and leaves the start tag open, so an element given only null
		// text still closes as "<name/>".
		if (text == null) {
			return;
		}
		try {
			startNode(false);
			writeEscaped(text, 0, text.length());
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	public void writeCharacters(final char[] chars, final int start, final int length) {
		writeCharacters(new String(chars, start, length));
	}

	public void writeRawCharacters(final char[] chars, final int start, final int length) {
		try {
			startNode(false);
			m_writer.write(chars, start, length);
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	public void writeRaw(final String text) throws XmlStreamException {
		if (text == null) {
			return;
		}
		try {
			startNode(false);
			m_writer.write(text);
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	/**
	 * A "]]&gt;" inside the text is split over two CDATA sections, so any text can be written.
	 */
	public void writeCData(final String text) {
		try {
			startNode(false);
			m_writer.write(CDATA_START);
			// Null text still writes an empty section, which closes a pending start tag.
			if (text != null) {
				int from = 0;
				int at;
				// Example: "a]]>b" becomes CDATA_START "a]]" CDATA_END CDATA_START ">b" CDATA_END.
				while ((at = text.indexOf(CDATA_END, from)) >= 0) {
					// Ends the section after "]]" and opens a new one holding ">".
					m_writer.write(text, from, at + 2 - from);
					m_writer.write(CDATA_END);
					m_writer.write(CDATA_START);
					from = at + 2;
				}
				m_writer.write(text, from, text.length() - from);
			}
			m_writer.write(CDATA_END);
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	/**
	 * "--" may not appear inside a comment, so it is written as "- -".
	 */
	public void writeComment(final String text) {
		try {
			startNode(true);
			m_writer.write(COMMENT_START);
			if (text != null) {
				String body = text;
				// One replace pass does not catch overlapping pairs: "---" becomes "- --" after
				// one pass and "- - -" after the second.
				while (body.indexOf("--") >= 0) {
					body = body.replace("--", "- -");
				}
				// A trailing "-" would join the first dash of COMMENT_END into a "--".
				if (body.endsWith("-")) {
					body = body + " ";
				}
				m_writer.write(body);
			}
			m_writer.write(COMMENT_END);
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
	}

	/**
	 * The underlying writer's text, e.g. the document written so far for a StringWriter.
	 */
	public String toString() {
		return m_writer.toString();
	}

//	=============================================
//	Helpers

	/**
	 * Closes a pending start tag, marks the parent as holding a child node, and indents when the
	 * node is markup (element, comment, DTD) rather than text.
	 */
	private void startNode(boolean markup) throws IOException {
		closePendingTag();
		if (markup) {
			int depth = m_openElements.size();
			if (depth > 0) {
				// Any markup child, a comment or DTD as well as an element, puts the parent's end
				// tag on its own indented line.
				m_hasChildElements.set(depth - 1, Boolean.TRUE);
			}
			m_indenter.indent(m_writer, depth);
		}
	}

	private void closePendingTag() {
		try {
			if (m_openTag == TAG_START) {
				m_writer.write('>');
			} else if (m_openTag == TAG_EMPTY) {
				m_writer.write("/>");
			}
		} catch (IOException e) {
			throw new XmlStreamException(e);
		}
		m_openTag = TAG_NONE;
	}

	private static void checkName(String name) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("XML name must not be empty");
		}
	}

	/**
	 * Escapes &amp;, &lt;, &gt; and the double quote, so the same text is safe in content and in
	 * attribute values.
	 */
	private void writeEscaped(String text, int start, int end) throws IOException {
		int run = start;
		// Text between escaped characters is copied in one write: "a<b" is written as "a", "&lt;",
		// "b".
		for (int i = start; i < end; i++) {
			String entity;
			switch (text.charAt(i)) {
				case '&': entity = "&amp;"; break;
				case '<': entity = "&lt;"; break;
				case '>': entity = "&gt;"; break;
				case '"': entity = "&quot;"; break;
				default: continue;
			}
			if (i > run) {
				m_writer.write(text, run, i - run);
			}
			m_writer.write(entity);
			run = i + 1;
		}
		if (end > run) {
			m_writer.write(text, run, end - run);
		}
	}
}
