package com.ebay.kernel.logging.spi;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory that finds the LoggingProvider service.
 */
public final class LoggingProviderFactory {

    private static volatile LoggingProvider provider = null;

    private static final Logger logger = LoggerFactory.getLogger(LoggingProviderFactory.class);

    private LoggingProviderFactory() {
        // this class should not be instantiated
    }

    /**
     * Get the first LoggingProvider available as a Java Service.
     *
     * @return a LoggingProvider if one is found, otherwise <code>null</code>
     */
    public static LoggingProvider get() {
        // Double-checked locking; the volatile field makes the published provider visible to other
        // threads.
        if (provider == null) {
            synchronized (LoggingProviderFactory.class) {
                if (provider == null) {
                    // Only the first service found is used. If none is found, provider stays null
                    // and lookup is retried on every later call.
                    try {
                        Iterator<LoggingProvider> providers = ServiceLoader.load(LoggingProvider.class).iterator();
                        if (providers.hasNext()) {
                            provider = providers.next();
                        }
                    } catch (ServiceConfigurationError e) {
                        logger.info("Error finding a LoggingProvider", e);
                    }
                }
            }
        }
        return provider;
    }
}
