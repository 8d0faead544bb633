package com.ebay.kernel.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads whole files and streams as text.
 */
public final class FileUtils {

	/** Charset used when none is given: UTF-8. */
	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	private FileUtils() {
	}

	/**
	 * Reads the stream to its end as UTF-8 text. The stream is not closed; the caller owns it.
	 */
	public static String readStream(InputStream in) throws IOException {
		// An empty stream gives "".
		return readAll(new InputStreamReader(in, DEFAULT_CHARSET));
	}

	/**
	 * Reads the stream to its end as UTF-8 lines, without line terminators ("\n", "\r\n" or
	 * "\r"). The stream is not closed; the caller owns it.
	 */
	public static List<String> readLines(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, DEFAULT_CHARSET));
		List<String> lines = new ArrayList<String>();
		String line;
		// A final line terminator adds no empty line: "a\nb\n" gives [a, b].
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Reads the whole file at the path as text in the named encoding.
	 *
	 * @throws java.io.UnsupportedEncodingException if the encoding is not supported
	 * @throws java.io.FileNotFoundException if the file cannot be opened
	 */
	public static String readFile(String path, String encoding) throws IOException {
		// The stream is opened before the try, so close runs only for a stream that really opened.
		InputStream in = new FileInputStream(path);
		try {
			// The reader is built inside the try, so an unsupported encoding still closes the
			// file.
			return readAll(new InputStreamReader(in, encoding));
		} finally {
			in.close();
		}
	}

	private static String readAll(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) != -1) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}
}
