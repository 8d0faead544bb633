/*
 * Abstract access point for configuration categories exposed over JMX. It reads category info,
 * categories and their MBean attributes, writes attribute values with outcomes collected in a
 * ConfigurationUpdateResult, and gives access to the MBean server. On first call, getInstance
 * creates the single implementation by loading a runtime class by name through ObjectFactory and
 * keeps it in a static field for later calls.
 */
package com.ebay.kernel.configuration;

import com.ebay.kernel.configuration.rt.ConfigurationCategory;
import com.ebay.kernel.util.ObjectFactory;

import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class JMXConfigurationManager {
	/**
	 * Create a new JMXConfigurationManagerRt object instance
	 */
	static class ConfigurationManagerObjectFactory extends ObjectFactory {

        /**
         * Create instance of the runtime JMX configuration manager
         *
         * @return a new {@link JMXConfigurationManager} object
         */
        JMXConfigurationManager createRealObject() {
            // The implementation class is referenced only by name, so this class has no
            // compile-time reference to it; the cast below throws ClassCastException if the loaded
            // object is not a JMXConfigurationManager.
            Object o = create("com.ebay.kernel.configuration.rt.JMXConfigurationManagerRt");

            JMXConfigurationManager configurationManagerRt = (JMXConfigurationManager) o;

            return configurationManagerRt;
        }
	}
	
    /**
     * Singleton ConfigurationManager
     */
	private static JMXConfigurationManager s_instance = null;

    public static JMXConfigurationManager getInstance() {
        if (s_instance == null) {
            ConfigurationManagerObjectFactory jrtFactory = new ConfigurationManagerObjectFactory();
            s_instance = jrtFactory.createRealObject();
        }
        return s_instance;
    }

    public abstract ConfigurationCategoryInfo getConfigurationCategoryInfo(ObjectName categoryName) throws ConfigurationException;
    
    public abstract ConfigurationCategory getConfigurationCategory(ObjectName categoryName) throws ConfigurationException;

    public abstract MBeanAttributeInfo[] getAttributes(ObjectName categoryName) throws ConfigurationException;

    public abstract void setAttributeValues(ObjectName categoryName, AttributeList attList, ConfigurationManager.ConfigurationUpdateResult result);

    public abstract MBeanServer getMBeanServer();

}
