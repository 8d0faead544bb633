package com.ebay.kernel.jsw;

import com.ebay.kernel.component.ComponentStatus;
import com.ebay.kernel.component.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Component status page of the Java Service Wrapper (JSW) that started this JVM. The wrapper
 * passes its settings to the JVM as "wrapper.*" system properties; the page lists them.
 */
public class JavaServiceWrapperComponentStatus implements ComponentStatus
{
    private static final String NAME = "Java Service Wrapper";
    private static final String ALIAS = "jsw";

    /** Set by the wrapper on every JVM it launches. */
    private static final String WRAPPER_KEY_PROPERTY = "wrapper.key";
    private static final String WRAPPER_VERSION_PROPERTY = "wrapper.version";
    private static final String WRAPPER_PREFIX = "wrapper.";

    private static JavaServiceWrapperComponentStatus s_instance;

    private JavaServiceWrapperComponentStatus()
    {
    }

    /**
     * Registers the page once.
     *
     * @throws JavaServiceWrapperRuntimeException if this JVM was not started by the wrapper
     */
    public static synchronized void init()
    {
        if (s_instance != null)
        {
            return;
        }
        // Either property is enough to show the wrapper launched this JVM.
        if (System.getProperty(WRAPPER_KEY_PROPERTY) == null
            && System.getProperty(WRAPPER_VERSION_PROPERTY) == null)
        {
            throw new JavaServiceWrapperRuntimeException("This JVM was not started by the Java Service Wrapper");
        }
        JavaServiceWrapperComponentStatus status = new JavaServiceWrapperComponentStatus();
        // s_instance is set only after registration succeeds, so a failed init may be retried.
        Registration.registerComponent(status);
        s_instance = status;
    }

    public String getName()
    {
        return NAME;
    }

    public String getAlias()
    {
        return ALIAS;
    }

    public String getStatus()
    {
        String version = System.getProperty(WRAPPER_VERSION_PROPERTY);
        return (version == null) ? "Running" : "Running (wrapper " + version + ")";
    }

    /**
     * One property map with every "wrapper.*" system property except the wrapper key, which is
     * the secret the wrapper and the JVM share.
     */
    public List getProperties()
    {
        // TreeMap keeps the properties sorted by name on the page.
        Map<String, String> props = new TreeMap<String, String>();
        Properties sysProps = System.getProperties();
        for (String name : sysProps.stringPropertyNames())
        {
            // The wrapper key is left out so the page never shows the shared secret.
            if (name.startsWith(WRAPPER_PREFIX) && !name.equals(WRAPPER_KEY_PROPERTY))
            {
                props.put(name, sysProps.getProperty(name));
            }
        }
        // The page expects a list of maps; here it is a single map.
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(1);
        result.add(props);
        return result;
    }
}
