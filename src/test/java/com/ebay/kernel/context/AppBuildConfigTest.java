package com.ebay.kernel.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Job C6: the environment of the program - RuntimeContext's config root, and AppBuildConfig
 * reading the pool from ConfigVariableMap.properties and the CAL settings from the config debug
 * file under that root. AppBuildConfig reads its files once per JVM, when its class initializes,
 * so the test loads the program's classes afresh, as a starting server does.
 */
public class AppBuildConfigTest {

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
	}

	/**
	 * The parent is the system loader's parent, which lacks the class path, so every call defines
	 * RuntimeContext and AppBuildConfig anew with fresh statics.
	 */
	private static ClassLoader freshLoader() throws Exception {
		List<URL> urls = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Skips empty entries, such as the one left by a trailing separator.
			if (entry.length() > 0) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		return new URLClassLoader(urls.toArray(new URL[urls.size()]),
			ClassLoader.getSystemClassLoader().getParent());
	}

	/**
	 * Calls a public no-argument method; target is null for a static one.
	 */
	private static Object call(Class<?> c, Object target, String method) throws Exception {
		return c.getMethod(method).invoke(target);
	}

	/**
	 * Loads AppBuildConfig afresh from a config root holding the given variable map and
	 * configDebug.txt, and returns its instance.
	 */
	private static Object loadBuildConfig(String variableMap, String configDebug) throws Exception {
		File root = Files.createTempDirectory("appbuildconfig").toFile();
		write(new File(root, "ConfigVariableMap.properties"), variableMap);
		write(new File(root, "WEB-INF/config/configDebug.txt"), configDebug);

		ClassLoader loader = freshLoader();
		Class<?> context = Class.forName(RuntimeContext.class.getName(), true, loader);
		// The root must be set on the fresh RuntimeContext before AppBuildConfig is loaded,
		// because AppBuildConfig reads its files when its class initializes.
		context.getMethod("setConfigRoot", URL.class).invoke(null, root.toURI().toURL());
		Class<?> buildConfig = Class.forName(AppBuildConfig.class.getName(), true, loader);
		return call(buildConfig, null, "getInstance");
	}

	@Test
	public void buildConfigComesFromTheConfigRoot() throws Exception {
		Object config = loadBuildConfig(
			"pooltype=Production\npoolname=kernelpool\ndeliverable=KernelApp\nbuildid=E123\n",
			"# CAL settings\nPoolName: r1kernel\nEnvironment: prod\n");
		// This is the freshly loaded class, distinct from AppBuildConfig.class, so every getter is
		// called by reflection.
		Class<?> buildConfig = config.getClass();

		assertEquals("kernelpool", call(buildConfig, config, "getPoolName"));
		assertEquals("KernelApp", call(buildConfig, config, "getDeliverable"));
		assertEquals("E123", call(buildConfig, config, "getBuildId"));
		assertEquals("r1kernel", call(buildConfig, config, "getCalPoolName"));
		assertEquals("prod", call(buildConfig, config, "getCalLogEnv"));
		// pooltype=Production makes isProduction true and isQATE false.
		assertTrue((Boolean) call(buildConfig, config, "isProduction"));
		assertFalse((Boolean) call(buildConfig, config, "isQATE"));
	}

	@Test
	public void anEndLineWithoutItsStartLeavesTheBuildConfigUsable() throws Exception {
		// Has "Query: End" with no start line before it; the values around it must still be read.
		Object config = loadBuildConfig("pooltype=Production\npoolname=kernelpool\n",
			"PoolName: r1kernel\nselect 1\nQuery: End\n");
		Class<?> buildConfig = config.getClass();

		assertEquals("kernelpool", call(buildConfig, config, "getPoolName"));
		assertEquals("r1kernel", call(buildConfig, config, "getCalPoolName"));
	}
}
