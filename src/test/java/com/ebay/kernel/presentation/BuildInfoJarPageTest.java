/*
 * Builds a temporary lib folder holding three small jars, two with a META-INF/BuildInfo.xml and
 * one without, and points com.ebay.jni.JniDirectory at its "jni" subfolder. It then starts the web
 * application and reads the BuildInfoJarComponentStatus component off the ValidateInternals page
 * as XML. The folder and the property are set up before the server starts and removed after it
 * stops. The test checks the text shown for each jar, and checks that a "jars" argument limits the
 * listing to the named jars.
 */
package com.ebay.kernel.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ebay.configuration.console.BuildInfoJarComponentStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * S4: with the JNI directory set (com.ebay.jni.JniDirectory), the console lists the
 * META-INF/BuildInfo.xml of each jar in the directory above it and in its "sys" folder.
 */
public class BuildInfoJarPageTest {

	private static final String COMPONENT = BuildInfoJarComponentStatus.class.getName();

	private static WebAppServer s_server;
	private static File s_lib;

	@BeforeClass
	public static void start() throws Exception {
		// The jni subfolder is the JNI directory, so lib is the folder above it, and the jars go
		// into lib and lib/sys.
		File lib = s_lib = Files.createTempDirectory("lib").toFile();
		new File(lib, "jni").mkdir();
		new File(lib, "sys").mkdir();
		jar(new File(lib, "probe.jar"), "<BuildInfo><Version>1.2.3</Version></BuildInfo>");
		jar(new File(lib, "plain.jar"), null);
		jar(new File(lib, "sys/system.jar"), "<BuildInfo><Version>9</Version></BuildInfo>");
		// The property names jni, not lib, so the page has to look one level up and in sys to find
		// the three jars.
		System.setProperty("com.ebay.jni.JniDirectory", new File(lib, "jni").getPath());
		s_server = new WebAppServer(WebAppServer.WEBAPP).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		s_server.stop();
		System.clearProperty("com.ebay.jni.JniDirectory");
		// Deletion runs from the jars to the sys and jni folders and then to "", which is lib
		// itself; File.delete removes only empty directories, so this order is needed.
		for (String file : new String[] {"probe.jar", "plain.jar", "sys/system.jar", "sys", "jni", ""}) {
			new File(s_lib, file).delete();
		}
	}

	@Test
	public void listsTheBuildInfoOfEachJar() throws Exception {
		Element all = component("");
		assertEquals("available", all.getAttribute("status"));
		assertTrue(ConsolePage.property(all, "probe.jar").contains("<Version>1.2.3</Version>"));
		assertTrue(ConsolePage.property(all, "system.jar").contains("<Version>9</Version>"));
		assertEquals("META-INF/BuildInfo.xml does not exist.", ConsolePage.property(all, "plain.jar"));

		// Only the two named jars get a Property: system.jar with its XML and nosuch.jar with
		// "invalid jar name". probe.jar and plain.jar are left out, which the count of 2 proves.
		Element asked = component("&jars=system.jar,nosuch.jar");
		assertEquals(2, asked.getElementsByTagName("Property").getLength());
		assertTrue(ConsolePage.property(asked, "system.jar").contains("<Version>9</Version>"));
		assertEquals("invalid jar name", ConsolePage.property(asked, "nosuch.jar"));
	}

	/**
	 * The arguments are appended to the query as they are, so a non-empty value must begin with
	 * "&".
	 */
	private static Element component(String arguments) throws Exception {
		Element component = ConsolePage.component(ConsolePage.xml(s_server.get(
			"/admin/ValidateInternals?forceXml=true&component=" + COMPONENT + arguments)), COMPONENT);
		assertNotNull(component);
		return component;
	}

	/**
	 * Always writes a manifest entry, and adds BuildInfo.xml only when buildInfo is not null; null
	 * gives a valid jar with no build info.
	 */
	private static void jar(File file, String buildInfo) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		zip.write("Manifest-Version: 1.0\n".getBytes("UTF-8"));
		if (buildInfo != null) {
			zip.putNextEntry(new ZipEntry("META-INF/BuildInfo.xml"));
			zip.write(buildInfo.getBytes("UTF-8"));
		}
		zip.close();
	}
}
