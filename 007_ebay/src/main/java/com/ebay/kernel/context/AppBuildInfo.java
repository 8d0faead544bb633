package com.ebay.kernel.context;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The build properties of the application, written by its build into
 * {@value #BUILD_INFO_FILE} under the config root ({@link RuntimeContext#getConfigRoot()}),
 * e.g. CONFIG_SPEC (the ClearCase config spec the application was built from).
 * They are shown on the status page "Application Build Info".
 */
public class AppBuildInfo {

	static final String BUILD_INFO_FILE = "WEB-INF/config/BuildInfo.properties";

	/**
	 * Read and written only inside the synchronized registerComponentStatus.
	 */
	private static boolean s_registered = false;

	private AppBuildInfo() {
	}

	/**
	 * Reads the build properties.
	 *
	 * @return the build properties; empty when the config root is not set or
	 *         the application has no build properties file
	 * @throws IOException if the file exists but cannot be read
	 */
	public static Properties getBuildProperties() throws IOException {
		Properties props = new Properties();
		URL configRoot = RuntimeContext.getConfigRoot();
		if (configRoot == null) {
			return props;
		}
		InputStream in;
		try {
			in = new URL(configRoot, BUILD_INFO_FILE).openStream();
		} catch (FileNotFoundException e) {
			return props;
		}
		try {
			props.load(in);
		} finally {
			// The stream is closed even when parsing fails.
			in.close();
		}
		return props;
	}

	/**
	 * Registers the "Application Build Info" status page (once).
	 */
	public static synchronized void registerComponentStatus() {
		if (s_registered) {
			return;
		}
		Registration.registerComponent(new BuildInfoComponentStatus());
		// Set only after registration returns, so if registerComponent throws, a later call tries
		// again.
		s_registered = true;
	}

	/**
	 * Shows the build properties, read each time the page is viewed.
	 */
	private static class BuildInfoComponentStatus implements ComponentStatus {

		public String getName() {
			return "Application Build Info";
		}

		public String getAlias() {
			return "appbuildinfo";
		}

		public String getStatus() {
			try {
				// Read on every view, so an edited file shows without a restart.
				return getBuildProperties().isEmpty() ? "no build properties" : "loaded";
			} catch (IOException e) {
				return "error: " + e.getMessage();
			}
		}

		public List getProperties() {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);
			// TreeMap lists the properties sorted by key.
			Map<String, Object> prop = new TreeMap<String, Object>();
			try {
				Properties props = getBuildProperties();
				for (String key : props.stringPropertyNames()) {
					prop.put(key, props.getProperty(key));
				}
			} catch (IOException e) {
				prop.put("Error", e.toString());
			}
			list.add(prop);
			return list;
		}
	}
}
