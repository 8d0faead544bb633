/*
 * Checks that XmlStringWriter with a pretty indenter writes escaped attributes, text, comments,
 * empty elements and split CDATA. It also checks that ContentHandlerToString writes a parsed SAX
 * stream back as compact XML.
 */
package com.ebay.kernel.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.ebay.configuration.console.helper.ContentHandlerToString;

/**
 * Job U8 (IIndenter / XmlStringWriter) and the console's SAX-to-text helper: documents written
 * through the stream writer come back as well-formed, escaped, indented text.
 */
public class XmlStringWriterTest {

	@Test
	public void prettyDocumentWithEscapedTextCDataAndEmptyElements() {
		XmlStringWriter w = new XmlStringWriter(256, new IIndenter.Pretty());
		w.writeStartElement("Status");
		w.writeAttribute("name", "a<b & \"c\"");
		// The expected text shows '--', which may not appear inside an XML comment, written as '-
		// -'.
		w.writeComment("note -- here");
		w.writeStartElement("Item");
		w.writeCharacters("1 < 2 & 3 > 2");
		w.writeEndElement();
		w.writeStartElement("Empty");
		w.writeEndElement();
		// ']]>' would end a CDATA section early, so the expected text splits it into two sections
		// that read back as 'x]]>y'.
		XmlStreamUtil.writeChildCData(w, "Trace", "x]]>y");
		w.writeEndDocument();
		// Each child goes on its own line, indented one space per level, and no newline follows
		// the root's end tag.
		assertEquals("<Status name=\"a&lt;b &amp; &quot;c&quot;\">\n"
				+ " <!--note - - here-->\n"
				+ " <Item>1 &lt; 2 &amp; 3 &gt; 2</Item>\n"
				+ " <Empty/>\n"
				+ " <Trace><![CDATA[x]]]]><![CDATA[>y]]></Trace>\n"
				+ "</Status>", w.toString());
	}

	@Test
	public void parsedDocumentIsRewrittenCompactly() throws Exception {
		String xml = "<?xml version=\"1.0\"?>\n<r xmlns:p=\"urn:x\"><p:a k=\"1 &amp; 2\">t&lt;</p:a><b/></r>";
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		XMLReader reader = f.newSAXParser().getXMLReader();
		ContentHandlerToString handler = new ContentHandlerToString();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		assertEquals("<?xml version=\"1.0\"?><r xmlns:p=\"urn:x\"><p:a k=\"1 &amp; 2\">t&lt;</p:a><b/></r>",
				handler.toString());
	}
}
