package com.ebay.kernel.util.xml;

import java.io.StringWriter;

/**
 * XML writer that writes documents to a string buffer.
 */
public class XmlStringWriter extends XmlStreamWriter {
//	=============================================
//	Instance Variables

	final StringWriter m_stringWriter;

//	=============================================
//	Constructor

	public XmlStringWriter(int stringBufferSize, IIndenter indender) {
		super(new StringWriter(stringBufferSize), indender);
		// The cast holds because the superclass keeps the StringWriter passed above in m_writer;
		// keeping a typed reference lets toString read the buffer.
		m_stringWriter = (StringWriter) m_writer;
	}
	
//	=============================================
//	Content Generation

	/**
	 * The text written to this writer so far.
	 */
	public String toString() {
		return m_stringWriter.toString();
	}
	

}
