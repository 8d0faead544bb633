package com.ebay.kernel.logger;

import com.ebay.kernel.logging.spi.LoggingProvider;

import ch.qos.logback.classic.Level;

/**
 * The LoggingProvider of this application, whose slf4j binding is logback: changes the level of a
 * logback logger at run time. Found by LoggingProviderFactory as a Java service
 * (META-INF/services/com.ebay.kernel.logging.spi.LoggingProvider).
 */
public class LogbackLoggingProvider implements LoggingProvider {

	/**
	 * Sets the level of a logback logger; DEFAULT clears it, so the level is inherited again.
	 * Loggers of another slf4j binding are left as they are.
	 */
	public void setLevel(LogLevel logLevel, org.slf4j.Logger logger) {
		if (!(logger instanceof ch.qos.logback.classic.Logger)) {
			return;
		}
		// DEFAULT becomes a null level, which logback reads as unset, so the logger inherits its
		// parent's level again; every other value goes through its logback level number.
		Level level = (logLevel == LogLevel.DEFAULT) ? null : Level.toLevel(logLevel.getLogbackLevelValue());
		((ch.qos.logback.classic.Logger)logger).setLevel(level);
	}
}
