/*
 * Starts application initialization as the first servlet the container loads. init stamps the
 * start time on the ServletContext, then builds a PrimordialInitContext by resolving JNDI
 * environment entries into file URLs: the configuration root, the application root, an optional
 * external configuration directory, the resource root, and the serial and top-level module list
 * files. It passes that context to PrimordialInitializer.init and keeps the returned initializer
 * so destroy can shut it down. Any Exception or Error is printed, reported through
 * InitErrorReporter, and stored as context attributes together with the error module, which
 * FinalizerServlet reads later; only Errors are rethrown to the container. findResource does the
 * shared work of turning one JNDI entry into a directory URL.
 */
package com.ebay.kernel.presentation;

import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.initialization.InitErrorReporter;
import com.ebay.kernel.presentation.config.ServerStatusCfg;

import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * This is the special servlet created to be run first by the Web container to
 * initialize the application. The container needs to load only this one servlet
 * to initialize the application. This servlet creates the initialization
 * context that will be used by all of the initialization processing. Exceptions
 * thrown during initialization are reported and stored on the ServletContext;
 * Errors are additionally rethrown to the web container.
 */
public class InitializerServlet extends HttpServlet {

    /**
     * These three attribute keys are package-private because FinalizerServlet reads the same
     * ServletContext attributes.
     */
    static final String INIT_ERROR_MODULE = "com.ebay.kernel.initialization.ErrorModule";
    static final String INITIALIZATION_THROWABLE = "com.ebay.kernel.initialization.Throwable";
    static final String INIT_START_TIME = "com.ebay.kernel.initialization.InitStartTime";

    /**
     * Stays null if init fails before PrimordialInitializer.init returns, so destroy skips the
     * shutdown.
     */
    private PrimordialInitializer m_initializer = null;

    private static final long serialVersionUID = -3693240900481597328L;

    /**
     * Initialize the application.
     */
    public void init(ServletConfig config) throws ServletException {

        super.init(config);

        ServletContext servletContext = config.getServletContext();

        long currentSystemTime = System.currentTimeMillis();
        synchronized (servletContext) {
            // Written before the try block, so FinalizerServlet can compute an initialization time
            // even when initialization fails.
            servletContext.setAttribute(INIT_START_TIME, new Long(currentSystemTime));
        }

        try {
            ServerStatusCfg.markInitStart();

            ConfigurationContext.getClassLoadTime();

            PrimordialInitContext primordialInitContext = createInitBootstrapContext(servletContext);

            createInitBootstrapContext(servletContext);

            // the first servlet to be run will be the one to hold the Primordial Initializer
            m_initializer = PrimordialInitializer.init(primordialInitContext);
        } catch (Exception e) {
            // After an Exception, init returns normally, so the container learns of the failure
            // only through these attributes and the report.
            e.printStackTrace();
            InitErrorReporter.reportException(e);
            servletContext.setAttribute(INITIALIZATION_THROWABLE, e);
            servletContext.setAttribute(INIT_ERROR_MODULE, RuntimeContext.getErrorModule());
        } catch (Error e) {
            e.printStackTrace();
            InitErrorReporter.reportException(e);
            servletContext.setAttribute(INITIALIZATION_THROWABLE, e);
            servletContext.setAttribute(INIT_ERROR_MODULE, RuntimeContext.getErrorModule());
            // Throw, as Errors can be indicative of serious trouble.
            throw e;
        }
    }

    /**
     * A failure to resolve a required entry surfaces as BaseRuntimeException, which init catches
     * as an Exception. The serial modules file is the only entry whose failure is tolerated.
     */
    private PrimordialInitContext createInitBootstrapContext(ServletContext servletContext)
            throws MalformedURLException {

        Context context = null;
        try {
            context = new InitialContext();
        } catch (NamingException e) {
            throw new BaseRuntimeException("Could not create InitialContext because " + e, e);
        }

        PrimordialInitContext primordialInitContext = new PrimordialInitContext();

        // read configuration directory path from web.xml.
        URL configUrl = findResource("java:comp/env/ConfigurationDirectoryLocation", context,
                servletContext);
        primordialInitContext.setConfigurationRoot(configUrl);

        // read application path from web.xml.
        try {
            // find out if 'java:comp/env/ConfigurationDirectoryLocation' is
            // a file path or an http path.
            String property = (String) context
                    .lookup("java:comp/env/ConfigurationDirectoryLocation");
            // When the configuration entry is an absolute file URL, the application root becomes
            // the web application's real path as a file URL ending in "/"; otherwise it reuses the
            // configuration root URL.
            if ((property != null) && property.startsWith("file:///")) {
                String filePath = "file:///" + servletContext.getRealPath("/");
                if (filePath != null && !filePath.endsWith("/") && !filePath.endsWith("\\")) {
                    filePath = filePath + "/";
                }
                URL appURL = new URL(filePath);
                primordialInitContext.setApplicationRoot(appURL);
            } else {
                primordialInitContext.setApplicationRoot(configUrl);
            }
        } catch (NamingException e) {
            throw new BaseRuntimeException(
                    "Could not load property with name java:comp/env/ConfigurationDirectoryLocation from web.xml because "
                            + e.getMessage(), e);
        } catch (MalformedURLException e) {
            throw new BaseRuntimeException(
                    "Could not load property with name java:comp/env/ConfigurationDirectoryLocation from web.xml because "
                            + e.getMessage(), e);
        }

        // read external configuration directory path, which is optional
        // from web.xml.
        String externalDir = null;
        try {
            // A missing entry, or one that is blank after trimming, leaves externalDir null, so no
            // external config root is set.
            externalDir = (String) context.lookup("java:comp/env/ExternalConfigLocation");
            if (externalDir != null) {
                externalDir = externalDir.trim();
                if (externalDir.length() == 0) {
                    externalDir = null;
                }
            }
        } catch (NamingException ne) {
            externalDir = null;
        }

        if (externalDir != null) {
            URL externalDirUrl = null;

            try {
                // Builds a URL with the file protocol, an empty host and the trimmed path exactly
                // as configured; a malformed value aborts initialization.
                externalDirUrl = new URL("file", "", externalDir);
            } catch (MalformedURLException e) {
                throw new BaseRuntimeException("Unable to construct URL for " + externalDir, e);
            }

            if (externalDirUrl != null) {
                primordialInitContext.setExternalConfigRoot(externalDirUrl);
            }
        }

        // now set the resource path
        URL resourceUrl = new URL(configUrl, "WEB-INF/config/resources/");
        primordialInitContext.setResourceRoot(resourceUrl);

        // read TopLevelSerialModulesFile name from web.xml
        try {
            // A missing entry or an untranslatable path throws BaseRuntimeException here; it is
            // caught, and the serial modules file is left null.
            URL topLevelSerialModulesFile = findResource(
                    "java:comp/env/TopLevelSerialModulesFile", context, servletContext);
            primordialInitContext.setTopLevelSerialModulesFile(topLevelSerialModulesFile);
        } catch (BaseRuntimeException bre) {
            // Allow for no serial modules to be defined
            System.out
                    .println("Serial Initialization was skipped because  TopLevelSerialModulesForInit.txt was not detected.");
        }

        // read TopLevelModulesFile name from web.xml
        URL topLevelModulesFileUrl = findResource("java:comp/env/TopLevelModulesFile", context,
                servletContext);
        // Unlike the serial list, a failure to find this file propagates and aborts
        // initialization.
        primordialInitContext.setTopLevelModulesFile(topLevelModulesFileUrl);

        return primordialInitContext;
    }

    private static URL findResource(String webXmlPropertyName, Context context,
            ServletContext servletContext) {

        try {
            String property;

            property = (String) context.lookup(webXmlPropertyName);

            String filePath = null;
            if ((property != null) && property.startsWith("file:///")) {
                filePath = property;
            } else {
                filePath = servletContext.getRealPath(property);
                if (filePath != null) {
                    filePath = "file:///" + filePath;
                }
            }

            if (filePath == null) {
                String err = "Servlet container cannot translate the virtual path " + property
                        + " to a real path for some reason (such as when "
                        + "the content is being made available from a .war archive).";
                throw new BaseRuntimeException(err);
            } else if (!filePath.endsWith("/") && !filePath.endsWith("\\")) {
                filePath = filePath + "/";
            }

            URL url = new URL(filePath);

            return url;

        } catch (NamingException e) {
            throw new BaseRuntimeException("Could not load property with name "
                    + webXmlPropertyName + " from web.xml because " + e.getMessage(), e);
        } catch (MalformedURLException e) {
            throw new BaseRuntimeException("Could not load property with name "
                    + webXmlPropertyName + " from web.xml because " + e.getMessage(), e);
        }
    }

    /**
     * Shuts down the initializer, if one was created.
     */
    public void destroy() {
        // The initializer is null when init failed before PrimordialInitializer.init returned.
        if (m_initializer != null) {
            m_initializer.shutdown();
        }
        super.destroy();
    }
}
