package com.ebay.kernel.configuration;

import com.ebay.kernel.bean.configuration.PropertyChangeHistory;
import com.ebay.kernel.configuration.dao.rt.ConfigurationDAOException;
import com.ebay.kernel.configuration.rt.ConfigurationCategory;
import com.ebay.kernel.configuration.rt.InvalidParameterException;
import com.ebay.kernel.util.ObjectFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.management.NotificationFilter;
import javax.management.ObjectName;

/**
 * This ConfigrationManager class has the interfaces that you can call.
 *
 *
 */
@SuppressWarnings("rawtypes")
public abstract class ConfigurationManager {

    //
    // Singleton.
    //
    /**
     * The singleton object
     */
    private static ConfigurationManager s_instance = null;

    /**
     * Configuration Manager's ObjectFactory. It creates the runtime
     * implementation of ConfigurationManager.
     */
    static class ConfigurationManagerObjectFactory extends ObjectFactory {
        ConfigurationManagerObjectFactory()
        {
            super();
        }

        /**
         * @return the real ConfigurationManager object
         */
        ConfigurationManager createRealObject()
        {
            // The implementation is named by a class-name string, so this abstract class has no
            // compile-time dependency on it.
            Object o = create("com.ebay.kernel.configuration.rt.ConfigurationManagerRt");
            // If the created object does not extend ConfigurationManager, this throws
            // ClassCastException.
            ConfigurationManager realObject = (ConfigurationManager) o;
            return realObject;
        }
    }

    /**
     * @return The singleton object of this class.
     */
    public static ConfigurationManager getInstance()
    {
        // Created on the first call, and later calls return the same object. If creation yields
        // null, the next call tries again.
        if (s_instance == null)
        {
            ConfigurationManagerObjectFactory factory = new ConfigurationManagerObjectFactory();
            // Every static caller, including ConfigurationHelper, gets this single object.
            s_instance = factory.createRealObject();
        }
        
        return s_instance;
    }

    /**
     * Get the details of the current configuration category with the given
     * configuration category id. This method does not return the attributes
     * defined in the category. The configuration category interface has a
     * method to query the attributes, so the user should create the category
     * object from this method and then use that object to query its
     * attributes.
     *
     * @param configCategoryId The id of the configuration category.
     * @return the matching ConfigurationCategoryInfo object from the list.
     * @throws ConfigurationException
     */
    public abstract ConfigurationCategoryInfo getConfigurationCategoryInfo(
            String configCategoryId) throws ConfigurationException;

    /**
     * Get the attribute defined in the given configuration category.
     *
     * @param configCategoryId The id of the configuration category.
     * @return the list of attributes in the configuration category.
     * @throws ConfigurationException
     */
    public abstract ConfigurationAttributeList getAttributes(
            String configCategoryId) throws ConfigurationException;

    /**
     * Get ids of selected configuration category.
     * <p/>
     * Note: If you want to check partial of group name, you need to add "*"
     * before and after what sub string you want to be included the returned
     * array.
     *
     * @param groupName The name of the group this configuration is greated.
     * @param partial If you want to check for partial of groups name.
     * @throws ConfigurationException
     */
    public abstract Collection<String> getConfigurationCategoryIdsInGroup(
            String groupName, boolean partial) throws ConfigurationException;

    /**
     * Get ids of selected configuration category.
     * <p/>
     * Note: If you want to get all, set all = true
     *
     * @param all whether you want to get all configuration categories.
     */
    public abstract Collection<String> getConfigurationCategoryIds(boolean all);

    /**
     * Get the value of the specified attribute in the specified configuration
     * category.
     *
     * @param configCategoryId The id of the configuration category.
     * @param attributeName The name of the attribute.
     * @return Value of attribute is obtained from right ConfigurationDAO.
     * @exception ConfigurationException
     */
    public abstract Object getAttributeValue(String configCategoryId,
            String attributeName) throws ConfigurationException;

    /**
     * Remove the value of the specified attribute in the specified
     * configuration category.
     *
     * @param configCategoryId The id of the configuration category.
     * @param attributeName The name of the attribute.
     * @exception ConfigurationException
     */
    public abstract void removeAttribute(String configCategoryId,
            String attributeName) throws ConfigurationException;

    /**
     * Get the values of all the specified attributes from the specified
     * configuration category.
     *
     * @param configCategoryId The id of the configuration category.
     * @param attributeName list: Name of the attributes.
     * @return value list: The value list of the attribute list. The ordering of
     *         the array is same as the array of the name.
     * @exception ConfigurationException
     */
    public abstract Object[] getAttributeValues(String configCategoryId,
            String[] attributeName) throws ConfigurationException;

    /**
     * Call this method to update the value of the given attribute in the given
     * configuration category. If the given category id or the attribute name
     * does not exist, a ConfigurationException would be thrown. The special
     * thing with this method is - it does all the conversion for you - from
     * String to Object.
     *
     * @param configCategoryId The id of the configuration category.
     * @param attribute The attribute to be set.
     * @throws ConfigurationException
     */
    public abstract void setAttributeValue(String configCategoryId,
            ConfigurationAttribute attribute) throws ConfigurationException,
            javax.management.AttributeNotFoundException;

    /**
     * Call this method to update the value of the given attribute in the given
     * configuration category. If the given category id or the attribute name
     * does not exist, a ConfigurationException would be thrown. The special
     * thing with this method is - it does all the conversion for you - from
     * String to Object.
     *
     * @param configCategoryId The id of the configuration category.
     * @param attribute The attribute to be set.
     * @param persist Whether this new value should be persisted.
     * @throws ConfigurationException
     */
    public abstract void setAttributeValue(String configCategoryId,
            ConfigurationAttribute attribute, boolean persist)
            throws ConfigurationException, javax.management.AttributeNotFoundException;

    /**
     * Call this method to update the values of all the given attributes in the
     * given configuration category. Also, these changes are not persisted. If
     * different values of the same attribute are sent more than once in the
     * list, the last one wins.
     *
     * @param configCategoryId The id of the configuration category.
     * @param attributeList The attributes to be set.
     * @return ConfigurationAttributeList: List of the attributes that has
     *         changed.
     * @throws ConfigurationException
     */
    public abstract ConfigurationAttributeList setAttributeValues(
            String configCategoryId, ConfigurationAttributeList attributeList)
            throws ConfigurationException;

    /**
     * Call this method to update the values of all the given attributes in the
     * given configuration category.
     *
     * @param configCategoryId The id of the configuration category.
     * @param attributeList The attributes to be set.
     * @param persist Whether this new value should be persisted.
     * @throws ConfigurationException
     */
    public abstract ConfigurationAttributeList setAttributeValues(
            String configCategoryId, ConfigurationAttributeList attributeList,
            boolean persist) throws ConfigurationException;

    /**
     * Call this method to update the values of all the given attributes in the
     * given configuration category.
     *
     * @param configCategoryId The id of the configuration category.
     * @param attributeList The attributes to be set.
     * @param persist Whether this new value should be persisted.
     * @param updateResult receives the changed attributes and any exceptions.
     */
    public abstract void setAttributeValues(String configCategoryId,
            ConfigurationAttributeList attributeList, boolean persist,
            ConfigurationUpdateResult updateResult);

    /**
     * Adds a configuration listener to listen to the category specified.
     *
     * @param listener an Object of type ConfigurationListener
     * @param configCategoryId a String representing the category
     * @throws ConfigurationException
     */
    public abstract void addConfigurationListener(
            ConfigurationListener listener, String configCategoryId)
            throws ConfigurationException;

    /**
     * This method loads configuration category into config managers's database
     * on RT side. Remember this method just simply loads parameters into
     * configuration category in ConfigManagerRT. If correspondeing control
     * listener for this category is interested in these parameters, it needs to
     * register to the configuration category. Here config manager only takes
     * care of to load the configuration category to ConfigManagerRT. It has
     * nothing to do with actual states change on client side.
     *
     * @param fileUrl Configuration file to be loaded.
     * @throws ConfigurationException
     */
    public abstract void loadConfigFile(URL fileUrl, String configCategoryId)
            throws ConfigurationException;

    /**
     * This method remove configuration listener from the configuration
     * category.
     *
     * @param listener an Object of type ConfigurationListener
     * @param configCategoryId String
     * @throws ConfigurationException
     */
    public abstract void removeConfigurationListener(
            ConfigurationListener listener, String configCategoryId)
            throws ConfigurationException;

    /**
     * This method will invoke the requested operation on the specified MBean
     * that is contained in the specified configuration category. The operation
     * shall be the same as the operations exposed in the MBean's interface. The
     * parms should be of type Object[]. The signature will tell the operation
     * signature in form of Class[]. NULL might not be passed in the param
     * array. Null.class shoule be passed in this case. The configCategoryId
     * tells which configuration category to invoke this operation. This is
     * just a pass-through operation from Configuration Manager to other MBeans
     * that are specified in the configuration category.
     *
     * @param mbeanName The name of the target MBean.
     * @param operationName The name of the operation to be invoked.
     * @param params An array containing the parameters to be set when the
     *            operation is invoked.
     * @see java.lang.Object
     * @param signature An array containing the signature of the operation.
     * @throws ConfigurationException
     * @return Object: The result returned by the operation, which represents
     *         any object returned by the method, null if the return type is
     *         void.
     */
    public abstract Object invoke(ObjectName mbeanName, String operationName,
            Object[] params, String[] signature) throws ConfigurationException;

    /**
     * This method is used by clients (control listener) to register as a
     * configuration listener and recieve notifications from modelmb listener.
     *
     * @param mbeanName The name of the target MBean.
     * @param listener an Object of type ConfigurationListener
     * @param filter a Notification Filter
     * @throws ConfigurationException
     */
    public abstract void addConfigurationListener(ObjectName mbeanName,
            ConfigurationListener listener, NotificationFilter filter)
            throws ConfigurationException;

    /**
     * This method is used to create a configuration category
     *
     * @param categoryInfo
     * @throws ConfigurationException
     */
    public abstract void createConfigurationCategory(
            ConfigurationCategoryInfo categoryInfo, String parentId)
            throws ConfigurationException;

    /**
     * This method sets the configuration validator class on the category
     *
     * @param configCategoryId
     * @param ConfigurationHandlerClass
     * @throws ConfigurationException
     */
    public abstract void
            setConfigCategoryValidator(
                    String configCategoryId,
                    String ConfigurationHandlerClass)
                    throws ConfigurationException;

    /**
     * This method returns the configuration category with the given id
     *
     * @param configCatrgoryClass
     * @throws ConfigurationException
     */
    public abstract ConfigurationCategory getConfigurationCategory(
            String configCatrgoryClass) throws ConfigurationException;

    /**
     * This method resets the persist policy of the category
     *
     * @param configCatrgoryClass
     * @param persitPolicy
     * @throws ConfigurationException
     */
    public abstract void resetPersitPolicy(
            String configCatrgoryClass,
            String persitPolicy) throws ConfigurationException;

    /**
     * This method loads default property overrides for the specified category
     *
     * @param configcatId
     * @param fileUrl
     * @return Map propsWithInvalidProps
     * @throws InvalidParameterException
     * @throws ConfigurationDAOException
     */
    public abstract Map loadDefaultOverrides(String configcatId, URL fileUrl)
            throws InvalidParameterException, ConfigurationDAOException;

    /**
     * This method unregisters a configuration category on RT side.
     *
     * @param categoryId
     * @throws ConfigurationException
     */
    public void unregisterConfigCategory(String categoryId)
            throws ConfigurationException
    {
        // This default throws an unchecked exception, not the declared ConfigurationException. A
        // caller catching only ConfigurationException will not catch it. Implementations that
        // support unregistering override this method.
        throw new UnsupportedOperationException(
                "Unsupported method ConfigurationManager.unregisterConfigCategory!");
    }

    /**
     * This method unloads a configuration category file on RT side.
     * Just simply unload configuration file. It is different from unregister a
     * config category, config category can still receive configurations from
     * other sources.
     *
     * @param configCategoryFileUrl The URL of the file that is loaded with the
     *            configuration in first place.
     * @throws ConfigurationException
     */
    public void unloadConfigCategoryFile(URL configCategoryFileUrl)
            throws ConfigurationException
    {
        // As with unregisterConfigCategory, this default throws an unchecked exception unless the
        // implementation overrides it.
        throw new UnsupportedOperationException(
                "Unsupported method ConfigurationManager.unloadConfigCategoryFile!");
    }

    /**
     * Return value for ConfigurationManager.setAttributeValues.
     */
    public class ConfigurationUpdateResult
    {
        /**
         * Store any exceptions during the update process.
         */
        private Collection<ConfigurationException> exceptions = new ArrayList<ConfigurationException>();

        /**
         * Store changed values.
         */
        private ConfigurationAttributeList changedList;

        /**
         * Store configuration change history
         */
        private Map<String, PropertyChangeHistory> changeHistoryMap;

        /**
         * Add an exception for this Configuration.
         *
         * @param e
         */
        public void add(ConfigurationException e) {
            // Exceptions only accumulate and are never cleared. The ArrayList keeps insertion
            // order, which ConfigurationHelper relies on when it throws the first one. There is no
            // synchronization, so one result should not be filled from several threads.
            exceptions.add(e);
        }

        /**
         * Set the list of changed attributes,
         *
         * @param changedList
         */
        public void set(ConfigurationAttributeList changedList) {
            // Replaces any earlier list. Null is accepted, and get() returns null until this is
            // called. ConfigurationHelper reads get() after setAttributeValues to decide which
            // change histories to record, so implementations report changed attributes through
            // this method.
            this.changedList = changedList;
        }

        /**
         * @return the list of exceptions
         */
        public Collection<ConfigurationException> getExceptions() {
            // Returns the live collection, not a copy. It is never null, and an empty collection
            // means no failure was recorded.
            return exceptions;
        }

        /**
         * @return the changed list
         */
        public ConfigurationAttributeList get() {
            // Null until set is called. ConfigurationHelper checks for null before iterating.
            return changedList;
        }

        /**
         * Set configuration change history.
         *
         * @param changeHistoryMap
         */
        public void setConfigChangeHistory(
                Map<String, PropertyChangeHistory> changeHistoryMap) {
            // The map is stored as given. Later changes made by the caller are visible through
            // getConfigChangeHistory.
            this.changeHistoryMap = changeHistoryMap;

        }

        /**
         * Get configuration change history.
         *
         * @return the change history by attribute name
         */
        public Map<String, PropertyChangeHistory> getConfigChangeHistory() {
            // Null until setConfigChangeHistory is called.
            return changeHistoryMap;
        }
    }
}
