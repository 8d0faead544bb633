package com.ebay.kernel.configuration.rt;

import com.ebay.kernel.configuration.ConfigurationAttribute;
import com.ebay.kernel.configuration.ConfigurationAttributeList;
import com.ebay.kernel.configuration.ConfigurationCategoryInfo;
import com.ebay.kernel.configuration.ConfigurationException;
import com.ebay.kernel.configuration.ConfigurationListener;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.configuration.dao.rt.ConfigurationCategoryDAO;
import com.ebay.kernel.configuration.dao.rt.ConfigurationCategoryXmlDAO;
import com.ebay.kernel.configuration.dao.rt.ConfigurationDAOException;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
  * This class is the implementation of the ConfigurationManager in a runtime
  * via JMX.
  * <br><br>
  *
 */
public class ConfigurationManagerRt extends ConfigurationManager {

    private static final String OBJECT_NAME_TYPE = "type=ConfigurationMBean";
    private static final String OBJECT_NAME_ORDER = "order";
    private static final String OBJECT_NAME_GROUP = "group";
    private static final String OBJECT_NAME_LAYER = "layer";
    private static final String OBJECT_NAME_SITE_OPS = "siteOpsCommand";
    private static final String OBJECT_NAME_ALIAS = "alias";
    private static final String OBJECT_NAME_INITIALIZABLE = "initializable";

    private MBeanServer m_mbeanServer = null;
    /**
     * This is static, so load order is counted across all manager instances. It becomes the
     * "order" key property used for loaded-order sorting.
     */
    private volatile static int m_loadOrder = 0;

    /**
     * Simple class to control allow thread local based ability to turn on/off
     * persistence. Persistence implicitly is defaulted to on.
     */
    private static class ThreadPersistence {
        /**
         * Each thread starts with persistence on. turnOff and turnOn change the flag for the
         * calling thread only.
         */
        private ThreadLocal m_threadLocal = new ThreadLocal () {
            protected Object initialValue() {
                return Boolean.TRUE;
            }
        };

        public Boolean shouldPersist() {
            return (Boolean) m_threadLocal.get();
        }

        public void turnOff() {
            m_threadLocal.set(Boolean.FALSE);
        }

        public void turnOn() {
            m_threadLocal.set(Boolean.TRUE);
        }
    }

    /**
     * One instance per manager. Its per-thread flag is read at each attribute set.
     */
    private ThreadPersistence m_threadPersistence = new ThreadPersistence();

    /** Default constructor. */
    public ConfigurationManagerRt(){}

    /** Loads config categories from an xml file. */
    public void loadConfigFile(URL configFileUrl, String inLayer) throws ConfigurationException {
        // A null layer is stored as "NoLayer", so every category carries a queryable layer key.
        String layer = (inLayer == null)? "NoLayer" : inLayer;

        // Convert the URL to a list of ConfigurationCategories using the XML DAO.
        ConfigurationCategoryDAO dao = new ConfigurationCategoryXmlDAO(false);

        try {
            dao.setExternalResolver(getExternalResolver());
        } catch (InvalidParameterException e1) {
            throw new ConfigurationException(e1.getMessage(),e1);
        }

        dao.setUrl(configFileUrl);

        // Every category in the file becomes an MBean. An empty list is rejected with
        // IllegalArgumentException by createMBeans.
        List configCategoryList = dao.loadConfigurationCategoryList();

        addConfigurationCategories(configCategoryList,layer);
    }

    /** jmx operation to loading default values from file */
    public Map loadDefaultOverrides(String categoryId, URL file) throws InvalidParameterException, ConfigurationDAOException {
        // This DAO reads the given file as a regular, non-temporary file.
        ConfigurationCategoryXmlDAO dao = new ConfigurationCategoryXmlDAO(file,
                getExternalResolver(),
                /* tempFile= */false);

        Map result = dao.loadDefaultValues(categoryId);
        return result;
    }

    /**
     * This never returns null. It returns a resolver rooted at the config root when one is set,
     * and a NullExternalResolver otherwise. A new resolver is built on each call.
     */
    static ExternalResolver getExternalResolver() throws InvalidParameterException {
        ExternalResolver resolver = null;
        if (RuntimeContext.getConfigRoot() != null) {
            resolver = new ExternalResolverImpl(RuntimeContext.getConfigRoot());
        } else {
            resolver = new NullExternalResolver();
        }
        return resolver;
    }

     /** Adds config categories taken from an xml file. */
    protected void addConfigurationCategories(List configCategories,
        String layer
        ) throws ConfigurationException {

        createMBeans(configCategories,layer);
    }

    /**
     * This starts at 1 and advances on every MBean creation attempt, including ones later rejected
     * as duplicates. Order numbers can therefore have gaps.
     */
    protected int nextLoadOrder() {
        m_loadOrder++;
        return m_loadOrder;
    }

    // ---------- Information API ---------- //

    /** Get a specific configuration category. */
    public synchronized ConfigurationCategory getConfigurationCategory(String configCategoryId) throws ConfigurationException {
        if (configCategoryId == null || configCategoryId.trim().length() == 0) {
            throw new IllegalArgumentException("Configuration Category ID is blank.");
        }

        ConfigurationCategory configCategory = null;

        ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);

        if (objectName != null) {
            try {

                MBeanServer mbeanServer = getMBeanServer();

                if (!mbeanServer.isRegistered(objectName)) {
                    throw new Exception("MBean " + objectName + " does not exist.");
                }

                configCategory = (ConfigurationCategory)mbeanServer.invoke(objectName,"getConfigurationCategory",null,null);

            } catch (Exception e) {
                throw new ConfigurationException("Cannot get attributes for MBean " + configCategoryId + "\n. " + e.toString(), e);
            }
        }

        return configCategory;
    }

    /** Get a specific configuration category info object. */
    public ConfigurationCategoryInfo getConfigurationCategoryInfo(String configCategoryId) throws ConfigurationException {

        ConfigurationCategory configCategory = getConfigurationCategory(configCategoryId);
        ConfigurationCategoryDAO dao = configCategory.getDAO();
        String daoURL = "unspecified";
        // String concatenation is used here. A DAO with a null URL shows as "null", while no DAO
        // at all shows as "unspecified".
        if(dao!=null) {daoURL = ""+dao.getUrl();}

        ConfigurationCategoryInfo info =
            new ConfigurationCategoryInfo(
                configCategory.getId(),
                configCategory.getAlias(),
                configCategory.getGroup(),
                configCategory.isPersistent(),
                configCategory.isSiteOperationsCommand(),
                configCategory.getValidatorClassName(),
                configCategory.getDescription(),
                configCategory.getTimeStamp(),
                daoURL);
        // The dynamic flag is not a constructor argument, so it is set separately.
        info.setDynamic(configCategory.isDynamic());
        return info;
    }

    /** Returns attributes for a given category. */
    public ConfigurationAttributeList getAttributes(String configurationId) throws ConfigurationException {

        ConfigurationCategory configCategory = getConfigurationCategory(configurationId);
        return configCategory.getAttributes();
    }

    /** Gets the value of a specific attribute. */
    public Object getAttributeValue(String configCategoryId, String attribute) throws ConfigurationException {
        if (configCategoryId == null || configCategoryId.trim().length() == 0) {
            throw new IllegalArgumentException("Configuration Category ID is blank.");
        }

        if (attribute == null || attribute.trim().length() == 0) {
            throw new IllegalArgumentException("Attribute is null.");
        }

        Object value = null;

        try {

            // The lookup is inside the try, so an unknown category surfaces as a
            // ConfigurationException wrapping the lookup error.
            ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
            value = getMBeanServer().getAttribute(objectName,attribute);

        } catch (AttributeNotFoundException e) {
            throw new com.ebay.kernel.configuration.AttributeNotFoundException("Unable to getAttributeValue "
            	+ attribute
            	+ " from ConfigurationCategory.ID " + configCategoryId
            	+ " because : "
            	+ e.getClass().getName() + " : " + e.toString(),e);
        } catch (Exception e) {
            throw new ConfigurationException("Unable to getAttributeValue "
            	+ attribute
            	+ " from ConfigurationCategory.ID " + configCategoryId
            	+ " because : "
            	+ e.getClass().getName() + " : " + e.toString(),e);
        }

        return value;
    }

    /** Gets values of a set of specific attributes. */
    public Object[] getAttributeValues(String configCategoryId, String[] attributes) throws ConfigurationException {

        if (configCategoryId == null || configCategoryId.trim().length() == 0) {
            throw new IllegalArgumentException("ConfigurationCategory ID is blank.");
        }

        if (attributes == null) {
            throw new IllegalArgumentException("Attribute List is null.");
        }

        // Values come back in the same order as the names. The first failing attribute aborts the
        // whole call with no partial result, and an empty name array gives an empty result.
        Object[] values = new Object[attributes.length];
        int n = attributes.length;

        for (int i=0; i<n; i++) {
            values[i] = getAttributeValue(configCategoryId,attributes[i]);
        }

        return values;
    }

    /** Remove the attributes from the persisted xml file for a given category ID*/
    public void removeAttribute(String configCategoryId, String attributeName) throws ConfigurationException {

        if (configCategoryId == null || configCategoryId.trim().length() == 0) {
            throw new IllegalArgumentException("Configuration Category ID is blank.");
        }

        if (attributeName == null || attributeName.trim().length() == 0) {
            throw new IllegalArgumentException("Attribute name is blank.");
        }

            // An unknown category throws here. The null check only covers a null returned by the
            // MBean.
            ConfigurationCategory ccategory = getConfigurationCategory(configCategoryId);
            if( ccategory != null) {
                    ccategory.removeAttribute(attributeName);
            }
    }


    // ---------- Modification API ---------- //

    /** Sets a specific attribute for a given category. */
    public void setAttributeValue(String configCategoryId, ConfigurationAttribute attribute) throws ConfigurationException {

        // Listeners are notified by default.
        setAttributeValue(configCategoryId, attribute, true);
    }

    /** Sets a specific attribute for a given category. */
    public void setAttributeValue(String configCategoryId, ConfigurationAttribute attribute,
        boolean notify) throws ConfigurationException {

        if (configCategoryId == null || configCategoryId.trim().length() == 0) {
            throw new IllegalArgumentException("Configuration Category ID is blank.");
        }

        if (attribute == null) {
            throw new IllegalArgumentException("Attribute is null.");
        }

        try {
            ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
            // The third parameter carries the calling thread's persistence flag. This lets a set
            // done inside doWorkWithPersistenceOff tell the MBean not to persist.
            Object[] params = {attribute, notify ? Boolean.TRUE:Boolean.FALSE, m_threadPersistence.shouldPersist()};
            String[] signature = { ConfigurationAttribute.class.getName(), Boolean.class.getName() };
            invoke(objectName,"setAttribute",params,signature);
        } catch (Exception e) {
            // The attribute was checked for null above, so the message can safely use its name and
            // value.
            throw new ConfigurationException("Cannot set attribute " +
                attribute.getName() + "=" + attribute.getValue() + ": " + e.toString(), e);
        }
    }


    /**
     * The category is stored only when the attribute exists and resetPersistPolicy reports true.
     * An unknown attribute name does nothing.
     */
    public void resetPersitPolicy(String configCategoryId, String attrName)
    throws ConfigurationException {
        ConfigurationCategory configCat = getConfigurationCategory(configCategoryId);
        ConfigurationAttribute attr = configCat.getAttribute(attrName);
        if (attr != null && attr.resetPersistPolicy()) {
            configCat.store();
        }
    }

    /** Sets all attributes for a given category.
     * This method throws first exception if there is any error.
     * */
    public ConfigurationAttributeList setAttributeValues(
        String configCategoryId, ConfigurationAttributeList attributes) throws ConfigurationException {

        // Listeners are notified by default.
        return setAttributeValues(configCategoryId, attributes, true);
    }

    /** Sets all attributes for a given category.
     * This method throws first exception if there is any error.
     * */
    public ConfigurationAttributeList setAttributeValues(
        String configCategoryId, ConfigurationAttributeList attributes,
        boolean notify) throws ConfigurationException {

        // All failures are collected first. Only the first collected exception is rethrown, and in
        // that case the list of modified attributes is discarded.
        ConfigurationUpdateResult updateResult = new ConfigurationUpdateResult();
        setAttributeValues(configCategoryId, attributes,
            notify, updateResult);

        if (!updateResult.getExceptions().isEmpty())
        {
                // Every exception this class adds to the result is a ConfigurationException, which
                // the cast here depends on.
                throw (ConfigurationException)updateResult.getExceptions().iterator().next();
        }

        return updateResult.get();
    }

    /** Sets all attributes for a given category.
     * This method captures all the exceptions and notifies them.
     */
    public void setAttributeValues(
        String configCategoryId, ConfigurationAttributeList attributes,
        boolean notify, ConfigurationUpdateResult updateResult) {

        // This overload never throws. Validation and invocation failures are recorded in
        // updateResult, and on a validation failure the MBean is never called.
        if (configCategoryId == null || configCategoryId.trim().length() == 0) {
            updateResult.add(
                new ConfigurationException(
                "Configuration Category ID is blank."
                ));
            return;
        }

        if (attributes == null || attributes.size() == 0) {
            updateResult.add(
                new ConfigurationException(
                "Attribute List is empty."
                ));
            return;
        }

        try {
            ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
            // The notify value is autoboxed to Boolean for the MBean call.
            Object[] params = {attributes, notify, m_threadPersistence.shouldPersist()};
            String[] signature = { ConfigurationAttributeList.class.getName(), Boolean.class.getName() };

            // The MBean returns the attributes it actually changed as a JMX AttributeList. They
            // are copied into a ConfigurationAttributeList of exactly that size.
            AttributeList modifiedAttrs = (AttributeList)invoke(objectName,"setAttributes",params,signature);
            int numModifiedAttributes = modifiedAttrs.size();
            ConfigurationAttributeList modifiedConfigAttrList =
                    new ConfigurationAttributeList(numModifiedAttributes);
            for (int i = 0; i < numModifiedAttributes; i++) {
                modifiedConfigAttrList.add(modifiedAttrs.get(i));
            }

            // Set the list of modified attributes to the returned result.
            updateResult.set(modifiedConfigAttrList);

            // add the exceptions to the returned result.
            if (attributes.getExceptions() != null){
                // Per-attribute failures reported on the input list are all turned into
                // ConfigurationException, which keeps the cast in the throwing overload valid.
                for (Exception e: attributes.getExceptions()){
                    if (e instanceof ConfigurationException){
                        updateResult.add((ConfigurationException)e);
                    }else {
                        updateResult.add(
                            new ConfigurationException("Cannot set an attribute.", e));
                    }
                }
            }
        } catch (Exception e) {
            // A failed lookup or invoke leaves the modified-attribute list unset, so
            // updateResult.get() reflects only what was set before the failure.
            updateResult.add(
                new ConfigurationException(
                    "Cannot set attributes.\n" + e.getMessage(), e));
            return;
        }
    }

    /** Adds a configuration listener to a category. */
    public void addConfigurationListener(ConfigurationListener listener, String configCategoryId) throws ConfigurationException {

        // Both arguments are required. The listener is checked first, so a call with both missing
        // reports the listener.
        if (listener == null) {
            throw new IllegalArgumentException("Configuration Listener is null.");
        }
        if (configCategoryId == null || configCategoryId.trim().length() == 0) {
            throw new IllegalArgumentException("Configuration Category ID is blank.");
        }

        try {
            ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
            // The listener is registered with no filter and a null handback, so it receives every
            // notification the category MBean emits.
            getMBeanServer().addNotificationListener(objectName,listener,null, null);
        } catch (Exception e) {
            throw new ConfigurationException("Cannot add Configuration Listener.\n" + e.toString(), e);
        }
    }

    /** Removes a configuration listener from a category. */
    public void removeConfigurationListener(ConfigurationListener listener, String configCategoryId) throws ConfigurationException {

        if (listener == null) {
            throw new IllegalArgumentException("Configuration Listener is null.");
        }
        if (configCategoryId == null || configCategoryId.trim().length() == 0) {
            throw new IllegalArgumentException("Configuration Category ID is null.");
        }

        try {
            ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
            // JMX removes every registration of this listener on the MBean, including ones added
            // with a filter through the ObjectName overload.
            getMBeanServer().removeNotificationListener(objectName,listener);
        } catch (Exception e) {
            throw new ConfigurationException("Cannot remove Configuration Listener.\n" + e.toString(), e);
        }
    }


    // fields used when creating ConfigurationCategory
    private static final int TEMPORARY_PERSIST_FILE_COUNT = 25;
    /**
     * This is static, so all manager instances share these 25 slots. Categories with no DAO URL
     * are spread over at most 25 temporary persistence files.
     */
    private static ConfigurationCategoryXmlDAO [] s_tempPersistFileDaos = new ConfigurationCategoryXmlDAO[TEMPORARY_PERSIST_FILE_COUNT];

    /** create Configuration Category */
    public void createConfigurationCategory(
            ConfigurationCategoryInfo categoryInfo,
            String layer
            ) throws ConfigurationException {
        ConfigurationCategory cc = new ConfigurationCategory(
                categoryInfo.getId(),
                categoryInfo.getAlias(),
                categoryInfo.getGroup(),
                categoryInfo.isSiteOperationsCommand());
        cc.setDynamic(categoryInfo.isDynamic());
        cc.setPersistent(categoryInfo.isPersistent());
        cc.setDescription(categoryInfo.getDescription());

        String daoUrl = categoryInfo.getDaoUrl();
        // A DAO is attached only when persistence is supported or an explicit DAO URL is given.
        // Without a URL, failing to create the temporary DAO leaves the category without a DAO.
        // Any other failure becomes an unchecked BaseRuntimeException.
        if(ConfigurationCategory.isPersistencySupported() || daoUrl != null) {
            try {
                ConfigurationCategoryXmlDAO dao = null;
                if(daoUrl == null) {
                    try {
                        dao = createTempDao(categoryInfo.getId());
                    } catch (ConfigurationDAOException cde) {/* default is no dao */}

                } else {
                    // With an explicit URL, the category's persistent flag decides whether the
                    // persistence file is created.
                    dao = createDao(daoUrl, categoryInfo.isPersistent(), false);
                }

                if(dao != null) {
                    // If the DAO file already holds a category with this id, that stored category
                    // replaces the one built from categoryInfo. Its alias, group, dynamic and
                    // persistent flags and description then come from the file, not from
                    // categoryInfo. Only the validator class name, set below, is always taken from
                    // categoryInfo.
                    ConfigurationCategory existingCategory = dao.loadConfigurationCategory(categoryInfo.getId());
                    if (existingCategory != null) {
                        cc = existingCategory;
                    }
                    cc.setDAO(dao);
                }
            } catch(Exception e) {
                throw new BaseRuntimeException(e.getMessage(), e);
            }
        }
        cc.setValidatorClassName(categoryInfo.getValidatorClassName());
        createConfigurationMBean(cc, layer);
    }
    
    /** Creates a ConfigurationCategoryXmlDAO in a temporary XML file.  
     * 
     * @param categoryId
     * @return
     * @throws ConfigurationException
     * @throws InvalidParameterException
     * @throws IOException
     */
    private ConfigurationCategoryXmlDAO createTempDao(String categoryId) throws 
        ConfigurationException, InvalidParameterException, IOException {
        // use hash code to create temporary file and use it for future retreat.
        int tempIndex = (categoryId.hashCode()&0x7fffffff)%(s_tempPersistFileDaos.length);
        // Masking with 0x7fffffff clears the sign bit so the modulo is never negative. For
        // example, a hash code of -7 becomes 2147483641, and 2147483641 % 25 = 16. Each slot is
        // created once and then reused, so every category id that maps to the same slot shares one
        // temporary DAO and file.
        if(s_tempPersistFileDaos[tempIndex] == null) {
            // The temporary file name is built from the padded slot index. It is created with
            // createFile=false and marked as a temporary file.
            String daoUrlString = "temp_persist_config_" + StringUtils.getPaddedName(tempIndex) + ".xml";
            s_tempPersistFileDaos[tempIndex] = createDao(daoUrlString, false, true);
        }
        return s_tempPersistFileDaos[tempIndex];
    }

    /** creates a ConfigurationCategoryXmlDAO with given URL string.
     * @param daoUrlString
     * @param createFile
     * @param isTemporaryFile
     * @return
     * @throws ConfigurationException
     * @throws InvalidParameterException
     * @throws IOException
     */
    private ConfigurationCategoryXmlDAO createDao(String daoUrlString, boolean createFile, boolean isTemporaryFile) 
        throws ConfigurationException, InvalidParameterException, IOException {
        
        // The URL string is mapped to a file name, and the DAO is then given a file URL for that
        // path.
        String fileName = ConfigurationCategoryXmlDAO.getPersistFileName(
                daoUrlString, createFile);
        
        ExternalResolver extResolver = getExternalResolver();
        ConfigurationCategoryXmlDAO dao = new ConfigurationCategoryXmlDAO(new File(fileName).toURI().toURL(),
                extResolver,
                isTemporaryFile);
        return dao;
    }

    /** sets Validator of a config */
    public void setConfigCategoryValidator(String configCategoryId, String validatorClassName) throws ConfigurationException {
        ConfigurationCategory category = getConfigurationCategory(configCategoryId);
        category.setValidatorClassName(validatorClassName);
    }

    /** Cleans up */
    public void finalize() {
           try {
            // The server is released only when it is not shared. An IllegalArgumentException from
            // the factory is ignored.
            if(!RuntimeContext.isMBeanServerShared()) {
                MBeanServerFactory.releaseMBeanServer(getMBeanServer());
            }
        } catch(IllegalArgumentException e) {}
    }

    /**
     * A null or empty list raises IllegalArgumentException rather than ConfigurationException. The
     * first failing category stops the loop, and categories registered earlier stay registered.
     */
    private void createMBeans(List categories, String layer) throws ConfigurationException {
        if (categories == null || categories.size() == 0) {
            throw new IllegalArgumentException("Configuration Category list is empty.");
        }

        Iterator i = categories.iterator();
        ConfigurationCategory category = null;

        while (i.hasNext()) {
            category = (ConfigurationCategory)i.next();
            createConfigurationMBean(category,layer);
        }
    }

    /**
     * These empty metadata arrays are shared by every category MBean, so no attributes,
     * operations, constructors or notifications are declared in its ModelMBeanInfo.
     */
    private static final ModelMBeanNotificationInfo[] NI = new ModelMBeanNotificationInfo[0];
    private static final ModelMBeanOperationInfo[] OI = new ModelMBeanOperationInfo[0];
    private static final ModelMBeanConstructorInfo[] CI = new ModelMBeanConstructorInfo[0];
    private static final ModelMBeanAttributeInfo[] AI = new ModelMBeanAttributeInfo[0];

    /**
     * The MBean is named with the category id as its domain, followed by fixed key properties. For
     * example, id Foo, group G, layer L, alias F, not a site ops command and load order 3 give
     * "Foo:type=ConfigurationMBean,group=G,layer=L,alias=F,siteOpsCommand=false,order=3". Every
     * lookup in this class relies on the domain being the id and on these key names. Values are
     * not quoted, so an id or value containing characters such as ':' ',' or '=' makes the
     * ObjectName constructor throw, which surfaces as ConfigurationException.
     */
    private synchronized void createConfigurationMBean(ConfigurationCategory configCategory,
        String layer) throws ConfigurationException {

        if (configCategory == null) {
            throw new IllegalArgumentException("Configuration Category is null.");
        }

        try {
            String categoryId = configCategory.getId();
            String alias = configCategory.getAlias();

            // check for null or empty groups?
            String objNameString =
                categoryId + ":" +
                OBJECT_NAME_TYPE +
                "," + OBJECT_NAME_GROUP + "=" + configCategory.getGroup() +
                "," + OBJECT_NAME_LAYER + "=" + layer +
                "," + OBJECT_NAME_ALIAS + "=" + configCategory.getAlias() +
                "," + OBJECT_NAME_SITE_OPS + "=" + configCategory.isSiteOperationsCommand() +
                "," + OBJECT_NAME_ORDER + "=" + nextLoadOrder();
            // nextLoadOrder() does not prevent simultaneous same order nos.

            ObjectName objectName = new ObjectName( objNameString );

            //XXX This check should be done in a better way.
            assureUniqueness(categoryId, alias);

            MBeanServer beanServer = getMBeanServer();

            if (beanServer.isRegistered(objectName)) {
                return;
            }

            ConfigurationMBean bean = new ConfigurationMBean(configCategory);

            bean.setModelMBeanInfo(
                new ModelMBeanInfoSupport(
                    ConfigurationMBean.class.getName(),
                    configCategory.getDescription(),
                    AI,
                    CI,
                    OI,
                    NI
                ));

            // Registration goes through registerMBean, so an already registered name does not fail
            // category creation.
            registerMBean(bean,objectName);

        } catch (Exception e) {
            throw new ConfigurationException("Cannot create ConfigurationMBean.\n" + e.toString(), e);
        }

    }

    // We have to make sure each configuration category has a unique id and alias.
    private void assureUniqueness(String categoryId, String alias)
        throws ConfigurationException {

        Set queryResults = null;

        // uniqueness of id
        queryResults = findObjectNames(categoryId + ":*");
        // This check matches any MBean in the domain named by the id, not only configuration
        // MBeans.
        if (queryResults.size() > 0) {
            throw new ConfigurationException(
                "Critical Error: Cannot add duplicate config-category id " +
                categoryId + " to the MBean Server.");
        }

        // uniqueness of alias
        queryResults = findObjectNames("*:alias=" + alias + ",*");
        if (alias != null && queryResults.size() > 0) {
            throw new ConfigurationException(
                "Critical Error: Cannot add duplicate alias " +
                alias + " to the MBean Server.");
        }

    }

    /**
     * The first server whose default domain equals RuntimeContext.getMBeanServerId() is cached. If
     * none exists, a server with that domain is created. The method is synchronized so that two
     * first calls cannot create two servers. Once cached, the server is kept even if the
     * configured server id changes later.
     */
    private synchronized MBeanServer getMBeanServer() {
        if (m_mbeanServer != null) return m_mbeanServer;
        List list = MBeanServerFactory.findMBeanServer(null);
        if (list != null) {
            Iterator i = list.iterator();
            while (i.hasNext() && m_mbeanServer == null) {
                m_mbeanServer = (MBeanServer)i.next();
                if( !m_mbeanServer.getDefaultDomain().equals(RuntimeContext.getMBeanServerId())) {
                    m_mbeanServer = null;
                }
            }
        }

        if (m_mbeanServer == null) {
            m_mbeanServer = MBeanServerFactory.createMBeanServer(RuntimeContext.getMBeanServerId());
        }

        return m_mbeanServer;
    }

    /**
     * Registers an MBean.
     *
     * @param mbean The MBean to register.
     * @param objName Name by which to register the MBean.
     */
    public void registerMBean(Object mbean, ObjectName objName) throws ConfigurationException {
        if (mbean == null) {
            throw new IllegalArgumentException("The MBean to be registered cannot be null.");
        }
        if (objName == null) {
            throw new IllegalArgumentException("The object name of the MBean may not be null.");
        }
          try {
              MBeanServer mbeanServer = getMBeanServer();
            mbeanServer.registerMBean(mbean, objName);
        } catch (InstanceAlreadyExistsException iae){
            // A name clash is only printed as a warning and the method returns normally. Callers
            // cannot tell that the new MBean was not registered.
            System.out.println(
            "WARN: '"+objName.getCanonicalName()+"' is already registered. "+
            "If this has happened during automatic server re-start, "+
            "please ignore, if not, then this mbean is being registered "+
            "more than once probably due to a bug, please fix it.");
        }
          catch (Exception e) {
              throw new ConfigurationException("Cannot register MBean because " + e.toString(), e);
        }
    }

    /**
     *
     * Unregister the Configuration Category MBean.
     *
     * @param configCategoryId The configuration category id
     *
     * @throws ConfigurationException
     */

    public void unregisterConfigCategory(String configCategoryId) throws ConfigurationException {
        // Unlike the other checks, this one does not trim. An all-blank id passes here and then
        // fails in the lookup.
        if (configCategoryId == null || configCategoryId.isEmpty()){
            throw new IllegalArgumentException("Configuration category id cannot be null or empty!");
        }

        try {
            MBeanServer mbeanServer = getMBeanServer();
            ObjectName objName = findObjectNameByCategoryIdOrAlias(configCategoryId);
            // The lookup also accepts an alias, so an alias unregisters its category.
            mbeanServer.unregisterMBean(objName);
        } catch(Exception e){
            throw new ConfigurationException("Unable to remove configuration category for " + configCategoryId, e);
        }
    }

    /**
     *
     * Unload all ConfiguratonCategories defined in the given file from the JMX
     * server.
     *
     * @param configCategoryFileUrl The configuration category file url.
     *
     * @throws ConfigurationException
     */

    public void unloadConfigCategoryFile(URL configCategoryFileUrl) throws ConfigurationException {

        // The file is parsed again only to learn its category ids. The first id that cannot be
        // unregistered stops the loop, and earlier removals stay in effect.
        ConfigurationCategoryDAO dao = new ConfigurationCategoryXmlDAO(false);

        try{
            dao.setExternalResolver(getExternalResolver());
        } catch ( InvalidParameterException e1){
            throw new ConfigurationException(e1.getMessage(), e1);
        }
        dao.setUrl(configCategoryFileUrl);

        List configCategoryList = null;
        try{
            configCategoryList = dao.loadConfigurationCategoryList();
        } catch(ConfigurationDAOException cde){
            throw new ConfigurationException(cde.getMessage(), cde);
        }

        // A file with no categories unloads nothing.
        if (configCategoryList == null || configCategoryList.size() == 0) return;

        Iterator i = configCategoryList.iterator();
        ConfigurationCategory category = null;

        while (i.hasNext()) {
            category = (ConfigurationCategory)i.next();
            unregisterConfigCategory(category.getId());
        }

    }

    /**
     * Invokes an MBean operation.
     *
     * @param objName Name of the MBean with which to invoke the operation.
     * @param operationName Name of the operation to be invoked.
     * @param params The parameters to be passed into the operation to be invoked.
     * Null if no parameters are to be passed.
     * @param signature Array containing the signature of the constructor, the MBean class name of the parameters for the operation to be invoked.
     */
    public Object invoke(ObjectName objName, String operationName, Object[] params, String[] signature) throws ConfigurationException {
        if (objName == null) {
            throw new IllegalArgumentException("The object name of the MBean may not be null.");
        }
        if (operationName == null) {
            throw new IllegalArgumentException("The Operation Name cannot be null.");
        }
        try {
            MBeanServer mbeanServer = getMBeanServer();
            return mbeanServer.invoke(objName,operationName,params,signature);
          } catch (Exception e) { // MBeanException, ReflectionException, InstanceNotFoundException
            // MBeanServer.invoke wraps failures raised by the MBean. When a cause is present, it
            // is chained directly, so callers see the MBean's own exception rather than the JMX
            // wrapper.
            Throwable cause = e.getCause();

            if (cause != null) {
                throw new ConfigurationException("Cannot invoke " + operationName + ": " + e.toString() + ". Caused by " + cause.toString(),cause);
            }

            throw new ConfigurationException("Cannot invoke " + operationName + ": " + e.toString(), e);
        }
    }

    /** Adds a configuration listener to a category which is specified by its ObjectName.
      *
      * @param objName the object name of the category to which a listener should be added.
      * @param listener the configuration listener which should be addeed.
      * @param filter a filter to specify which generated notifications should be send to the specified listener.
      * @throws ConfigurationException is thrown id any exception during registration occures.
    */
    public void addConfigurationListener(ObjectName objName, ConfigurationListener listener, NotificationFilter filter) throws ConfigurationException {
        if (listener == null) {
            throw new IllegalArgumentException("Configuration Listener is null.");
        }
        // Unlike the overload that takes a category id, this overload requires a filter.
        if( filter == null) {
            throw new IllegalArgumentException("Configuration Filter is null.");
        }
         if ( objName == null) {
            throw new IllegalArgumentException("ObjectName is null.");
        }
        try {
            getMBeanServer().addNotificationListener(objName,listener,filter, null);
        } catch (Exception e) {
            throw new ConfigurationException("Cannot add Configuration Listener.\n" + e.toString(), e);
        }
    }

    /**
     * This compares the numeric value of the "order" key, so "10" sorts after "9". A name without
     * an order key makes parseInt fail with NumberFormatException. Equal orders compare as 0, and
     * because Collections.sort is stable they keep the iteration order of the query result.
     */
    static final Comparator<ObjectName> OBJECT_NAME_COMPARATOR = new Comparator<ObjectName>() {
        /**
         * @param objName1 ObjectName containing the update order.
         * @param objName2 ObjectName containing the update order.
         * @return -1, 0, 1 depending on whether objName1 is < , =, or > objName2.
         */
        public int compare (ObjectName objName1, ObjectName objName2){
            int thisVal = Integer.parseInt(objName1.getKeyProperty(OBJECT_NAME_ORDER));
            int anotherVal = Integer.parseInt(objName2.getKeyProperty(OBJECT_NAME_ORDER));
            return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
        }
    };

    /**
      * @param objectNameSet A set of Configuration Category ObjectNames.
      * @return A List of sorted ObjectNames based on order property.
      *          The set's members are unchanged so that it can still be used
      *          as a Set.
      */
    private static List<ObjectName> sortObjectNamesByOrder(Collection<ObjectName> objectNameSet) {
        // The sort works on a copy, so the caller's collection is left unchanged.
        List<ObjectName> sortedList =
             new ArrayList<ObjectName>(objectNameSet.size());
        sortedList.addAll(objectNameSet);
        Collections.sort(sortedList, OBJECT_NAME_COMPARATOR);
        return sortedList;
    }


    /**
      * This method is used to find a list of all the Configuration Categories that should be
      * initialized on Runtime start-up. Configuration Categories that are initialized
      * must be configured to do so in the xml descriptions.
      *
      * @return a collection of Configuration Category Ids (Strings) sorted by the order in which the categories should
      * be updated.
    */
    public Collection findOrderedInitializableCategoryIds() throws ConfigurationException {
        // This pattern matches names in any domain that carry both type=ConfigurationMBean and
        // initializable=true, whatever their other keys.
        final String QUERY_ALL_INITIALIZABLE_OBJECT_NAMES =
            "*:" +
            OBJECT_NAME_TYPE +
            "," + OBJECT_NAME_INITIALIZABLE + "=true,*";
        Set queryResults = findObjectNames( QUERY_ALL_INITIALIZABLE_OBJECT_NAMES );

        if ( (queryResults != null) && (queryResults.size() >= 1) ) {
            List sortedList = sortObjectNamesByOrder(queryResults);
            Iterator listIterator = sortedList.iterator();
            List configCategoryIds = new ArrayList(sortedList.size());

            while (listIterator.hasNext()) {
                ObjectName objName = (ObjectName) listIterator.next();
                // we now know all Config Category MBeans are registered
                // with domain same as config category id
                configCategoryIds.add(objName.getDomain());
            }

            return configCategoryIds;
        } else {
            return new ArrayList(0);
        }
    }

    /**
      * This method is used to find a List of all Configuration Category Ids that have ever been
      * loaded into the ConfigurationManager.
      * @param inOrderLoaded is a boolean that indicates if the returned Collection should be ordered
      * by the order in which the categories were loaded.
      * @return a List of Configuration Ids (Strings).
    */
    public Collection getConfigurationCategoryIds(boolean inOrderLoaded) {
        // This pattern matches every MBean of type ConfigurationMBean in any domain, whatever its
        // other keys.
        final String ALL_CONFIG_CATEGORY_MBEANS = "*:" + OBJECT_NAME_TYPE + ",*";
        Set queryResults = null;
        try {
            queryResults = findObjectNames( ALL_CONFIG_CATEGORY_MBEANS );
        } catch (ConfigurationException e) {
            //safe to swallow this
        	return new ArrayList<String>();
        }

        if ( (queryResults != null) && (queryResults.size() >= 1) ) {
            Iterator objNameIterator = null;
            // sort if needed
            if (inOrderLoaded) {
                List sortedList = sortObjectNamesByOrder(queryResults);
                objNameIterator = sortedList.iterator();
            } else {
                objNameIterator = queryResults.iterator();
            }

            /** @todo Might preffer to return a HashSet if not ordered. */
            List allConfigurationCategoryIds = new ArrayList(queryResults.size());

            while (objNameIterator.hasNext()) {
                ObjectName objName = (ObjectName) objNameIterator.next();
                // we now know all Config Category MBeans are registered
                // with domain same as config category id
                allConfigurationCategoryIds.add(objName.getDomain());
            }

            return allConfigurationCategoryIds;

        } else {
            return new ArrayList();
        }
    }

    /**
      * This method is used to find a List of all Configuration Category Ids that belong to
      * a layer which has ever been loaded into the ConfigurationManager.
      * @param theLayerName is the String name of the layer in which Configuration Categories
      * should be considered for inclusion in the returned result Collection.
      * @param inOrderLoaded is a boolean that indicates if the returned Collection should be ordered.
      * by the order in which the categories were loaded.
      * @return a Collection of Configuration Category Ids (Strings). If no Categories could be found
      * for the input layer name then an empty Collection is returned.
    */
    public Collection<String> getConfigurationCategoryIdsInLayer(String theLayerName, boolean inOrderLoaded)
                        throws ConfigurationException {
        return getConfigurationCategoryIds(OBJECT_NAME_LAYER, theLayerName, inOrderLoaded);
    }

    /**
      * This method is used to find a List of all Configuration Category Ids that belong to
      * a group which has ever been loaded into the ConfigurationManager.
      * @param theGroupName is the String name of the group in which Configuration Categories
      * should be considered for inclusion in the returned result Collection.
      * @param inOrderLoaded is a boolean that indicates if the returned Collection should
      * be ordered by the order in which the categories were loaded.
      * @return a Collection of Configuration Category Ids (Strings). If no Categories could be found
      * for the input group name then an empty Collection is returned.
    */
    public Collection getConfigurationCategoryIdsInGroup(String theGroupName, boolean inOrderLoaded)
                        throws ConfigurationException {

        return getConfigurationCategoryIds(OBJECT_NAME_GROUP, theGroupName, inOrderLoaded);
    }

    /**
      * This method is used to find a List of all the ConfigurationCategoryIds that Operations
      * manages. The categories in the List are ordered by the order in which the categories were loaded
      * into the ConfigurationManager.
      * @return a Collection of Configuration Category Ids (Strings). If no Categories could be found
      * that are managed by Operations then an empty Collection is returned.
    */
    public Collection getConfigurationCategoryIdsManagedBySiteOps()
                        throws ConfigurationException {

        return getConfigurationCategoryIds(
                    OBJECT_NAME_SITE_OPS,
                    "true",
                    true /*return results ordered by the order in which they were loaded.*/);
    }

    /**
      * This method can be used to find any <b>Category</b> <-> <b>Categric Property Value</b>
      * relationship within the ConfigurationManager. For example let's say that the
      * ConfigurationManager was populated with several Configuration Categories that had
      * a category property named "region" with values being names of regions, such as "east", "west",
      * or "central". If we wanted to find all Configuration Categories that were associated with the
      * "west" region then this method can be used like so:
      * <pre>
      * Collection categorysInWestRegion = configurationManager.getConfigurationCategoryIds("region","west",true);
      * </pre>
      * @param theKeyPropertyName is the String name of the property for which Configuration Category association
      * is to be found.
      * @param theKeyPropertyValue is the String value of the property for which Configuration Category association
      * is to be found.
      * @param inOrderLoaded is a boolean that indicates if the returned List should be ordered by the order in
      * which the categories were loaded.
      * @return a Collection of Configuration Category Ids (Strings). If no Category's could be found that match
      * the input property name and value then an empty Collection is returned.
    */
    public Collection<String> getConfigurationCategoryIds(String theKeyPropertyName,
            String theKeyPropertyValue,
            boolean inOrderLoaded) throws ConfigurationException {

        // The key name and value are inserted without quoting. A value containing ',' '=' or '*'
        // changes the meaning of the pattern or makes it malformed. Any MBean in the server that
        // carries the key matches, not only configuration categories.
        final String query = "*:" + theKeyPropertyName + "=" + theKeyPropertyValue + ",*";
        Collection<ObjectName> queryResults = findObjectNames( query );
        if ( (queryResults != null) && (queryResults.size() >= 1) ) {
            if (inOrderLoaded) {
                queryResults = sortObjectNamesByOrder(queryResults);
            }
            List<String> allConfigurationCategoryIds = new ArrayList<String>(queryResults.size());
            for (ObjectName objName : queryResults) {
                // we now know all Config Category MBeans are registered
                // with domain same as config category id
                allConfigurationCategoryIds.add(objName.getDomain());
            }

            return allConfigurationCategoryIds;
        } else {
            // The empty result here is an immutable list.
            return Collections.emptyList();
        }
    }

    /**
     * A match on the id (the domain) takes precedence; the alias is searched only when no domain
     * matches. This method never returns null. It throws when nothing matches or when more than
     * one name matches.
     */
    private ObjectName findObjectNameByCategoryIdOrAlias(String theCategoryId)
                throws ConfigurationException {

        if (theCategoryId == null) {
            throw new IllegalArgumentException(
                        "ConfigurationCategory cannot be null.");
        }

        //first try to query if theCategoryId "fits" as the id
        //i.e. return non empty
        final String EVERYTHING_AFTER_DOMAIN = ":*";
        // The id is used directly as the domain part of a pattern. An id containing '*' or '?'
        // therefore acts as a wildcard, and if it matches several MBeans the call ends in the
        // "more than one" error.
        Set queryResults = findObjectNames(theCategoryId + EVERYTHING_AFTER_DOMAIN);

        // if there are no results then
        //try with theCategoryId as a alias
        if ((queryResults == null) || (queryResults.size() < 1)) {
            // This alias search matches any domain, so an alias is found only if exactly one MBean
            // carries it.
            final String FIND_BY_ALIAS = "*:" + OBJECT_NAME_ALIAS + "=";
            final String alias_query = FIND_BY_ALIAS + theCategoryId + ",*";
            queryResults = findObjectNames( alias_query );
        }

        if ( (queryResults != null) && (queryResults.size() >= 1) ) {
            if (queryResults.size() > 1) {
                throw new ConfigurationException(
                    "Critical Error: More than one ConfigurationCategory with ID = " +
                    theCategoryId + " exists.");
            } else {
                final Iterator queryResultsIterator = queryResults.iterator();
                return (ObjectName)queryResultsIterator.next();
            }
        } else {
            throw new ConfigurationException(
                "ConfigurationCategory with ID = " +
                theCategoryId + " could not be found.");
        }
    }

    /**
      * This method can be used to find all the Group names that have ever been
      * loaded into the ConfigurationManager.
      * @return a Set of Group names (Strings).
    */
    public Set findAllGroupNames() throws ConfigurationException {
        Set groupNames = findUniquePropertyValues(OBJECT_NAME_GROUP);
        return groupNames;
    }

    /**
      * This method can be used to find all the Layer names that have ever been
      * loaded into the ConfigurationManager.
      * @return a Set of Layer names (Strings).
    */
    public Set<String> findAllLayerNames() throws ConfigurationException {
        return findUniquePropertyValues(OBJECT_NAME_LAYER);
    }

    private Set<String> findUniquePropertyValues(String propertyName ) throws ConfigurationException {

        // "*:*" scans every MBean in the server. Non-configuration MBeans that happen to carry the
        // same key also contribute values. Missing and empty values are skipped.
        Set<ObjectName> queryResults = findObjectNames( "*:*" );

        HashSet<String> uniquePropertyValues = new HashSet<String>(10);
        for (ObjectName objName : queryResults) {
            String propertyValue = objName.getKeyProperty(propertyName);
            if (propertyValue != null && !propertyValue.equals("")) {
                uniquePropertyValues.add(propertyValue);
            }
        }
        return uniquePropertyValues;
    }


    /**
     * The query is a raw JMX pattern. A null or empty query returns an empty set. Results are
     * domains, which equal category ids only for configuration MBeans, and duplicates collapse in
     * the set.
     */
    public Set searchForConfigCategories(String query) throws ConfigurationException {
        if ( (query == null) || (query.equals("")) ) {
            return new HashSet();
        } else {
            Set results = findObjectNames(query);
            if (results == null) {
                return new HashSet();
            }

            Iterator resultsIterator = results.iterator();
            HashSet configCategoryIds = new HashSet(10);
            while (resultsIterator.hasNext()) {
                ObjectName objName = (ObjectName) resultsIterator.next();
                // we now know all Config Category MBeans are registered
                // with domain same as config category id
                configCategoryIds.add(objName.getDomain());
            }
            return configCategoryIds;
        }
    }

    private Set<ObjectName> findObjectNames(String theQuery) throws ConfigurationException {
        if (theQuery == null) {
            throw new IllegalArgumentException(
                "Could not find JMX ObjectName because the query parameter is null.");
        }

        try {
            ObjectName objForQuery = new ObjectName(theQuery);
            MBeanServer mbeanServer = getMBeanServer();
            Set<ObjectName> queryResults = mbeanServer.queryNames(objForQuery,null);
            return queryResults;
        } catch (MalformedObjectNameException mone){
            throw new ConfigurationException(
                "Could not find Object Name given the Query Expression = " +
                theQuery + " because " + mone.getClass().getName() + " : " +
                mone.toString(), mone);

        }
    }

    /**
     * Runs stuff with persistence off.
     * @param work
     */
    public void doWorkWithPersistenceOff(Runnable work) {
        // This switches persistence off for the calling thread only. The finally block always
        // restores TRUE, even if the flag was already off. So in nested calls, the rest of the
        // outer work runs with persistence on once the inner call returns.
        m_threadPersistence.turnOff();
        try {
            work.run();
        } finally {
            m_threadPersistence.turnOn();
        }
    }
}
