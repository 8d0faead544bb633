package com.ebay.kernel.logger;

import com.ebay.kernel.resource.ResourceUtil;

import java.net.URL;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

/**
 * Sets up logging at start-up, once the resource root is known
 * (PrimordialInitializer calls it before anything else logs):
 * <ul>
 * <li>When the resource {@value #LOG_CONFIG_FILE} is found in
 *     {@value #LOG_CONFIG_DIR} (under the resource root, or else on the class
 *     path), logback is configured from it; otherwise logback keeps its own
 *     default configuration.</li>
 * <li>The "ebay.kernel.logservice" config bean of
 *     {@link DynamicLoggingChangeMgr} is registered, so log levels and trace
 *     throttling can be changed at run time in the config console.</li>
 * </ul>
 */
public class LoggerInitHelper {

	static final String LOG_CONFIG_DIR = "config/ukernelcore";

	static final String LOG_CONFIG_FILE = "logback.xml";

	private static boolean s_initialized = false;

	private LoggerInitHelper() {
	}

	/**
	 * Initializes logging; later calls do nothing.
	 */
	public static synchronized void initLogger() {
		if (s_initialized) {
			return;
		}
		// Set before the work is done, so a failure below does not make a later call try again.
		// The method is synchronized, so concurrent callers wait and then return.
		s_initialized = true;

		configureLogback();

		try {
			// A failure here leaves the logback configuration in place; only changing levels at
			// run time is lost.
			DynamicLoggingChangeMgr.getInstance().initConfigBean();
		} catch (Exception e) {
			Logger.getInstance(LoggerInitHelper.class).log(LogLevel.WARN,
				"log levels cannot be changed at run time: the logservice config bean could not be registered", e);
		}
	}

	private static void configureLogback() {
		URL configUrl;
		try {
			configUrl = ResourceUtil.getResource(LOG_CONFIG_DIR, LOG_CONFIG_FILE);
		} catch (Exception e) {
			// Messages go to System.out because logging is not configured yet at this point.
			System.out.println("Logger: could not look up " + LOG_CONFIG_DIR + "/" + LOG_CONFIG_FILE
				+ ": " + e);
			return;
		}
		if (configUrl == null) {
			System.out.println("Logger: no " + LOG_CONFIG_DIR + "/" + LOG_CONFIG_FILE
				+ ", the default logback configuration applies");
			return;
		}
		ILoggerFactory factory = LoggerFactory.getILoggerFactory();
		if (!(factory instanceof LoggerContext)) {
			System.out.println("Logger: slf4j is not bound to logback, " + configUrl + " is not used");
			return;
		}
		LoggerContext context = (LoggerContext)factory;
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		// reset drops the configuration logback set up on its own, so only the file's appenders
		// and levels remain.
		context.reset();
		try {
			configurator.doConfigure(configUrl);
			System.out.println("Logger: configured from " + configUrl);
		} catch (JoranException e) {
			// logback has recorded the problem in its status list; show it
			System.out.println("Logger: error in " + configUrl + ": " + e);
		}
		// This runs after a success too, because doConfigure can record warnings without throwing.
		StatusPrinter.printInCaseOfErrorsOrWarnings(context);
	}
}
