package com.ebay.content.xml;

import static org.junit.Assert.assertEquals;

import com.ebay.kernel.util.xml.XmlStringWriter;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Content XML: a parsed DOM document is written out again through XmlWriter, by the events
 * XmlDomToRawSaxGenerator reports for its nodes.
 */
public class XmlDomToRawSaxGeneratorTest {

	@Test
	public void documentWithADoctypeIsWrittenOut() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
			new StringReader("<!DOCTYPE Content><Content id=\"7\">a<!--b--><![CDATA[c]]><?pi d?></Content>")));
		XmlStringWriter out = new XmlStringWriter(100, null);
		XmlWriter writer = new XmlWriter(out);
		new XmlDomToRawSaxGenerator(writer).genEvents(doc);
		writer.flush();
		assertEquals("<Content id=\"7\">a<!--b--><![CDATA[c]]><?pi d?></Content>", out.toString());
	}
}
