package com.ebay.kernel.presentation;

import java.net.URL;

/**
 * This class provides all information needed to initialize the application from
 * the presentation layer.
 */
public class PrimordialInitContext {

    private URL m_applicationRoot = null;
    private URL m_configurationRoot = null;
    /**
     * Stays null when ExternalConfigLocation is missing or blank.
     */
    private URL m_externalConfigRoot = null;
    private URL m_resourceRoot = null;
    private URL m_topLevelModulesFile = null;
    /**
     * Stays null when TopLevelSerialModulesFile cannot be found, which lets serial initialization
     * be skipped.
     */
    private URL m_topLevelSerialModules = null;

    /**
     * Returns the application root URL.
     * @return the URL
     */
    public URL getApplicationRoot() {
        return m_applicationRoot;
    }

    /**
     * Returns the configuration file root URL.
     * @return the URL
     */
    public URL getConfigurationRoot() {
        return m_configurationRoot;
    }

    /**
     * Returns the external configuration file root URL.
     * @return the URL
     */
    public URL getExternalConfigRoot() {
        return m_externalConfigRoot;
    }

    /**
     * Returns the resource root URL.
     * @return the URL
     */
    public URL getResourceRoot() {
        return m_resourceRoot;
    }

    /**
     * Returns the top level modules configuration file URL.
     * @return the URL
     */
    public URL getTopLevelModulesFile() {
        return m_topLevelModulesFile;
    }
    
    /**
     * Returns the top level serial modules configuration file URL.
     * @return the URL
     */
    public URL getTopLevelSerialModulesFile() {
        return m_topLevelSerialModules;
    }

    /**
     * Sets the application root URL.
     * @param applicationRoot the URL
     */
    public void setApplicationRoot(URL applicationRoot) {
        m_applicationRoot = applicationRoot;
    }

    /**
     * Sets the configuration file root URL.
     * @param configurationRoot the URL
     */
    public void setConfigurationRoot(URL configurationRoot) {
        m_configurationRoot = configurationRoot;
    }

    /**
     * Sets the external configuration file root URL.
     * @param externalConfigRoot the URL
     */
    public void setExternalConfigRoot(URL externalConfigRoot) {
        m_externalConfigRoot = externalConfigRoot;
    }

    /**
     * Sets the resource root URL.
     * @param resourceRoot the URL
     */
    public void setResourceRoot(URL resourceRoot) {
        m_resourceRoot = resourceRoot;
    }

    /**
     * Sets the top level modules configuration file URL.
     * @param topLevelModulesFile the URL
     */
    public void setTopLevelModulesFile(URL topLevelModulesFile) {
        m_topLevelModulesFile = topLevelModulesFile;
    }
       
    /**
     * Sets the list of top level modules that need to be serially
     * initialized.
     * @param serialModulesFile the URL
     */
    public void setTopLevelSerialModulesFile(URL serialModulesFile) {
        m_topLevelSerialModules = serialModulesFile;
    }
}
