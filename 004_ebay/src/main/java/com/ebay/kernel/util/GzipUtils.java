package com.ebay.kernel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP (RFC 1952) helpers.
 */
public final class GzipUtils {

	private GzipUtils() {
	}

	/**
	 * Compresses the bytes into one complete GZIP member, readable with GZIPInputStream or
	 * sent as an HTTP body with "Content-Encoding: gzip".
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(64, data.length / 2));
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		try {
			gzip.write(data);
		} finally {
			gzip.close();
		}
		// The bytes are read only after close, which writes the GZIP trailer; read earlier, they
		// would be a cut-off member.
		return bytes.toByteArray();
	}
}
