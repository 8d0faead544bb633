/*
 * Checks that a BaseTransformEngine built on a JavaTransformFactory compiles an XSL file named by
 * its path and keeps the compiled form in a cache keyed by that path. The cached form is used
 * until deleteTransform drops it. A stylesheet that fails to compile throws and leaves nothing
 * cached. Each test writes its files into a fresh temporary folder.
 */
package com.ebay.kernel.util.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * U4: XSL transforms through BaseTransformEngine and JavaTransformFactory, with the compiled
 * stylesheets kept in the engine's cache.
 */
public class BaseTransformEngineTest {

	private static final String XML = "<items><item>pen</item><item>ink</item></items>";

	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	private BaseTransformEngine m_engine;

	@Before
	public void setUp() {
		m_engine = new BaseTransformEngine(new JavaTransformFactory());
	}

	/**
	 * Writes a text-output stylesheet that prints every item under /items followed by the
	 * separator, then returns the file path, which is also the engine's cache key.
	 */
	private String writeXsl(String name, String separator) throws IOException {
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:output method=\"text\"/>"
			+ "<xsl:template match=\"/items\"><xsl:for-each select=\"item\">"
			+ "<xsl:value-of select=\".\"/><xsl:text>" + separator + "</xsl:text>"
			+ "</xsl:for-each></xsl:template></xsl:stylesheet>";
		File file = new File(m_dir.getRoot(), name);
		Files.write(file.toPath(), xsl.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** U4: compiled once, then served from the cache until deleted from it. */
	@Test
	public void transformCompilesOnceAndServesFromCache() throws Exception {
		String xsl = writeXsl("list.xsl", ";");

		assertEquals("pen;ink;", m_engine.transform(xsl, XML));
		assertTrue(m_engine.hasTransform(xsl));
		assertEquals(1, m_engine.getNumberInCache());

		// Rewriting the file with '|' does not change the output, which shows that the compiled
		// form in the cache is used rather than the file.
		writeXsl("list.xsl", "|");
		assertEquals("pen;ink;", m_engine.transform(xsl, XML));

		m_engine.deleteTransform(xsl);
		assertFalse(m_engine.hasTransform(xsl));
		// After deletion, the next transform compiles the file again and picks up the new
		// separator.
		assertEquals("pen|ink|", m_engine.transform(xsl, XML));
	}

	/** A stylesheet that does not compile fails with TransformCreateException and is not cached. */
	@Test
	public void brokenStylesheetIsNotCached() throws Exception {
		File file = m_dir.newFile("broken.xsl");
		// The XPath '((' does not parse, so compiling the stylesheet fails.
		Files.write(file.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><xsl:value-of select=\"((\"/></xsl:template></xsl:stylesheet>")
			.getBytes(StandardCharsets.UTF_8));
		try {
			m_engine.transform(file.getPath(), XML);
			fail("broken stylesheet compiled");
		} catch (TransformCreateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("broken.xsl"));
		}
		assertFalse(m_engine.hasTransform(file.getPath()));
	}
}
