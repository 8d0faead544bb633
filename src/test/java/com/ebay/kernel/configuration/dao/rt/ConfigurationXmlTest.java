/*
 * Loads configuration XML written into a fresh temp folder for each test: category files through
 * ConfigurationManager, default overrides for one category, component files through
 * ConfigurationComponentXmlDAO, and a variable map read by ExternalResolverImpl. The listener
 * registered in setUp collects schema errors and fatal errors into m_errors, and tearDown removes
 * it and restores the config root that some tests change.
 */
package com.ebay.kernel.configuration.dao.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.configuration.rt.ConfigurationComponent;
import com.ebay.kernel.configuration.rt.ExternalResolverImpl;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.RuntimeContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXParseException;

/**
 * Job C4: configuration XML read with schema validation (ConfigurationTypeDefinitions.xsd) and
 * with variables resolved by ExternalResolverImpl from the config root's ConfigVariableMap.
 */
public class ConfigurationXmlTest {

	private File m_dir;
	private URL m_oldConfigRoot;
	/**
	 * Errors and fatal errors reported by the XML parsing land here; warnings are dropped.
	 */
	private final List<SAXParseException> m_errors = new ArrayList<SAXParseException>();
	private final XmlErrorListener m_listener = new XmlErrorListener() {
		public void warning(SAXParseException e) {
		}

		public void error(SAXParseException e) {
			m_errors.add(e);
		}

		public void fatalError(SAXParseException e) {
			m_errors.add(e);
		}
	};

	@Before
	public void setUp() throws Exception {
		m_dir = Files.createTempDirectory("configxmltest").toFile();
		m_oldConfigRoot = RuntimeContext.getConfigRoot();
		// AppBuildConfig reads the config root once; let it see the JVM's own root, not this test's
		AppBuildConfig.getInstance();
		DefaultErrorHandler.addXmlErrorListener(m_listener);
	}

	@After
	public void tearDown() {
		DefaultErrorHandler.removeXmlErrorListener(m_listener);
		RuntimeContext.setConfigRoot(m_oldConfigRoot);
	}

	/**
	 * Writes the text as UTF-8 and returns the file's URL for the loaders. The writer is closed
	 * before returning, so the loader reads the full content.
	 */
	private URL write(String name, String text) throws Exception {
		File f = new File(m_dir, name);
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
		return f.toURI().toURL();
	}

	/** A category file loaded into the manager gets its variables from ConfigVariableMap. */
	@Test
	public void loadedCategoryFileResolvesVariables() throws Exception {
		// The variable map goes into the folder that becomes the config root below.
		write(ExternalResolverImpl.DEFAULT_VARIABLE_MAP_FILE, "calHost=cal.example.test\n");
		URL file = write("categories.xml", "<config-categories xmlns=\"http://www.ebay.com\">"
			+ "<config-category id=\"test.c4.Settings\" group=\"Test\">"
			+ "<attribute name=\"Server\" type=\"java.lang.String\" value=\"${calHost}:1118\"/>"
			+ "<attribute name=\"Port\" type=\"java.lang.Integer\" value=\"8080\"/>"
			+ "</config-category></config-categories>");
		// The root is changed only after setUp has let AppBuildConfig read the previous one, and
		// before the file is loaded.
		RuntimeContext.setConfigRoot(m_dir.toURI().toURL());

		ConfigurationManager cm = ConfigurationManager.getInstance();
		cm.loadConfigFile(file, "Test");

		// ${calHost} is replaced from the variable map, and ":1118" is kept as written.
		assertEquals("cal.example.test:1118", cm.getAttributeValue("test.c4.Settings", "Server"));
		// The value is typed by the attribute's type, so Port comes back as an Integer, not text.
		assertEquals(Integer.valueOf(8080), cm.getAttributeValue("test.c4.Settings", "Port"));
		assertTrue(m_errors.toString(), m_errors.isEmpty());
	}

	/** Default overrides are the typed values of the named category only. */
	@Test
	public void defaultOverridesAreReadForTheirCategory() throws Exception {
		URL file = write("overrides.xml", "<config-categories xmlns=\"http://www.ebay.com\">"
			+ "<config-category id=\"test.c4.Other\">"
			+ "<attribute name=\"threadSLATime\" type=\"java.lang.Long\" value=\"1\"/>"
			+ "</config-category>"
			+ "<config-category id=\"test.c4.Sla\">"
			+ "<attribute name=\"threadSLATime\" type=\"java.lang.Long\" value=\"90000\"/>"
			+ "<attribute name=\"doSLACheck\" type=\"java.lang.Boolean\" value=\"false\"/>"
			+ "</config-category></config-categories>");

		// Only test.c4.Sla's attributes are returned, which is why there are 2 values;
		// test.c4.Other's threadSLATime of 1 is left out.
		Map values = ConfigurationManager.getInstance().loadDefaultOverrides("test.c4.Sla", file);

		assertEquals(2, values.size());
		assertEquals(Long.valueOf(90000), values.get("threadSLATime"));
		assertEquals(Boolean.FALSE, values.get("doSLACheck"));
	}

	/** Components are read from a valid file; a component without its id breaks the schema. */
	@Test
	public void componentsAreValidatedAgainstTheSchema() throws Exception {
		ConfigurationComponentXmlDAO dao = new ConfigurationComponentXmlDAO();
		dao.setUrlToConfigurationComponent(write("components.xml",
			"<ConfigurationComponents xmlns=\"http://www.ebay.com\">"
			+ "<ConfigurationComponent id=\"cache\" description=\"the cache\" initData=\"size=10\"/>"
			+ "</ConfigurationComponents>"));
		ConfigurationComponent[] components = dao.loadConfigurationComponents();
		assertEquals(1, components.length);
		assertEquals("cache", components[0].getId());
		assertEquals("size=10", components[0].getInitData());
		assertTrue(m_errors.toString(), m_errors.isEmpty());

		dao.setUrlToConfigurationComponent(write("bad.xml",
			"<ConfigurationComponents xmlns=\"http://www.ebay.com\">"
			+ "<ConfigurationComponent description=\"no id\"/></ConfigurationComponents>"));
		// The result is ignored; the error reaches m_errors through the listener instead of being
		// thrown.
		dao.loadConfigurationComponents();
		// m_errors was still empty after the valid file, so exactly one error means the bad file
		// raised one.
		assertEquals(1, m_errors.size());
		assertTrue(m_errors.get(0).getMessage(), m_errors.get(0).getMessage().contains("id"));
	}

	/** A config directory named without its trailing slash still has its ConfigVariableMap read. */
	@Test
	public void variableMapIsFoundForADirectoryWithoutTrailingSlash() throws Exception {
		write(ExternalResolverImpl.DEFAULT_VARIABLE_MAP_FILE, "calHost=cal.example.test\n");
		// Drops the one trailing slash of the folder's URI, so ".../configxmltest123/" becomes
		// ".../configxmltest123".
		URL dir = new URL(m_dir.toURI().toString().replaceAll("/$", ""));

		// The resolver is given the folder URL directly, with no change to the config root.
		assertEquals("cal.example.test", new ExternalResolverImpl(dir).get("calHost"));
	}
}
