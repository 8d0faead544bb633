package com.ebay.kernel.configuration.rt;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

/**
 * Default implementation of an {@link ExternalResolver}
 * 
 */
public class ExternalResolverImpl implements ExternalResolver {

    /** <p>The name of the default properties file that contains 
     * key-value pairs meant to map Variable/Value combinations in
     * Configuration XML documents. 
     */
    public static final String DEFAULT_VARIABLE_MAP_FILE = "ConfigVariableMap.properties";

    /** <p>A Map containing Variable/Value pairs meant to be used in
     * resolving values in Configuration XML documents.</p>
     * 
     * <p>This Map is supplied or loaded at the time the
     * {@link ExternalResolverImpl} is constructed and is not replaced
     * for the lifetime of the ExternalResolverImpl instance.
     * 
     */
    private final Map m_variableMap;
    /**
     * Always ends with '/', so CONFIG_RELATIVE navigation can append a path directly.
     */
    private final String m_configDirectory;

    /**
     * Holds directories that each end with '/'; pop and peek throw EmptyStackException when
     * nothing has been pushed.
     */
    private final Stack<String> m_currentDirectoryStack = new Stack<String>();

    /**
     * This Constructor creates a new ExternalResolverImpl and specifies
     * the configDirectory, which is the directory where all DAO 
     * configuration files exist. 
     * 
     *  <p>This Constructor will check for the existence of a default
     *  variable Map for filename
     *  {@link ExternalResolverImpl#DEFAULT_VARIABLE_MAP_FILE} underneath the 
     *  configDirectory URL provided, and will automatically load it if
     *  present.
     *  
     * @param configDirectory the URL containing the directory under which all DAO
     * configuration files exist (e.g.. the BootStrap.xml file, Initializable
     * XML Documents, etc.
     * @throws InvalidParameterException is the URL provided is malformed in some way. 
     */
    public ExternalResolverImpl(URL configDirectory)
            throws InvalidParameterException {
        // The default map URL is resolved against configDirectory, treated as ending with '/'
        // so that its last segment is extended rather than replaced.
        this(configDirectory, createDefaultVariableMapUrl(configDirectory));
    }

    // Method to construct a URL to point to the default VariableMap file. 
    private static URL createDefaultVariableMapUrl(URL configDirectory)
            throws InvalidParameterException {
        try {
            // Relative resolution: "file:/conf/" and "file:/conf" both give
            // "file:/conf/ConfigVariableMap.properties".
            return new URL(configDirectory.toString().endsWith("/") ? configDirectory
                    : new URL(configDirectory.toString() + "/"), DEFAULT_VARIABLE_MAP_FILE);
        }
        catch (MalformedURLException e) {
            // Only the message is kept; the MalformedURLException itself is not attached as a
            // cause.
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * This Constructor creates a new ExternalResolverImpl and specifies
     * the configDirectory, which is the directory where all DAO 
     * configuration files exist, as well as the location of a Variable
     * mapping file.
     * 
     * @param configDirectory the URL containing the directory under which all DAO
     * configuration files exist (e.g.. the BootStrap.xml file, Initializable
     * XML Documents, etc.).
     * 
     * @param variableMapFile a URL containing a .properties file that contains
     * Variable/Value pairs definitions that are meant to resolve values in 
     * Configuration XML documents (e.g.. The classname in 
     * {@code Class name = "$(PersistentDriver)" ...} ). 
     * 
     * @throws InvalidParameterException declared for callers that pass an invalid parameter. 
     */
    public ExternalResolverImpl(URL configDirectory, URL variableMapFile)
            throws InvalidParameterException {
        // The URL is read here, during construction, and a missing or unreadable file gives an
        // empty map rather than an error.
        this(configDirectory, loadVariableMap(variableMapFile));
    }

    /**
     * This Constructor creates a new ExternalResolverImpl and specifies
     * the configDirectory, which is the directory where all DAO 
     * configuration files exist, as well as a Variable to Value map.
     * 
     * @param configDirectory the URL containing the directory under which all DAO
     * configuration files exist (e.g.. the BootStrap.xml file, Initializable
     * XML Documents, etc.
     * 
     * @param variableMap a Map containing Variable/Values pairs that are meant to be 
     * resolved in Configuration XML documents (e.g.. The classname in 
     * {@code Class name = "$(PersistentDriver)" ...} ). 
     */
    public ExternalResolverImpl(URL configDirectory, Map variableMap) {
        // Appending '/' only when it is absent keeps "a" and "a/" equivalent, so "a" plus "x.xml"
        // becomes "a/x.xml".
        String configDir = configDirectory.toString();
        if (!configDir.endsWith("/")) {
            configDir += "/";
        }
        m_configDirectory = configDir;
        // The map is stored by reference; later changes by the caller show through get().
        m_variableMap = variableMap;

    }

    /** <p>The method that loads the Variable/Value combinations that are
     * found in a given .properties file as pointed to be a given URL. The
     * Variable/Value combinations should be used to resolve variables in 
     * Configuration XML files (such as the Variable PersistentDriver in 
     * the Class tag of an Initializable document.
     * 
     * <p>If the {@link URL} provided cannot be opened or read as an
     * {@link InputStream}, an empty {@link Map} will be returned.
     * 
     * @param variablePropertyFile
     *            the file to resolve variables against (usually a .properties
     *            file and the key is the variable and value is the resolvable
     *            (real) value of the variable
     * @return a Map containing all of the Variable/Value pairs that were read
     *         from the variablePropertyFile.
     */
    private static Map loadVariableMap(URL variablePropertyFile) {
        // Open the URL as an InputStream
        try {
            // The stream is never closed on either the success or the failure path.
            InputStream inputStream = variablePropertyFile.openStream();
            Properties variableMap = new Properties();
            // Properties is a Map, so it can be returned directly; an IOException partway through
            // loading discards every entry read so far.
            variableMap.load(inputStream);
            return variableMap;
        }
        catch (IOException e) {
            // Any IOException, including a missing file, yields an empty map, so every later
            // lookup returns null.
            return new HashMap();
        }
    }

    /**
     * Returns null for an unknown variable; a non-String value in the map causes a
     * ClassCastException.
     */
    @Override
	public String get(String variableName) {
        return (String) m_variableMap.get(variableName);
    }

    @Override
	public void pushCurrentDirectory(String currentDirectory) {
        // make sure the currentDirectory ends with a '/'.
        String dir = currentDirectory;
        // Adds '/' only when it is missing, so pushing "dir" or "dir/" stores the same entry.
        if (!currentDirectory.endsWith("/")) {
            dir += "/";
        }
        m_currentDirectoryStack.push(dir);
    }

    @Override
	public String popCurrentDirectory() {
        // Throws EmptyStackException if there were more pops than pushes.
        String dir = m_currentDirectoryStack.pop();
        return dir;
    }

    @Override
	public String getCurrentDirectory() {
        // Throws EmptyStackException when no directory has been pushed.
        String dir = m_currentDirectoryStack.peek();
        return dir;
    }

    /**
     * Joins strings only; "..", duplicate slashes and URL syntax are left unchanged.
     */
    @Override
	public String navigate(DirectoryType directoryType, String path) {
        // take care of the standard cases...
        if (directoryType.equals(DirectoryType.ABSOLUTE)) {
            // an absolute path is returned unchanged.
            return path;
        }
        // m_configDirectory already ends with '/', so a path that starts with '/' ends up with a
        // double slash.
        if (directoryType.equals(DirectoryType.CONFIG_RELATIVE)) {
            return m_configDirectory + path;
        }
        if (directoryType.equals(DirectoryType.CURRENT_DIRECTORY_RELATIVE)) {
            // Requires a prior pushCurrentDirectory, because peek throws on an empty stack.
            String currentDir = getCurrentDirectory();
            String fullPath = currentDir + path;
            return fullPath;
        }
        // should never happen.
        throw new RuntimeException("unknown directory type of '" + directoryType
                + "'");
    }

}
