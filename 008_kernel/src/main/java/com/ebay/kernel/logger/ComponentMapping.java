/*
 * Maps component names to lists of package prefixes read from a properties resource. getInstance
 * builds one shared instance on first use and loads "ComponentMapping.properties" from
 * "config/ukernelcore" through init and parseProp. Each property value is split on ";" and each
 * part is trimmed. getSubsystems returns the stored list for a name, or falls back to the name
 * alone. clear drops the shared instance, so the next getInstance call reloads the resource.
 */
package com.ebay.kernel.logger;

import com.ebay.kernel.resource.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ComponentMapping {
    private static final String DEFAULT_RESOURCE_NAME = "ComponentMapping.properties";
    private static final String PROP_VALUE_DELIMITER = ";";

    private static ComponentMapping s_mComponentMapping = null;

    private Map m_mComponents = new HashMap();

    private ComponentMapping() {
    }

    public static void clear() {
        s_mComponentMapping = null;
    }

    public static ComponentMapping getInstance() {
        if (s_mComponentMapping == null) {
            s_mComponentMapping = new ComponentMapping();
            // If the resource is missing or parsing throws, the instance is still kept and its map
            // stays empty, so every component maps only to itself.
            s_mComponentMapping.init();
        }
        return s_mComponentMapping;
    }

    void init() {
        try {

            Properties props = ResourceUtil.getResourceAsProperties("config/ukernelcore", DEFAULT_RESOURCE_NAME);
            if (props == null) {
                return;
            }


            parseProp(props);
        } catch (Exception e) {
            System.out.println("init error");
            e.printStackTrace();
        }
    }

    static Properties loadProperties(InputStream inputStream) throws IOException {
        Properties properties = new Properties();

        properties.load(inputStream);

        return properties;
    }

    /* for component request, return all the package names defined for that component */
    public List getSubsystems(String component) {
        // For example, "search=com.a.search; com.a.query" gives ["com.a.search","com.a.query"],
        // and an unknown "foo" gives ["foo"].
        List list = (List) m_mComponents.get(component);
        if (list == null) {
            list = new LinkedList();
            list.add(component);
        }
        return list;
    }


    public void parseProp(Properties prop) {

        Enumeration names = prop.propertyNames();

        while (names.hasMoreElements()) {
            String compName = (String) names.nextElement();
            String pkgs = prop.getProperty(compName);
            List listPkgs = new LinkedList();
            // StringTokenizer skips empty runs between delimiters, so an empty value stores an
            // empty list and getSubsystems then returns no prefixes instead of the fallback.
            StringTokenizer st = new StringTokenizer(pkgs, PROP_VALUE_DELIMITER);
            int i = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                listPkgs.add(token);
                i++;
            }

            // A later parseProp call replaces the list for any key it contains and keeps the keys
            // it lacks.
            m_mComponents.put(compName, listPkgs);
        }

    }

}
