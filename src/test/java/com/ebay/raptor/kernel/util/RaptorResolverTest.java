/*
 * Checks that RaptorResolver first looks for a resource as a file under its directory, then
 * through its class loader, and returns null when neither has it. A directory that does not exist
 * fails at construction.
 */
package com.ebay.raptor.kernel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job "Raptor resolver": a file in the resolver's directory wins; otherwise the class loader
 * is asked; otherwise nothing.
 */
public class RaptorResolverTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Creates any missing parent folders, then writes the text as UTF-8.
	 */
	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Decodes whatever one read() call of at most 256 bytes returns, and closes the stream even
	 * when reading fails.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			byte[] buf = new byte[256];
			int n = in.read(buf);
			return new String(buf, 0, n, "UTF-8");
		} finally {
			in.close();
		}
	}

	@Test
	public void directoryFirstThenClassLoader() throws IOException {
		File dir = m_tmp.newFolder("dir");
		File cp = m_tmp.newFolder("cp");
		write(new File(dir, "cfg/a.txt"), "from dir");
		write(new File(cp, "cfg/a.txt"), "from classpath");
		write(new File(cp, "cfg/b.txt"), "only classpath");
		// A null parent stops the loader from delegating to the test's own class path, so only the
		// cp folder can be found through it.
		URLClassLoader loader = new URLClassLoader(new URL[] { cp.toURI().toURL() }, null);

		RaptorResolver resolver = new RaptorResolver(loader, dir);
		assertEquals("from dir", read(resolver.getResourceAsStream("cfg", "a.txt")));
		// A folder name with leading and trailing slashes resolves to the same file.
		assertEquals("from dir", read(resolver.getResourceAsStream("/cfg/", "a.txt")));
		assertEquals("only classpath", read(resolver.getResourceAsStream("cfg", "b.txt")));
		assertNull(resolver.getResource("cfg", "missing.txt"));
		assertNull(resolver.getResourceAsStream("cfg", "missing.txt"));
	}

	@Test(expected = java.io.FileNotFoundException.class)
	public void missingDirectoryIsRefused() throws IOException {
		new RaptorResolver(getClass().getClassLoader(), new File(m_tmp.getRoot(), "nope"));
	}
}
