package com.ebay.kernel.calinit;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.java.CalClientConfigBean;
import com.ebay.kernel.cal.java.JavaCalService;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Starts CAL for the web application: creates the CAL client ({@link JavaCalService}) from the
 * {@link CalClientConfigBean} and installs it in {@link CalServiceFactory}. Called by name
 * (static {@link #init()}) by PrimordialInitializer when its "CalInitializer" property is true.
 * <p>
 * The initial values of the bean ("Name: value" lines: SiteViewAddr, PoolName, Environment, ...)
 * are read from the file named by the system property {@value #CONFIG_FILE_PROPERTY}, else from
 * {@value #CONFIG_FILE_NAME} under the configuration root when that file exists; otherwise the
 * bean keeps its defaults (CAL server 127.0.0.1:1118).
 */
public final class CalInitializer {

    /** System property naming the CAL client configuration file (path or URL). */
    public static final String CONFIG_FILE_PROPERTY = "com.ebay.kernel.calinit.CalClientConfigFile";

    /** The CAL client configuration file, relative to the configuration root. */
    public static final String CONFIG_FILE_NAME = "ukernelcore/CalClientConfig.txt";

    private CalInitializer() {
    }

    /**
     * Create the CAL client and install it, unless a CAL service is already installed.
     */
    public static synchronized void init() {
        // Together with synchronized, this installs at most one CAL service, even if init is
        // called twice or concurrently.
        if (CalServiceFactory.isLoaded()) {
            getLogger().log(LogLevel.INFO, "CAL service already installed: " + CalServiceFactory.getCalService());
            return;
        }
        URL configFile = findConfigFile();
        // A null configFile leaves the bean at its defaults.
        CalClientConfigBean configBean = CalClientConfigBean.createDefaultAndLoadInitialValues(configFile);
        JavaCalService calService = new JavaCalService(configBean, CalTransactionHelper.CAL_TRANSACTION_LEVEL, false);
        CalServiceFactory.setCalService(calService);
        getLogger().log(LogLevel.INFO, "CAL client installed, writing to " + configBean.getRemoteAddress()
                + (configFile == null ? "" : " (configured by " + configFile + ")"));
    }

    /**
     * @return the configuration file, or null to use the defaults
     */
    static URL findConfigFile() {
        String name = System.getProperty(CONFIG_FILE_PROPERTY);
        try {
            if (name != null && name.length() > 0) {
                if (name.indexOf(":/") > 1) {
                    return new URL(name);
                }
                // A relative path is resolved against the JVM's working directory.
                return new File(name).toURI().toURL();
            }
            URL configRoot = RuntimeContext.getConfigRoot();
            // Only a file-protocol root is checked, because existence is tested through
            // java.io.File.
            if (configRoot != null && "file".equals(configRoot.getProtocol())) {
                URL url = new URL(configRoot, CONFIG_FILE_NAME);
                if (new File(url.getPath()).isFile()) {
                    return url;
                }
            }
        } catch (MalformedURLException e) {
            // A malformed name only logs a warning; null is returned and the bean keeps its
            // defaults.
            getLogger().log(LogLevel.WARN, "bad CAL client configuration file name " + name, e);
        }
        return null;
    }

    private static Logger getLogger() {
        return Logger.getInstance(CalInitializer.class);
    }
}
