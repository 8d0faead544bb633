package com.ebay.kernel.logging.spi;

import com.ebay.kernel.logger.LogLevel;

import org.slf4j.Logger;

/**
 * Service-based log-related APIs that should be implemented by containers or
 * other components that have control over the log configuration.
 */
public interface LoggingProvider {

    /**
     * Set the LogLevel for the given Logger.
     *
     * @param logLevel the new LogLevel
     * @param logger the Logger
     */
    void setLevel(LogLevel logLevel, Logger logger);
}
