/*
 * Holds external configuration properties read once from ExternalConfig.properties, plus overrides
 * injected at runtime. The reading happens in the constructor of the eagerly created singleton,
 * which copies trimmed values into m_extProp and uses the nonsticky system property to decide
 * whether changes may be written back. getProperty checks injected overrides first, then the file
 * values. storeProperty acts only in nonsticky mode and only on a key that came from the file, and
 * it rewrites the whole file from m_extProp, so injected overrides never reach the file.
 */
package com.ebay.kernel.configuration;

import com.ebay.kernel.context.RuntimeContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ExternalConfiguration {

    private static final String FILE_NAME = "ExternalConfig.properties";
    private final static String NONSTICKY_PROP = "com.ebay.kernel.configuration.ext.nonsticky";
    private final static ExternalConfiguration s_instance = new ExternalConfiguration();
    
    /**
     * When true, storeProperty does nothing at all, either in memory or on disk.
     */
    private boolean steaky = true;
    private Map<String, String> m_extProp = null;
    private final Map<String, String> m_injectedProp = new ConcurrentHashMap<String, String>();

    public synchronized static ExternalConfiguration getInstance() {
        return s_instance;
    }

    /**
     * Injected values shadow file values, and a name found in neither map returns null.
     */
    public String getProperty(String name) {
        String result = m_injectedProp.get(name);
        if (result == null) {
            return m_extProp.get(name);
        }
        return result;
    }

    private ExternalConfiguration() {
        Properties props = getExternalConfigProp();
        // ConcurrentHashMap rejects null keys and values; Properties, as a Hashtable, never holds
        // nulls, so this copy cannot fail on them.
        m_extProp = new ConcurrentHashMap<String, String>(props.size());

        for (Map.Entry<Object, Object> e : props.entrySet()) {
            String name = (String) e.getKey();
            String value = (String) e.getValue();
            // Trailing spaces are removed, so "30 " is stored as "30"; keys are kept as given.
            if (value != null) {
                value = value.trim();
            }
            m_extProp.put(name, value);
        }

        String nonSteaky = System.getProperty(NONSTICKY_PROP);
        // Only the value "true", in any case, enables write-back; an unset property leaves the
        // instance sticky.
        steaky = !"true".equalsIgnoreCase(nonSteaky);
    }

    /**
     * Inserts the properties read from the given map to the external properties.
     * Both the name and value should not be null.
     *
     * @param properties properties
     */
    public void insert(Properties properties) {
        if (properties == null) {
            return;
        }

        for (Map.Entry<Object, Object> entry : properties .entrySet()) {
            // Null pairs are skipped because ConcurrentHashMap cannot hold them; a later insert
            // with the same name overwrites an earlier one.
            if (entry.getKey() != null && entry.getValue() != null) {
                m_injectedProp.put((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    /**
     * Inserts the properties read from the given map to the external properties.
     * Both the name and value should not be null.
     *
     * @param properties properties
     */
    public void insert(Map<String, String> properties) {
        if (properties == null) {
            return;
        }

        for (Map.Entry<String, String> entry : properties .entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                m_injectedProp.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Inserts a single name/value pair to the external properties.
     * The name should not be null; a null value is ignored.
     *
     * @param name name
     * @param value value
     */
    public void insert(String name, String value) {
        // Unlike the map forms, a null name is an error here, while a null value is ignored
        // silently.
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if (value == null) {
            return;
        }
        m_injectedProp.put(name, value);
    }

    private static Properties getExternalConfigProp() {
        // A null URL or a missing file yields empty Properties, so every file-based lookup returns
        // null.
        URL url = RuntimeContext.getExternalConfigPathOld("ext", true, FILE_NAME);
        Properties p = new Properties();
        if (null != url) {
            File file = new File(url.getFile());
            if (file.exists()) {
                System.out.println("Loading external configuration properties from " + file.toString());
                InputStream inputStream = null;
                try {
                    inputStream = url.openStream();
                    p.load(inputStream);
                } catch (Exception e) {
                    // Load errors go only to stderr; the instance is still created with whatever
                    // entries were loaded.
                    System.err.println("Error loading external configuration properties from '" + file.toString() + "' - " + e.toString());
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
        }

        return p;
    }

    public void storeProperty(String categoryName, String key, Object value) {
        if (!(steaky) && key != null && value != null) {
            String compositeName = categoryName + '.' + key;
            // Only names already present are written: category "Foo" and key "bar" update Foo.bar
            // only if that name exists, and new names are ignored.
            if (m_extProp.containsKey(compositeName)) {
                // The in-memory value changes before the file write, so it stays changed even if
                // the write below fails.
                m_extProp.put(compositeName, value.toString());
                Properties p = new Properties();
                for (Map.Entry<String, String> entry : m_extProp.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        p.setProperty(entry.getKey(), entry.getValue());
                    }
                }
                // m_extProp is updated, so getProperty returns the new value. Each write
                // starts from the current values, including earlier stored changes.
                p.setProperty(compositeName, value.toString());
                
                // serialize writes to the external properties file
                synchronized (this) {
                    FileOutputStream fos = null;
                    URL url = null;
                    try {
                        url = RuntimeContext.getExternalConfigPathOld("ext", true, FILE_NAME);
                        // FileOutputStream truncates the file and store writes every entry from
                        // the snapshot, so the file is fully rewritten each time and its original
                        // comments and layout are not kept.
                        fos = new FileOutputStream(new File (url.getFile()));
                        p.store(fos, null);
                    } catch (Exception e) {
                        // Write failures are only printed, and the caller gets no exception.
                        System.err.println("Error storing external configuration properties to '" + url + "' - " + e.toString());
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
    }

}
