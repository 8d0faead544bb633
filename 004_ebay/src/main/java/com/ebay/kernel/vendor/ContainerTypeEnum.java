package com.ebay.kernel.vendor;

import com.ebay.af.common.spi.JmxUtils;

import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumeration to track known web container types for JMX.
 */
public enum ContainerTypeEnum {
	UNKNOWN("Unknown", null),
	TOMCAT("Tomcat", "DefaultDomain"),
	JETTY("Jetty", "DefaultDomain"),
	WAS_CE("WAS CE", "geronimo"),
	WAS_CE_V2("WAS CE V2", "geronimo"),
	GERONIMO_V3("Geronimo V3", "geronimo");

	private static final String DEFAULT_DOMAIN = "DefaultDomain";

	// Tomcat specific stuff
	private static final String TOMCAT_SERVER_MBEAN_ID = "Tomcat:type=Server"; // Tomcat specific "name" for main server mbean
	private static final String TOMCAT_SERVER_VERSION_ATTR = "serverNumber";   // Tomcat specific attribute for type details

	// WAS CE specific stuff
	private static final String WAS_CE_CONNECTOR_MBEAN_IDS = "Geronimo:type=Connector,*"; // HTTP/HTTPS connectors

	// Jetty specific stuff
	private static final String JETTY_SERVER_CLASS = "org.eclipse.jetty.server.Server";

	private static final Logger LOGGER = LoggerFactory.getLogger(ContainerTypeEnum.class);

	ContainerTypeEnum(String name, String jmxDomain) {
		this.name = name;
		this.jmxDomain = jmxDomain;
	}

	/**
	 * Container type detected
	 */
	private static volatile ContainerTypeEnum s_detectedContainerType;

	/**
	 * Simple name used to refer to type
	 */
	private final String name;

	/**
	 * Version identifier of the detected container
	 */
	private String version;

	/**
	 * Default JMX domain to use for this container
	 */
	private final String jmxDomain;

	/**
	 * Server info of the servlet container (ServletContext.getServerInfo(), e.g. "jetty/9.4.53"),
	 * recorded by the first console servlet that starts
	 */
	private static volatile String s_containerVersion;

	/**
	 * Detects the container type once and caches the result.
	 *
	 * @return	detected container type
	 */
	public static ContainerTypeEnum getDetectedContainerType() {
		// Do once, if needed
		if (s_detectedContainerType == null) {
			synchronized (ContainerTypeEnum.class) {
				if (s_detectedContainerType == null) {
					// Double-checked locking relies on the field being volatile so other threads
					// see a fully set value; detection runs at most once unless it throws.
					s_detectedContainerType = detectContainerType();
				}
			}
		}

		return s_detectedContainerType;
	}

	/**
	 * Tries Tomcat first, then WAS CE and Geronimo 3, then Jetty.
	 */
	private static ContainerTypeEnum detectContainerType() {
		ContainerTypeEnum type = detectTomcatContainer();
		if (type == UNKNOWN) {
			type = detectGeronimoContainer();
		}
		if (type == UNKNOWN) {
			type = detectJettyContainer();
		}

		return type;
	}

	/**
	 * Detects Tomcat through its server MBean.
	 */
	private static ContainerTypeEnum detectTomcatContainer() {
		ContainerTypeEnum type = UNKNOWN;

		// A missing or failing MBean lookup lands in the catch below and leaves the result
		// UNKNOWN.
		try {
			MBeanServer mBeanServer = JmxUtils.getMBeanServer(DEFAULT_DOMAIN);
			ObjectName objectName = new ObjectName(TOMCAT_SERVER_MBEAN_ID);
			if (mBeanServer.isRegistered(objectName)) {
				// Version is stored on the shared TOMCAT constant, so getName on that constant
				// reflects detection for every caller.
				TOMCAT.version = (String) mBeanServer.getAttribute(objectName, TOMCAT_SERVER_VERSION_ATTR);
				type = TOMCAT;
			}
		}
		catch (Exception e) {
			// Type remains UNKNOWN
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(e.getMessage());
			}
		}

		return type;
	}

	/**
	 * Detects Geronimo 3 through its 3.x thread pool GBean, and WAS CE through its connector
	 * MBeans, in the MBean server of their default domain.
	 */
	private static ContainerTypeEnum detectGeronimoContainer() {
		ContainerTypeEnum type = UNKNOWN;

		try {
			MBeanServer mBeanServer = JmxUtils.getMBeanServer(GERONIMO_V3.getDefaultJmxDomain());
			if (!mBeanServer.queryNames(new ObjectName(JmxUtils.G3_THREAD_PAYLOAD_GBEAN), null).isEmpty()) {
				type = GERONIMO_V3;
			}
			else if (!mBeanServer.queryNames(new ObjectName(WAS_CE_CONNECTOR_MBEAN_IDS), null).isEmpty()) {
				type = WAS_CE;
			}
		}
		catch (Exception e) {
			// Type remains UNKNOWN
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(e.getMessage());
			}
		}

		return type;
	}

	/**
	 * Detects Jetty through its server class.
	 */
	private static ContainerTypeEnum detectJettyContainer() {
		ContainerTypeEnum type = UNKNOWN;

		try {
			Class<?> jettyServerClass = Class.forName(JETTY_SERVER_CLASS);
			Method getVersionMethod = jettyServerClass.getMethod("getVersion");

			// getVersion is invoked with a null target, so it must be static; any reflection
			// failure leaves the type UNKNOWN.
			JETTY.version = (String) getVersionMethod.invoke(null);
			type = JETTY;
		}
		catch (Exception e) {
			// Type remains UNKNOWN
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(e.getMessage());
			}
		}

		return type;
	}


	/**
	 * @return	server info of the servlet container, or null if no console servlet recorded it
	 */
	public static String getContainerVersion() {
		return s_containerVersion;
	}

	/**
	 * @param containerVersion	server info of the servlet container
	 */
	public static void setContainerVersion(String containerVersion) {
		s_containerVersion = containerVersion;
	}

	/**
	 * Version of the server, for display after the container name. The detected container's
	 * name already carries its own version, so this is only given when the container was not
	 * recognised: it is then the version part of the servlet container's server info
	 * ("product/version (details)").
	 *
	 * @return	the version, or null if it is already in the name or not known
	 */
	public static String getServerVersion() {
		if (getDetectedContainerType().version != null) {
			return null;
		}
		String info = s_containerVersion;
		if (info == null) {
			return null;
		}
		int slash = info.indexOf('/');
		if (slash == -1) {
			return null;
		}
		String version = info.substring(slash + 1);
		int space = version.indexOf(' ');
		if (space != -1) {
			version = version.substring(0, space);
		}
		version = version.trim();
		return version.length() == 0 ? null : version;
	}

	/**
	 * @return	default JMX domain for this container
	 */
	public String getDefaultJmxDomain() {
		// UNKNOWN returns null here, so callers must handle a missing domain.
		return this.jmxDomain;
	}

	/**
	 * @return	simple name of container type
	 */
	public String getName() {
		// Version is set only on the detected constant, so other constants return just the plain
		// name, e.g. "Jetty", while a detected Tomcat with version "9.0" returns "Tomcat 9.0".
		return version == null ? name : (name + ' ' + version);
	}
}
