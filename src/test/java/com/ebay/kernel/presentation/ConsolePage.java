package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reading the answers of the admin console pages in tests: the page XML, its components and their
 * properties, and requests sent from a chosen local address.
 */
final class ConsolePage {

	private ConsolePage() {
	}

	/**
	 * @param response "code\nbody" as {@link WebAppServer#get} returns it; the code must be 200
	 * @return the body parsed as XML
	 */
	static Document xml(String response) throws Exception {
		// The whole response is the message, so a failing page shows its answer.
		assertEquals(response, "200", code(response));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(body(response))));
	}

	static String code(String response) {
		// Everything before the first newline. A response with no newline throws here.
		return response.substring(0, response.indexOf('\n'));
	}

	static String body(String response) {
		// Everything after the first newline, so the body may itself hold newlines.
		return response.substring(response.indexOf('\n') + 1);
	}

	/**
	 * @return the names of the Component elements of a ValidateInternals page, in page order
	 */
	static List<String> componentNames(Document page) {
		List<String> names = new ArrayList<String>();
		NodeList components = page.getElementsByTagName("Component");
		for (int i = 0; i < components.getLength(); i++) {
			names.add(((Element)components.item(i)).getAttribute("name"));
		}
		return names;
	}

	/**
	 * @return the Component element of that name, or null
	 */
	static Element component(Document page, String name) {
		NodeList components = page.getElementsByTagName("Component");
		for (int i = 0; i < components.getLength(); i++) {
			if (name.equals(((Element)components.item(i)).getAttribute("name"))) {
				return (Element)components.item(i);
			}
		}
		return null;
	}

	/**
	 * @return the text of the first Property element of that name below the element, or null
	 */
	static String property(Element element, String name) {
		// getElementsByTagName searches all descendants, so nested Property elements count too.
		// The first in document order wins.
		NodeList properties = element.getElementsByTagName("Property");
		for (int i = 0; i < properties.getLength(); i++) {
			if (name.equals(((Element)properties.item(i)).getAttribute("name"))) {
				return properties.item(i).getTextContent();
			}
		}
		return null;
	}

	/**
	 * A GET sent from the given local address, so the server sees that address as the client.
	 *
	 * @return the status code and the body, as "code\nbody"
	 */
	static String getFrom(InetAddress from, URL url) throws IOException {
		Socket socket = new Socket();
		try {
			// Port 0 takes any free local port. The bound address becomes the client address the
			// server sees.
			socket.bind(new InetSocketAddress(from, 0));
			// 10 s to connect and 20 s for each read.
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), 10000);
			socket.setSoTimeout(20000);
			OutputStream out = socket.getOutputStream();
			// An HTTP/1.0 request makes the server close after answering, which ends the read loop
			// at -1.
			out.write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			String text = answer.toString("UTF-8");
			// "HTTP/1.1 403 Forbidden" ... blank line ... body
			String code = text.substring(text.indexOf(' ') + 1, text.indexOf(' ') + 4);
			int bodyStart = text.indexOf("\r\n\r\n");
			// An answer with no blank line gets an empty body.
			return code + "\n" + (bodyStart < 0 ? "" : text.substring(bodyStart + 4));
		} finally {
			socket.close();
		}
	}
}
