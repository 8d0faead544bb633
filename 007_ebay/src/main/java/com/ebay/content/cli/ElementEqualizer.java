/*
 * Decides whether two lines match for the line diff by parsing each as HTML with jsoup and
 * comparing canonical strings built from their body contents. The canonical form keeps text and
 * rewrites each element with attributes sorted by key, so attribute order and quoting style make
 * no difference.
 */
package com.ebay.content.cli;

import difflib.myers.Equalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

class ElementEqualizer implements Equalizer<String> {

	@Override
	public boolean equals(String original, String revised) {
		// Trimming first means surrounding whitespace never makes lines differ; jsoup always
		// creates a body, so next() finds one.
		Document doc = Jsoup.parse(original.trim());
		Elements origTags = doc.select("body");
		Iterator<Element> it = origTags.iterator();
		Element originalElement = it.next();
		doc = Jsoup.parse(revised.trim());
		Elements newTags = doc.select("body");
		it = newTags.iterator();
		Element revisedElement = it.next();
		try {
			return format(originalElement).equals(format(revisedElement));
		} catch (RuntimeException e) {
			return false;
		}
	}
	
	private String format(Element element) {
		StringBuilder sb = new StringBuilder();
		for (Node node : element.childNodes()) {
			if (node instanceof TextNode) {
				String text = ((TextNode)node).text();
				sb.append(text);
			} else if (node instanceof Element) {
				Element e = (Element)node;
				sb.append("<").append(e.tagName());
				List<Attribute> list = new ArrayList<Attribute>(e.attributes().asList());
				Collections.sort(list, new AttributeKeyComparator(this));
				for (Attribute attr : list) {
					sb.append(" ").append(attr.getKey()).append("=\"").append(attr.getValue()).append("\"");
				}
				sb.append(">");
				sb.append(format(e));
				sb.append("</").append(e.tagName()).append(">");
			} else {
				// Nodes other than text and elements, such as HTML comments, land here, and equals
				// then reports the lines as different.
				throw new RuntimeException("Unknown type: " + node);
			}
		}
		return sb.toString();
	}
}
