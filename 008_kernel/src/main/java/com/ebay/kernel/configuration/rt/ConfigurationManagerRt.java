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
import com.ebay.kernel.util.JdkUtil;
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
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.NotificationFilter;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

/**
* Used to create, retrieve, write, and delete the ConfigurationMBean the application needs to run with.
*/
public class ConfigurationManagerRt extends ConfigurationManager {
  private static final String OBJECT_NAME_TYPE = "type=ConfigurationMBean";

  private static final String OBJECT_NAME_ORDER = "order";

  private static final String OBJECT_NAME_GROUP = "group";

  private static final String OBJECT_NAME_LAYER = "layer";

  /** Name of the property used to flag the MBean as managed by the SiteOps interface*/
  private static final String OBJECT_NAME_SITE_OPS = "siteOpsCommand";

  /**
  * The MBean Server.
  */
  private MBeanServer m_mbeanServer;

  /**
   * This counter is static and shared by all instances. It is only increased, in nextLoadOrder, so
   * it gives names a global load sequence.
   */
  private static int m_loadOrder = 0;
  
  /**
   * Tracks, per thread, whether configuration changes should be persisted.
   * Persistence is on unless turned off through doWorkWithPersistenceOff.
   */
  static class ThreadPersistence {

    private ThreadPersistence() {
    }
    private ThreadLocal m_threadLocal = new ThreadLocal() {
      protected Object initialValue() {
          return Boolean.TRUE;
      }
    };

    public Boolean shouldPersist() {
      return (Boolean)m_threadLocal.get();
    }

    public void turnOff() {
      m_threadLocal.set(Boolean.FALSE);
    }

    public void turnOn() {
      m_threadLocal.set(Boolean.TRUE);
    }

  }

  private ThreadPersistence m_threadPersistence = new ThreadPersistence();

  /**
  * Read an xml file and register its configuration categories as MBeans.
  *
  * @param configFileUrl URL of the xml configuration file.
  * @param inLayer layer name the categories are registered under. If <CODE>null</CODE>, "NoLayer" is used.
  *
  * @throws ConfigurationException
  */
  public void loadConfigFile(URL configFileUrl, String inLayer) throws ConfigurationException {
    // A null layer becomes "NoLayer" because the layer is written into the ObjectName and must
    // have a value.
    String layer = (inLayer == null) ? "NoLayer" : inLayer;

    ConfigurationCategoryDAO dao = new ConfigurationCategoryXmlDAO(false);

    // A resolver problem is rewrapped so that callers only see ConfigurationException.
    try {
      dao.setExternalResolver(getExternalResolver());
    }
    catch(InvalidParameterException e) {
      throw new ConfigurationException(e.getMessage(), e);
    }
    dao.setUrl(configFileUrl);

    List configCategoryList = dao.loadConfigurationCategoryList();

    addConfigurationCategories(configCategoryList, layer);
  }

  public Map loadDefaultOverrides(String categoryId, URL file) throws InvalidParameterException, ConfigurationDAOException {
    ConfigurationCategoryXmlDAO dao = new ConfigurationCategoryXmlDAO(file, getExternalResolver(), false);
    Map result = dao.loadDefaultValues(categoryId);
    return result;
  }


  static ExternalResolver getExternalResolver() throws InvalidParameterException {
    ExternalResolver resolver = null;
    // With no config root set, a NullExternalResolver is used instead of an ExternalResolverImpl.
    if (RuntimeContext.getConfigRoot() != null) {
      resolver = new ExternalResolverImpl(RuntimeContext.getConfigRoot());
    }
    else {
      resolver = new NullExternalResolver();
    }

    return resolver;
  }

  /**
  * Registers the given configuration categories as MBeans.
  *
  * @param configCategories list of ConfigurationCategory objects.
  * @param layer layer name the categories are registered under.
  *
  * @throws ConfigurationException
  */
  protected void addConfigurationCategories(List configCategories, String layer) throws ConfigurationException {
    createMBeans(configCategories, layer);
  }



  /**
  * Return the next number in the 'load order' sequence.
  * @return the next number in the 'load order' sequence
  */
  protected synchronized int nextLoadOrder() {
    // Because the counter is static while this lock is on the instance, two managers can race on
    // it.
    m_loadOrder++;
    return m_loadOrder;
  }

  /**
  * Retrieve a ConfigurationCategory from the JMX Server with a given ID or alias.
  * @param configCategoryId ID of the ConfigurationCategory used for retrieval.
  * @return a ConfigurationCategory from the JMX Server with a given ID.
  * @exception ConfigurationException
  */
  public synchronized ConfigurationCategory getConfigurationCategory(String configCategoryId) throws ConfigurationException {
    if ( configCategoryId == null || configCategoryId.trim().length() == 0) {
      throw new IllegalArgumentException("Configuration Category ID is blank.");
    }

    ConfigurationCategory configCategory = null;
    ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
    // If no name is found, this method still returns null. The lookup method, however, throws when
    // nothing matches.
    if ( objectName != null ) {
      try {
        MBeanServer mbeanServer = getMBeanServer();
        // This is checked explicitly so that a missing MBean gives a clear message before invoke
        // is called.
        if ( ! mbeanServer.isRegistered(objectName)) {
          throw new Exception("MBean " + objectName + " does not exist.");
        }
        configCategory = (ConfigurationCategory)mbeanServer.invoke(objectName, "getConfigurationCategory", null, null);
      }
      catch (Exception e) {
        throw new ConfigurationException("Cannot get attributes for MBean " + configCategoryId + "\n. " + e.toString(), e);
      }
    }

    return configCategory;
  }

  /**
   * Retrieve the descriptive info of a ConfigurationCategory from the JMX Server with a given ID.
   * @param configCategoryId ID of the ConfigurationCategory used for retrieval.
   * @return a ConfigurationCategoryInfo VO for the category with the given ID.
   * @exception ConfigurationException
   */
  public ConfigurationCategoryInfo getConfigurationCategoryInfo(String configCategoryId)
    throws ConfigurationException {
    ConfigurationCategory configCategory = getConfigurationCategory(configCategoryId);
    // The DAO can be null for categories without persistence. Its URL is then reported as
    // "unspecified".
    ConfigurationCategoryDAO dao = configCategory.getDAO();
    String daoURL = "unspecified";
    if (dao != null) {
      daoURL = "" + dao.getUrl();
    }
    ConfigurationCategoryInfo info = new ConfigurationCategoryInfo(
      configCategory.getId(),
      configCategory.getAlias(),
      configCategory.getGroup(),
      configCategory.isPersistent(),
      configCategory.isSiteOperationsCommand(),
      configCategory.getValidatorClassName(),
      configCategory.getDescription(),
      configCategory.getTimeStamp(),
      daoURL);
    return info;
  }


  /**
  * Get the value of a ConfigurationAttribute.
  *
  * @param configCategoryId ID of the ConfigurationCategory.
  * @param attribute name of the ConfigurationAttribute
  *
  * @return Object The attribute value.
  *
  * @exception ConfigurationException
  */
  public Object getAttributeValue(String configCategoryId, String attribute) throws ConfigurationException {
    if (configCategoryId == null || configCategoryId.trim().length() == 0) {
      throw new IllegalArgumentException("Configuration Category ID is blank.");
    }
    if (attribute == null || attribute.trim().length() == 0 ) {
      throw new IllegalArgumentException("Attribute is null.");
    }
    Object value = null;

    try {
      ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
          value = getMBeanServer().getAttribute(objectName, attribute);
    }
    catch (javax.management.AttributeNotFoundException e) {
      throw new com.ebay.kernel.configuration.AttributeNotFoundException("Unable to getAttributeValue " + attribute + " from ConfigurationCategory.ID " + configCategoryId + " because : " + e.getClass().getName() + " : " + e.toString(), e);
    }
    catch (Exception e) {
      throw new ConfigurationException("Unable to getAttributeValue " + attribute + " from ConfigurationCategory.ID " + configCategoryId + " because : " + e.getClass().getName() + " : " + e.toString(), e);
    }
    return value;
  }


  /**
  * Get the attributes of a ConfigurationCategory.
  *
  * @param configCategoryId ID of the ConfigurationCategory.
  *
  * @return ConfigurationAttributeList ConfigurationCategory attributes.
  *
  * @exception ConfigurationException
  */
  public ConfigurationAttributeList getAttributes(String configCategoryId) throws ConfigurationException {
    ConfigurationCategory configCategory = getConfigurationCategory(configCategoryId);
    return configCategory.getAttributes();
  }

  /**
  * Get values of ConfigurationAttribute's.
  *
  * @param configCategoryId ID of a ConfigurationCategory.
  * @param attributes names of the attributes.
  *
  * @return Object[] The attribute values, in the order of the given names.
  *
  * @exception ConfigurationException
  */
  public Object[] getAttributeValues(String configCategoryId, String[] attributes) throws ConfigurationException {
    if (configCategoryId == null || configCategoryId.trim().length() == 0) {
      throw new IllegalArgumentException("ConfigurationCategory ID is blank.");
    }
    if (attributes == null) {
      throw new IllegalArgumentException("Attribute List is null.");
    }
    // Values are fetched one by one. The first failure throws, and no partial result is returned.
    Object[] values = new Object[attributes.length];
    int n = attributes.length;
    for (int i = 0; i < n; i++) {
      values[i] = getAttributeValue(configCategoryId, attributes[i]);
    }
    return values;
  }

  /**
  * Remove an attribute from the ConfigurationCategory.
  *
  * @param configCategoryId ID of the ConfigurationCategory.
  * @param attributeName Name of the attribute which will be removed.
  *
  * @exception ConfigurationException
   * @throws IllegalArgumentException if <code>configCategoryId</code> or <code>attributeName</code> is blank.
  */
 public synchronized void removeAttribute(String configCategoryId, String attributeName) throws ConfigurationException {
    if ( configCategoryId == null || configCategoryId.trim().length() == 0) {
      throw new IllegalArgumentException("Configuration Category ID is blank.");
    }
    if (attributeName == null || attributeName.trim().length() == 0 ) {
      throw new IllegalArgumentException("Attribute name is blank.");
    }
    ConfigurationCategory ccategory = getConfigurationCategory(configCategoryId);
    if (ccategory!=null) {
        ccategory.removeAttribute(attributeName);
    }
  }

  /**
  * Update the configuration with an ConfigurationAttribute, notifying
  * registered listeners.
  *
  * @param configCategoryId ID of the ConfigurationCategory which will be updated.
  * @param attribute ConfigurationAttribute which will be used for setting the value in the configuration.
  *
  * @exception ConfigurationException
  */
  public synchronized void setAttributeValue(String configCategoryId, ConfigurationAttribute attribute) throws ConfigurationException {
    setAttributeValue(configCategoryId, attribute, true);
  }

  /**
  * Update the configuration with an ConfigurationAttribute. If parameter notify is set to false, then no
  * ConfigurationChangeEvent is sent. Please use it only in situations where
  * speeding up the system preparation is highly important.
  *
  * @param configCategoryId ID of the ConfigurationCategory which will be updated.
  * @param attribute ConfigurationAttribute which will be used for setting the value in the configuration.
  * @param notify flag that determine weather listeners will be notified. <code>true</code> if listeners should be notified otherwise the ones in false.
  * @exception ConfigurationException
  */

  public synchronized void setAttributeValue(String configCategoryId, ConfigurationAttribute attribute, boolean notify) throws ConfigurationException {
    if (configCategoryId == null || configCategoryId.trim().length() == 0) {
      throw new IllegalArgumentException("Configuration Category ID is blank.");
    }
    if (attribute == null) {
      throw new IllegalArgumentException("Attribute is null.");
    }

    try {
      ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);

      // The third value is this thread's persistence flag. It is false only inside
      // doWorkWithPersistenceOff on the same thread.
      Object params[] = {attribute, (notify) ? Boolean.TRUE : Boolean.FALSE, m_threadPersistence.shouldPersist() };
      String[] signature = {JdkUtil.forceInit(ConfigurationAttribute.class).getName(), Boolean.class.getName() };
      invoke(objectName, "setAttribute", params, signature );
    }
    catch (Exception e) {
      throw new ConfigurationException("Cannot set attribute " + attribute.getName() + "="+ attribute.getValue()+ ": " + e.toString(), e);
    }
  }

  public void resetPersitPolicy(String configCategoryId, String attrName)
    throws ConfigurationException
  {
    ConfigurationCategory configCat = getConfigurationCategory(configCategoryId);
    ConfigurationAttribute attr = configCat.getAttribute(attrName);
    // The category is stored only when resetting the attribute's policy reports a change.
    if ( (attr != null) && attr.resetPersistPolicy()) {
      configCat.store();
    }
  }

  /**
  * Update the configuration with a list of ConfigurationAttribute's.
  *
  * @param configCategoryId ID of the ConfigurationCategory which will be updated.
  * @param attributes ConfigurationAttribute's which will be used for setting the values in the configuration.
  *
  * @exception ConfigurationException
  */
  public synchronized ConfigurationAttributeList setAttributeValues(String configCategoryId, ConfigurationAttributeList attributes) throws ConfigurationException {
    return setAttributeValues(configCategoryId, attributes, true);
  }

  /**
  * Update the configuration with a list of ConfigurationAttribute's. If parameter notify is set to false, then no
  * ConfigurationChangeEvent is sent. Please use it only in situations where
  * speeding up the system preparation is highly important.
  * The modified attributes are returned in a new ConfigurationAttributeList.
  *
  * @param configCategoryId ID of the ConfigurationCategory which will be updated.
  * @param attributes ConfigurationAttribute's which will be used for setting the values in the configuration.
  * @param notify flag that determine weather listeners will be notified. <code>true</code> if listeners should be notified otherwise the ones in false.
  * @exception ConfigurationException
  */
  public synchronized ConfigurationAttributeList setAttributeValues(String configCategoryId, ConfigurationAttributeList attributes, boolean notify) throws ConfigurationException {
    if ( configCategoryId == null || configCategoryId.trim().length() == 0) {
      throw new IllegalArgumentException("Configuration Category ID is blank.");
    }
    // An empty list is rejected here instead of being passed on as a no-op.
    if (attributes == null || attributes.size() == 0) {
      throw new IllegalArgumentException("Attribute List is empty.");
    }
    try {

      ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
      // The persistence flag is read from the calling thread, so changes made inside
      // doWorkWithPersistenceOff are applied with persistence off.
      Object params[] = {attributes, new Boolean(notify), m_threadPersistence.shouldPersist() };
      String[] signature = {JdkUtil.forceInit(ConfigurationAttributeList.class).getName(), Boolean.class.getName() };
      // Only the attributes the MBean reports as modified are copied into the returned list.
      AttributeList modifiedAttrs = (AttributeList)invoke(objectName, "setAttributes", params, signature);
      // Now we have the modified attrs, have to create a new ConfigurationAttributeList.
      int numModifiedAttributes = modifiedAttrs.size();

      ConfigurationAttributeList modifiedConfigAttrList = new ConfigurationAttributeList(numModifiedAttributes);
      for ( int i = 0 ; i < numModifiedAttributes ; i++ ) {
        modifiedConfigAttrList.add(modifiedAttrs.get(i));
      }
      return modifiedConfigAttrList;
    }
    catch (Exception e) {
      throw new ConfigurationException("Cannot set attributes.\n" + e.toString(), e);
    }
  }


  /**
  * Add a ConfigurationListener to a ConfigurationCategory.
  *
  * @param listener configuration listener.
  * @param configCategoryId ID of the ConfigurationCategory.
  *
  * @exception ConfigurationException
  */
  public synchronized void addConfigurationListener(ConfigurationListener listener, String configCategoryId) throws ConfigurationException {
    if (listener == null) {
      throw new IllegalArgumentException("Configuration Listener is null.");
    }
    if ( configCategoryId == null || configCategoryId.trim().length() == 0) {
      throw new IllegalArgumentException("Configuration Category ID is blank.");
    }
    try {
      ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
      getMBeanServer().addNotificationListener(objectName, listener, null, null);
    }
    catch (Exception e) {
      throw new ConfigurationException("Cannot add Configuration Listener.\n" + e.toString(), e);
    }
  }

  /**
  * Remove a ConfigurationListener from a ConfigurationCategory.
  *
  * @param listener configuration listener.
  * @param configCategoryId ID of the ConfigurationCategory.
  *
  * @exception ConfigurationException
  */
  public synchronized void removeConfigurationListener(ConfigurationListener listener, String configCategoryId) throws ConfigurationException {
    if (listener == null) {
      throw new IllegalArgumentException("Configuration Listener is null.");
    }
    if ( configCategoryId == null || configCategoryId.trim().length() == 0) {
      throw new IllegalArgumentException("Configuration Category ID is null.");
    }
    try {
      ObjectName objectName = findObjectNameByCategoryIdOrAlias(configCategoryId);
      getMBeanServer().removeNotificationListener(objectName, listener);
    }
    catch (Exception e) {
      throw new ConfigurationException("Cannot remove Configuration Listener.\n" + e.toString(), e);
    }
  }

  /**
   * There are 25 shared temp-file DAOs, indexed by the category id's hash.
   */
  private static ConfigurationCategoryXmlDAO[] s_tempPersistFileDaos = new ConfigurationCategoryXmlDAO[25];

  /**
  * Creates a ConfigurationCategory with the given attributes and registers it as an MBean.
  *
  * @param categoryInfo Sets the basic info in the config category, such as group and alias
  *
  * @throws ConfigurationException
  */
  public void createConfigurationCategory(ConfigurationCategoryInfo categoryInfo, String layer)
    throws ConfigurationException
  {
    ConfigurationCategory cc = new ConfigurationCategory(
      categoryInfo.getId(),
      categoryInfo.getAlias(),
      categoryInfo.getGroup(),
      categoryInfo.isSiteOperationsCommand());
    cc.setPersistent(categoryInfo.isPersistent());
    cc.setDescription(categoryInfo.getDescription());
    String daoUrl = categoryInfo.getDaoUrl();
    // A DAO is attached when the platform supports persistence or when an explicit URL is given.
    // Otherwise the category stays memory-only.
    if ((ConfigurationCategory.isPersistencySupported() || daoUrl != null)) {
      try {
        ConfigurationCategoryXmlDAO dao;
        // Without a URL the category goes into one of the shared temp files chosen by
        // createTempDao.
        if (daoUrl == null) {
          dao = createTempDao(categoryInfo.getId());
        }
        else {
          dao = createDao(daoUrl, categoryInfo.isPersistent(), false);
        }
        // A category already stored in the DAO file replaces the new one, so values saved earlier
        // win over the given info. Only the validator class name below is still taken from
        // categoryInfo.
        ConfigurationCategory existingCategory = dao.loadConfigurationCategory(categoryInfo.getId());
        if (existingCategory != null) {
          cc = existingCategory;
        }
        cc.setDAO(dao);
      }
      catch (Exception e) {
        // DAO failures are rethrown unchecked rather than as ConfigurationException.
        throw new BaseRuntimeException(e.getMessage(), e);
      }
    }
    cc.setValidatorClassName(categoryInfo.getValidatorClassName());
    createConfigurationMBean(cc, layer);
  }



  private ConfigurationCategoryXmlDAO createTempDao(String categoryId)
    throws ConfigurationException, InvalidParameterException, IOException
  {
    // reuse one of a fixed set of static temp file daos, chosen by the
    // hash of the category id.
    int tempIndex = (categoryId.hashCode() & 0x7fffffff )
                     % s_tempPersistFileDaos.length;
    // Slots are filled lazily and never cleared, so at most 25 temp DAOs exist for the whole JVM.
    // This check-then-set is not synchronized within this method.
    if (s_tempPersistFileDaos[tempIndex] == null) {
      String fileRoot = "temp_persist_config_";
      // The file name depends only on the slot index, so the same id maps to the same temp file
      // each time the JVM starts.
      String daoUrlString = fileRoot + StringUtils.getPaddedName(tempIndex) + ".xml";
      s_tempPersistFileDaos[tempIndex] = createDao(daoUrlString, false, true);
    }
    return s_tempPersistFileDaos[tempIndex];
  }

  private ConfigurationCategoryXmlDAO createDao(String daoUrlString, boolean createFile, boolean isTemporaryFile)
    throws ConfigurationException, InvalidParameterException, IOException
  {
    // The second argument is passed through as createFile. Temp DAOs pass false, and explicit URLs
    // pass the category's persistent flag.
    String fileName = ConfigurationCategoryXmlDAO.getPersistFileName(daoUrlString, createFile);
    ExternalResolver extResolver = getExternalResolver();
    ConfigurationCategoryXmlDAO dao = new ConfigurationCategoryXmlDAO(new File(fileName).toURI().toURL(), extResolver, isTemporaryFile);
    return dao;
  }

  /** Sets the name of an Validator class for a match with the given id
    * @throws ConfigurationException if there is no match with the given id or
    *      an error occurs when updating the MBean attribute.
    */
  public void setConfigCategoryValidator(String configCategoryId, String validatorClassName)
    throws ConfigurationException
  {
    ConfigurationCategory category = getConfigurationCategory(configCategoryId);
    category.setValidatorClassName(validatorClassName);
  }

  /**
  * Releases the MBean server unless it is shared.
  */
  public void finalize()
  {
    try {
      // A shared server is left alone because other code may still use it.
      if (!RuntimeContext.isMBeanServerShared()) {
        javax.management.MBeanServerFactory.releaseMBeanServer(getMBeanServer());
      }
    }
    catch (IllegalArgumentException e) {
      // Do nothing, the Server was probably already released.
    }
  }

  /**
  * Registers ConfigurationCategory MBeans into the JMX Server.
  */
  private void createMBeans(List categories, String layer) throws ConfigurationException {
    if ( categories == null || categories.size() == 0 ) {
      throw new IllegalArgumentException("Configuration Category list is empty.");
    }
    Iterator i = categories.iterator();
    ConfigurationCategory category = null;
    while ( i.hasNext() ) {
      category = (ConfigurationCategory)i.next();
      createConfigurationMBean(category, layer);
    }
  }

  /**
   * Empty info arrays: the model MBean is described only by its class name and description.
   */
  private static final ModelMBeanNotificationInfo[] NI = new ModelMBeanNotificationInfo[0];
  private static final ModelMBeanOperationInfo[] OI = new ModelMBeanOperationInfo[0];
  private static final ModelMBeanConstructorInfo[] CI = new ModelMBeanConstructorInfo[0];
  private static final ModelMBeanAttributeInfo[] AI = new ModelMBeanAttributeInfo[0];

  /**
  * Create a ConfigurationMBean for the category and register it with the JMX Server.
  *
  * @param configCategory ConfigurationCategory
  * @param layer layer name the category is registered under
  *
  * @throws ConfigurationException
  */
  private synchronized void createConfigurationMBean(ConfigurationCategory configCategory, String layer) throws ConfigurationException {

    if (configCategory == null) {
      throw new IllegalArgumentException("Configuration Category is null.");
    }

    try {
      String categoryId = configCategory.getId();
      String alias = configCategory.getAlias();
      // The category id becomes the ObjectName domain. That is why lookups query "id:*" and read
      // ids back with getDomain(). The order key comes from nextLoadOrder and is what
      // sortObjectNamesByOrder sorts on.
      String objNameString = categoryId + ":" + OBJECT_NAME_TYPE
                             + ",group=" + configCategory.getGroup() + ","
                             + OBJECT_NAME_LAYER + "=" + layer + ","
                             + "alias" + "=" + configCategory.getAlias() + ","
                             + OBJECT_NAME_SITE_OPS + "=" + configCategory.isSiteOperationsCommand() + ","
                             + OBJECT_NAME_ORDER + "=" + nextLoadOrder();
      ObjectName objectName = new ObjectName(objNameString);
      // The uniqueness check runs after a load-order number has been taken. A rejected category
      // still uses up a number, so the sequence can have gaps.
      assureUniqueness(categoryId, alias);
      MBeanServer beanServer = getMBeanServer();
      // An already registered name is skipped silently rather than reported.
      if (beanServer.isRegistered(objectName)) {
        return;
      }
      // here we create the MBean which we know has a ConfigurationCategory as
      // its managed resource.
      ConfigurationMBean bean = new ConfigurationMBean(configCategory);

      bean.setModelMBeanInfo(new ModelMBeanInfoSupport(JdkUtil.forceInit(ConfigurationMBean.class).getName(), configCategory.getDescription(), AI, CI, OI, NI));
      registerMBean(bean, objectName);
    }
    catch (Exception e) {
      throw new ConfigurationException("Cannot create ConfigurationMBean.\n" + e.toString(), e);
    }

  }

  private void assureUniqueness(String categoryId, String alias) throws ConfigurationException {
    // Any MBean whose domain equals the category id counts as a duplicate, whatever its other key
    // properties are.
    Set queryResults = findObjectNames(categoryId + ":*");
    if (queryResults.size() > 0) {
      throw new ConfigurationException("Critical Error: Cannot add duplicate config-category id "
                                       + categoryId + " to the MBean Server.");
    }

    // alias check
    queryResults = findObjectNames("*" + ":" + "alias" + "=" + alias + ",*");
    if (alias != null && queryResults.size() > 0) {
      throw new ConfigurationException("Critical Error: Cannot add duplicate alias "
                                       + alias + " to the MBean Server.");
    }
  }


  /**
  * Returns the MBean server whose default domain matches the runtime MBean server id,
  * creating one if none is found.
  */
  private synchronized MBeanServer getMBeanServer() {
    // The server is cached after the first lookup. Later calls never search again, even if it has
    // since been released.
    if (m_mbeanServer != null) {
      return m_mbeanServer;
    }


    // Only a server whose default domain equals the runtime MBean server id is reused. Otherwise a
    // new one is created under that id.
    List list = MBeanServerFactory.findMBeanServer(null);
    if ( list != null ) {
      Iterator i = list.iterator();
      while ( i.hasNext() && m_mbeanServer == null ) {
          m_mbeanServer = (MBeanServer)i.next();
          // A candidate that does not match is reset to null, so the loop continues to the next
          // server.
          if( ! m_mbeanServer.getDefaultDomain().equals(RuntimeContext.getMBeanServerId())) {
            m_mbeanServer = null;
          }
       }
    }

    if ( m_mbeanServer == null ) {
      m_mbeanServer =  MBeanServerFactory.createMBeanServer(RuntimeContext.getMBeanServerId());
    }
    return m_mbeanServer;
  }


  /**
  * Registers a java.lang.Object instance with the JMX Server.
  *
  * @param objName Object name of the bean.
  * @param mbean Object JMX MBean Object instance to register with the Server.
  *
  * @exception ConfigurationException
  */
  public synchronized void registerMBean(Object mbean, ObjectName objName) throws ConfigurationException {
    if (mbean == null) {
      throw new IllegalArgumentException("The MBean to be registered cannot be null.");
    }
    if (objName == null) {
      throw new IllegalArgumentException("The object name of the MBean may not be null.");
    }

    try {
      MBeanServer mbeanServer = getMBeanServer();
      mbeanServer.registerMBean(mbean, objName);
    }
    catch (Exception e) {
      throw new ConfigurationException("Cannot register MBean because " + e.toString(), e);
    }
  }

  /**
   * Remove a ConfigurationCategory MBean from the JMX server.
   * 
   * @param configCategoryId
   * @throws ConfigurationException
   */

  public synchronized void unregisterConfigCategory(String configCategoryId)
      throws ConfigurationException {

    if (configCategoryId == null || configCategoryId.isEmpty()) {
      throw new IllegalArgumentException(
          "Configuration category id cannot be null or empty!");
    }
    try {
      MBeanServer mbeanServer = getMBeanServer();
      ObjectName objName = findObjectNameByCategoryIdOrAlias(configCategoryId);
      mbeanServer.unregisterMBean(objName);
    } catch (Exception e) {
      throw new ConfigurationException(
          "Unable to remove configuration category for " + configCategoryId, e);
    }
  }

  /**
  * Invoke a method in the JMX Server.
  */
  public Object invoke(ObjectName objName, String operationName, Object[] params, String[] signature)
      throws ConfigurationException {
    if (objName == null) {
      throw new IllegalArgumentException("The object name of the MBean may not be null.");
    }
    if (operationName == null) {
      throw new IllegalArgumentException("The Operation Name cannot be null.");
    }

    try {
      MBeanServer mbeanServer = getMBeanServer();
      return mbeanServer.invoke(objName, operationName, params, signature);
    }
    catch (Exception e) {
      final Throwable cause = e.getCause();
      // When JMX wraps the failure, the cause is rethrown, so callers see the underlying error and
      // not the JMX wrapper.
      if (cause != null) {
        throw new ConfigurationException("Cannot invoke " + operationName + ": " + e.toString() + ". Caused by " + cause.toString(), cause);
      }
      throw new ConfigurationException("Cannot invoke " + operationName + ": " + e.toString(), e);
    }
  }

   /**
   * Add a ConfigurationListener to the listener list of an ObjectName of ConfigurationCategory.
   *
   * @param objName ObjectName of the MBean.
   * @param listener configuration listener.
   * @param filter of the ConfigurationCategory.
   *
   * @exception ConfigurationException
   */
  public synchronized void addConfigurationListener(ObjectName objName, ConfigurationListener listener, NotificationFilter filter) throws ConfigurationException {

    if (listener == null) {
      throw new IllegalArgumentException("Configuration Listener is null.");
    }
    // Unlike the id-based overload, this overload requires a non-null filter.
    if (filter == null) {
      throw new IllegalArgumentException("Configuration Filter is null.");
    }
    if (objName == null) {
      throw new IllegalArgumentException("ObjectName is null.");
    }

    try {
      getMBeanServer().addNotificationListener(objName, listener, filter, null);
    }
    catch (Exception e) {
      throw new ConfigurationException("Cannot add Configuration Listener.\n" + e.toString(), e);
    }
  }

  final static Comparator OBJECT_NAME_COMPARATOR = new Comparator() {
    public int compare(Object obj1, Object obj2) {
      ObjectName objName1 = (ObjectName) obj1;
      ObjectName objName2 = (ObjectName) obj2;

      // This assumes every name has a numeric order key. A name without one makes parseInt throw
      // NumberFormatException, which aborts the sort.
      int thisVal = Integer.parseInt(objName1.getKeyProperty(OBJECT_NAME_ORDER));
      int anotherVal = Integer.parseInt(objName2.getKeyProperty(OBJECT_NAME_ORDER));
      // Compared explicitly rather than by subtraction, so large order values cannot overflow the
      // result.
      return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }
  };

  // Takes a Set of ObjectName's and returns a list sorted by the 'order' parameter
  private List sortObjectNamesByOrder(Set objectNameSet) {
    // convert to a list
    ArrayList sortedList = new ArrayList(objectNameSet.size());
    sortedList.addAll(objectNameSet);
    Collections.sort(sortedList, OBJECT_NAME_COMPARATOR);
   return sortedList;
  }

  public Collection findOrderedInitializableCategoryIds() throws ConfigurationException {
    // Only names carrying initializable=true are returned, ordered by load order.
    Set queryResults = findObjectNames("*" + ":" + OBJECT_NAME_TYPE + ",initializable="+true+",*");
    if (queryResults == null || queryResults.size() < 1) {
      return new ArrayList(0);
    }
    List sortedList = sortObjectNamesByOrder(queryResults);
    // iterate over list getting the category id
    Iterator listIterator = sortedList.iterator();
    ArrayList configCategoryIds = new ArrayList(sortedList.size());
    while (listIterator.hasNext()) {
      ObjectName objName = (ObjectName) listIterator.next();
      configCategoryIds.add(objName.getDomain());
    }
    return configCategoryIds;
  }

  /**
  * Returns the CMBean IDS that belong to this Server
  */
  public Collection getConfigurationCategoryIds(boolean inOrderLoaded) {

    Set queryResults = null;
    try {
      // Query failures are turned into an empty list here, so this method never throws.
      queryResults = findObjectNames("*" + ":" + OBJECT_NAME_TYPE + ",*");
    } catch (ConfigurationException e) {
      return new ArrayList();
    }
    if (queryResults == null || queryResults.size() < 1) {
      return new ArrayList();
    }

    Iterator objNameIterator = null;
    // Without ordering, ids come in the set's iteration order, which is not defined.
    if (inOrderLoaded == true) {
      List sortedList = sortObjectNamesByOrder(queryResults);
      objNameIterator = sortedList.iterator();
    }
    else { // not in order loaded
      objNameIterator = queryResults.iterator();
    }
    // convert to category ids
    List allConfigurationCategoryIds = new ArrayList(queryResults.size());
    while (objNameIterator.hasNext()) {
      ObjectName objName = (ObjectName) objNameIterator.next();
      allConfigurationCategoryIds.add(objName.getDomain());
    }
    return allConfigurationCategoryIds;
  }

  // returns the ConfigurationCategory ids registered in the given layer
  public Collection getConfigurationCategoryIdsInLayer(String theLayerName, boolean inOrderLoaded) throws ConfigurationException {
    return getConfigurationCategoryIds(OBJECT_NAME_LAYER, theLayerName, inOrderLoaded);
  }

   /**
   * Return a list of ConfigurationCategory ids given a group.
   * @param theGroupName group to search.
   * @param inOrderLoaded Boolean returns a list loadOrder sorted
   * @return Collection value containing matched ids.
   */
  public Collection getConfigurationCategoryIdsInGroup(String theGroupName, boolean inOrderLoaded)
      throws ConfigurationException {
    return getConfigurationCategoryIds(OBJECT_NAME_GROUP, theGroupName, inOrderLoaded);
  }
  /**
   * Return a list of ConfigurationCategory ids managed by SiteOps, sorted by load order.
   * @return Collection value containing matched ids.
   */
  public Collection getConfigurationCategoryIdsManagedBySiteOps()
      throws ConfigurationException {
    return getConfigurationCategoryIds(OBJECT_NAME_SITE_OPS, "true", true);
  }
  

  /**
  * General call to return configCategoryIds based on key property values
  *
  * @param inOrderLoaded boolean to return the categories in order loaded
  * @throws ConfigurationException
  */
  public Collection getConfigurationCategoryIds(String theKeyPropertyName, String theKeyPropertyValue, boolean inOrderLoaded)
      throws ConfigurationException {
    // The value is inserted into a JMX pattern as it is. Values holding pattern or separator
    // characters change what the query matches.
    String Query = "*" + ":" + theKeyPropertyName + "=" + theKeyPropertyValue + ",*";
    Set queryResults = findObjectNames(Query);
    if (queryResults == null || queryResults.size() < 1) {
      return new ArrayList();
    }

    Iterator objNameIterator = null;
    if (inOrderLoaded == true) {
      List sortedList = sortObjectNamesByOrder(queryResults);
      objNameIterator = sortedList.iterator();
    }
    else { // not in order loaded
      objNameIterator = queryResults.iterator();
    }
    // convert to category ids
    List allConfigurationCategoryIds = new ArrayList(queryResults.size());
    while (objNameIterator.hasNext()) {
      ObjectName objName = (ObjectName) objNameIterator.next();
      allConfigurationCategoryIds.add(objName.getDomain());
    }
    return allConfigurationCategoryIds;
  }

  // returns objectname given the categoryId or alias; throws if none or more than one is found
  private ObjectName findObjectNameByCategoryIdOrAlias(String theCategoryId) throws ConfigurationException {
    if ( theCategoryId == null ) {
      throw new IllegalArgumentException("ConfigurationCategory cannot be null.");
    }

    // An exact id match, found as the domain, wins. The alias key is searched only when no domain
    // matches the id.
    Set queryResults = findObjectNames(theCategoryId + ":" + "*");
    if (queryResults == null || queryResults.size() < 1) {
      // search alias
      String alias_query = "*" + ":" + "alias" + "=" + theCategoryId + ",*";
      queryResults = findObjectNames(alias_query);
    }
    // The lookup fails both when nothing matches and when several match, so callers get exactly
    // one name or an exception.
    if ( queryResults == null || queryResults.size() < 1  ) {
      throw new ConfigurationException("ConfigurationCategory with ID = " + theCategoryId + " could not be found.");
    }
    else if ( queryResults.size() > 1 ) {
      throw new ConfigurationException("Critical Error: More than one ConfigurationCategory with ID = "
                                       + theCategoryId + " exists.");
    }
    else {
      Iterator queryResultsIterator = queryResults.iterator();
      ObjectName objName = (ObjectName) queryResultsIterator.next();
      return objName;
    }
  }

  public Set findAllGroupNames() throws ConfigurationException {
    Set groupNames = findUniquePropertyValues(OBJECT_NAME_GROUP);
    return groupNames;
  }

  public Set findAllLayerNames() throws ConfigurationException {
    Set layerNames = findUniquePropertyValues(OBJECT_NAME_LAYER);
    return layerNames;
  }

   /**
   * Return a set of property values given a property name.
   * @param propertyName property value to return.
   * @return Set of unique property values.
   */
  private Set findUniquePropertyValues(String propertyName)
      throws ConfigurationException {
    // The query scans every MBean on the server, including ones not created by this class. Names
    // without the key or with an empty value are skipped.
    Set queryResults = findObjectNames("*" + ":" + "*");
    Iterator queryIterator = queryResults.iterator();
    HashSet uniquePropertyValues = new HashSet(10);
    while (queryIterator.hasNext()) {
      ObjectName objName = (ObjectName) queryIterator.next();
      String propertyValue = objName.getKeyProperty(propertyName);
      if (propertyValue == null || propertyValue.equals(""))
        continue;
      uniquePropertyValues.add(propertyValue);
    }
    return uniquePropertyValues;
  }


  // pass in any kind of query to search
  // returns list of category id matches
  public Set searchForConfigCategories(String query) throws ConfigurationException {
    // A null or empty query returns an empty set rather than matching everything.
    if ( query == null || query.equals("")) {
      return new HashSet();
    }
    Set results = findObjectNames(query);
    if ( results == null ) return new HashSet();
    Iterator resultsIterator = results.iterator();
    HashSet configCategoryIds = new HashSet(10);
    while ( resultsIterator.hasNext()) {
      ObjectName objName = (ObjectName) resultsIterator.next();
      configCategoryIds.add(objName.getDomain());
    }
    return configCategoryIds;
  }

  private synchronized Set findObjectNames(String theQuery)
  throws ConfigurationException {
    if ( theQuery == null ) {
      throw new IllegalArgumentException("Could not find JMX ObjectName because the query parameter is null.");
    }

    try {
      // The query must be valid ObjectName pattern syntax. Malformed input is rethrown as
      // ConfigurationException.
      ObjectName objForQuery = new ObjectName(theQuery);
      MBeanServer mbeanServer = getMBeanServer();
      Set queryResults = mbeanServer.queryNames(objForQuery, null);
      return queryResults;
    }
    catch (javax.management.MalformedObjectNameException mone) {
      throw new ConfigurationException("Could not find Object Name given the Query Expression = " + theQuery +
        " because "+ mone.getClass().getName() + " : " + mone.toString(), mone);
    }
  }

  /**
   * Persistence is off only for the calling thread while work runs. The finally block always sets
   * it back to on, whatever it was before, even if work throws.
   */
  public void doWorkWithPersistenceOff(Runnable work) {
    m_threadPersistence.turnOff();
    try {
      work.run();
    }
    finally {
      m_threadPersistence.turnOn();
    }
  }

}
