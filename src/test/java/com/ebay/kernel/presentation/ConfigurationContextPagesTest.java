/*
 * Writes a temporary external configuration root holding one properties file, and names it in a
 * system property before starting the web application. The test then reads three components of the
 * ValidateInternals page as XML. Initialization Information is compared with InitializationStatus
 * and ConfigurationContext in the same JVM. JVM Information is compared with system properties the
 * test sets. Config Directory Viewer is compared with the temporary folder and file.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.initialization.InitializationStatus;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * S9: the pages ConfigurationContext registers, as the console shows them: Initialization
 * Information (how start-up went), JVM Information (the system properties now) and Config
 * Directory Viewer (the files below the external configuration root).
 */
public class ConfigurationContextPagesTest {

	private static WebAppServer s_server;
	private static File s_configRoot;
	private static File s_configFile;

	@BeforeClass
	public static void start() throws Exception {
		s_configRoot = Files.createTempDirectory("extconfig").toFile();
		s_configFile = new File(s_configRoot, "Probe.properties");
		FileWriter writer = new FileWriter(s_configFile);
		writer.write("a=1\nb=2\n");
		writer.close();
		// The viewer test expects this folder and its file among the listed entries, so the
		// property is set before the server is created.
		System.setProperty("com.ebay.kernel.context.externalConfigRootUrl", s_configRoot.getPath());
		s_server = new WebAppServer(WebAppServer.WEBAPP).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		s_server.stop();
		// The file goes first because File.delete only removes an empty directory.
		s_configFile.delete();
		s_configRoot.delete();
	}

	@Test
	public void initializationInformationShowsTheStartUp() throws Exception {
		Element info = component("Initialization Information");
		assertEquals("LOADED", info.getAttribute("status"));
		assertEquals("true", ConsolePage.property(info, "initSuccess"));
		assertEquals(InitializationStatus.getInstance().getInitTotalTime() + " ms", ConsolePage.property(info, "initTotalTime"));
		assertEquals(ConfigurationContext.getClassLoadTime().toString(), ConsolePage.property(info, "startTime"));
	}

	@Test
	public void jvmInformationShowsTheSystemPropertiesOfTheMoment() throws Exception {
		System.setProperty("console.probe", "seen");
		String sep = File.pathSeparator;
		// Three entries are joined with the platform path separator; the page is expected to break
		// the line after each separator.
		System.setProperty("console.probe.path", "/first/folder/of/the/path" + sep + "/second/folder/of/the/path" + sep + "/third");
		try {
			Element jvm = component("JVM Information");
			assertEquals(System.getProperty("java.version"), ConsolePage.property(jvm, "java.version"));
			assertEquals("seen", ConsolePage.property(jvm, "console.probe"));
			// a long path list is shown one entry a line
			String path = ConsolePage.property(jvm, "console.probe.path");
			// startsWith is used, so anything the page adds after the third entry is not checked.
			assertTrue(path, path.startsWith("/first/folder/of/the/path" + sep + "\n/second/folder/of/the/path" + sep + "\n/third"));
		} finally {
			System.clearProperty("console.probe");
			System.clearProperty("console.probe.path");
		}
	}

	@Test
	public void configDirectoryViewerListsTheExternalConfigurationFiles() throws Exception {
		Element viewer = component("Config Directory Viewer");
		Element root = entry(viewer, s_configRoot.getAbsolutePath());
		assertEquals("Directory", ConsolePage.property(root, "Size"));
		Element file = entry(viewer, s_configFile.getAbsolutePath());
		// "a=1\nb=2\n" is 3+1+3+1 = 8 bytes. HashValue matches the hashCode of the lines joined
		// without their line ends, "a=1b=2".
		assertEquals("8 Bytes", ConsolePage.property(file, "Size"));
		assertEquals(String.valueOf("a=1b=2".hashCode()), ConsolePage.property(file, "HashValue"));
	}

	private static Element component(String name) throws Exception {
		// Only spaces are encoded, which is enough for names such as "JVM Information".
		Document page = ConsolePage.xml(s_server.get("/admin/ValidateInternals?forceXml=true&component="
			+ name.replace(" ", "%20")));
		Element component = ConsolePage.component(page, name);
		assertNotNull(name, component);
		return component;
	}

	/** @return the Properties element of the viewer whose Path is that path */
	private static Element entry(Element viewer, String path) {
		NodeList entries = viewer.getElementsByTagName("Properties");
		for (int i = 0; i < entries.getLength(); i++) {
			if (path.equals(ConsolePage.property((Element)entries.item(i), "Path"))) {
				return (Element)entries.item(i);
			}
		}
		throw new AssertionError(path + " is not listed");
	}
}
