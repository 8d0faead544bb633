/*
 * Starts the web application with two extra servlets. EchoServlet at /echo returns the raw bytes
 * it read, and TextEchoServlet at /text returns the characters it read through getReader, encoded
 * as UTF-8. The tests post TEXT either gzip-compressed with a Content-Encoding header or plain,
 * and require the echo to equal TEXT, so any decompression must happen before the servlet reads
 * the body. post and readAll are shared by the tests, and readAll is also used by EchoServlet.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * W6: in the running web application, the WebAppGzipRequestFilter of its web.xml (on /*) hands a
 * servlet the gzip-compressed body of a request decompressed, and any other body as it came.
 */
public class GzipRequestBodyWebAppTest {

	/**
	 * The ü is non-ASCII, so its bytes differ between UTF-8 and ISO-8859-1 and a charset mix-up
	 * changes the echo. The 2000 'x' characters come from 2000 '\0' chars replaced by 'x'.
	 */
	private static final String TEXT = "name=G\u00fcnter&list=" + new String(new char[2000]).replace('\0', 'x');

	private static WebAppServer s_server;

	/** Answers a POST with the request body it read. */
	public static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("application/octet-stream");
			response.getOutputStream().write(readAll(request.getInputStream()));
		}
	}

	/** Answers a POST with the request text it read through getReader, in UTF-8. */
	public static class TextEchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			StringBuilder text = new StringBuilder();
			BufferedReader reader = request.getReader();
			// Reads one char at a time until -1; the chars depend on the charset the reader
			// decodes with.
			for (int c; (c = reader.read()) != -1;) {
				text.append((char) c);
			}
			response.setContentType("text/plain; charset=UTF-8");
			response.getOutputStream().write(text.toString().getBytes("UTF-8"));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		s_server = new WebAppServer(WebAppServer.WEBAPP).addServlet(EchoServlet.class, "/echo")
				.addServlet(TextEchoServlet.class, "/text").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		s_server.stop();
	}

	@Test
	public void aGzipBodyReachesTheServletDecompressedAndAPlainOneUnchanged() throws Exception {
		byte[] text = TEXT.getBytes("UTF-8");
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(compressed);
		gzip.write(text);
		gzip.close();

		// The compressed body is sent as "gzip" and the plain body with no header; both must come
		// back as the same text.
		assertEquals(TEXT, new String(post(compressed.toByteArray(), "gzip"), "UTF-8"));
		assertEquals(TEXT, new String(post(text, null), "UTF-8"));
	}

	@Test
	public void aGzipBodyIsReadAsTextInTheCharsetTheRequestDeclares() throws Exception {
		// a charset other than this server's default
		String charset = Charset.defaultCharset().name().equals("UTF-8") ? "ISO-8859-1" : "UTF-8";
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(compressed);
		gzip.write(TEXT.getBytes(charset));
		gzip.close();

		HttpURLConnection connection = (HttpURLConnection)s_server.url("/text").openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/plain; charset=" + charset);
		connection.setRequestProperty("Content-Encoding", "gzip");
		OutputStream out = connection.getOutputStream();
		out.write(compressed.toByteArray());
		out.close();
		assertEquals(200, connection.getResponseCode());
		// TextEchoServlet always answers in UTF-8, so the answer is decoded as UTF-8 whatever
		// charset was sent.
		assertEquals(TEXT, new String(readAll(connection.getInputStream()), "UTF-8"));
	}

	private static byte[] post(byte[] body, String contentEncoding) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)s_server.url("/echo").openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		// A null encoding sends no Content-Encoding header at all, which is the plain-body case.
		if (contentEncoding != null) {
			connection.setRequestProperty("Content-Encoding", contentEncoding);
		}
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		assertEquals(200, connection.getResponseCode());
		return readAll(connection.getInputStream());
	}

	/**
	 * Reads until -1 and then closes the stream; it serves both request streams in EchoServlet and
	 * response streams in the tests.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			all.write(buffer, 0, n);
		}
		in.close();
		return all.toByteArray();
	}
}
