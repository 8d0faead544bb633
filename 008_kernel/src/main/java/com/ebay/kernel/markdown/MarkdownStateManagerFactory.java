package com.ebay.kernel.markdown;

import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.bean.configuration.DynamicBeanPropertyCreationException;
import com.ebay.kernel.bean.configuration.DynamicConfigBean;
import com.ebay.kernel.bean.configuration.PropagationId;
import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.component.Registration;
import com.ebay.kernel.configuration.ConfigurationCategoryInfo;
import com.ebay.kernel.configuration.ConfigurationManager;
import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A singleton class that be used to register and manage markdown state managers for
 * a resource.  In addition, it manages updates for all markdown state managers based upon one or
 * more global configuration beans known to the kernel configuration framework.
 *
 */
public final class MarkdownStateManagerFactory {

  /**
   * Base configuration bean id.
   */
  private static final String DEF_CONFIG_CATEGORY_ID = "com.ebay.kernel.Markdown";

  /**
   * Configuration category group name
   */
  private static final String CATEGORY_GROUP = "com.ebay.kernel";

  /**
   * Flag indicating if singleton and fields have been initialized.
   */
  private static boolean s_initialized;

  /**
   * Synchronized map of all registered resource managers by name.
   */
  private static Map<String, MarkdownStateManagerInfo> s_managers = new HashMap<String, MarkdownStateManagerInfo>();

  /**
   * The set of currently registered global markdown listeners.
   */
  private static List<IMarkdownStateListener> s_listeners = new ArrayList<IMarkdownStateListener>();

  /**
   * Lock for manipulating {@link #s_listeners}.  This lock is held briefly to add, remove,
   * or read the current set of global listeners.
   */
  private static Object s_listenersLock = new Object();

  /**
   * Thread context for markdown managers.
   */
  private static ThreadLocal<MarkdownThreadState> s_threadState =
          new ThreadLocal<MarkdownThreadState>();

  /**
   * Marker object used as the property change event custom data to
   * prevent the markdown manager from acting upon configuration updates initiated
   * by itself.
   */
  private static Object s_propagationCustomData = new Object();

  /**
   * The collection of configuration dynamic config beans for managed for registered markdown
   * state managers.
   */
  private static Map<String, DynamicConfigBean> s_dynamicConfigs = new HashMap<String, DynamicConfigBean>();

  /**
   * Logger object.  This is the logger for the class
   * itself not for any referenced class.
   */
  private static Logger s_loggerCache;

  /**
   * Get logger object.  This is the logger for the class
   * itself not for any referenced class.
   */
  private static Logger getLogger() {
    // The logger is created lazily on first use.
    if (s_loggerCache == null) {
      s_loggerCache = Logger.getInstance(MarkdownStateManagerFactory.class);
    }
    return s_loggerCache;
  }

  /**
   * Returns all registered markdown state managers.
   * @return The set of all registered markdown state managers.
   */
  public synchronized static Collection<IMarkdownStateManager> getAllManagers() {
    // This code is synchronized to protect s_managers from
    // conflicting updates by registerManager.

    ArrayList<IMarkdownStateManager> result = new ArrayList<IMarkdownStateManager>(s_managers.size());

    for (MarkdownStateManagerInfo holder : s_managers.values()) {
      result.add(holder.getManager());
    }

    return result;
  }

  /**
   * Returns the infos of all registered markdown state managers.
   * @return The set of all registered markdown state manager infos.
   */
  public synchronized static Collection<MarkdownStateManagerInfo> getAllManagerInfos() {
    // This code is synchronized to protect s_managers from
    // conflicting updates by registerManager.

    ArrayList<MarkdownStateManagerInfo> result = new ArrayList<MarkdownStateManagerInfo>(s_managers.values());

    return result;
  }

  /**
   * Registers a new resource markdown state managers.
   * @param mgr The markdown manager.
   * @param mgrName The internal name of the manger.  This is not used in the presentation layer
   * and should be short.
   * @param <T> The resource id type.
   * @throws com.ebay.kernel.exception.BaseRuntimeException If the manager fails to register.
   */
  public static <T extends IMarkdownStateId> void registerManager(IMarkdownStateManager<T> mgr, String mgrName) {

    initialize();

    // An empty name is rejected. A null name fails with NullPointerException here.
    if (mgrName.length() == 0) {
      throw new BaseRuntimeException("Illegal MarkdownStateManager name '" + mgrName + "'");
    }

    // Only ASCII letters, digits and '_' are allowed. In particular '.' is excluded, because
    // property names are split at the first dot.
    for (int i = 0; i < mgrName.length(); ++i) {
      char c = mgrName.charAt(i);
      if (!(c >= 'a' && c <= 'z' ||
              c >= 'A' && c <= 'Z' ||
              c >= '0' && c <= '9' ||
              c == '_')) {
        throw new BaseRuntimeException("Illegal MarkdownStateManager name '" + mgrName + "'");
      }
    }

    validateNewManager(mgr, mgrName);

    // The context is killed even if init throws, so a manager that keeps it cannot call its public
    // methods after registration.
    MarkdownStateManagerInitContext<T> initCtx = new MarkdownStateManagerInitContext<T>(mgr, mgrName);
    try {
      mgr.init(initCtx);
    } finally {
      initCtx.kill();
    }

    // getConfigId and getConfigBean do not check liveness, so they still work after kill. The bean
    // is created here if init never asked for it.
    MarkdownStateManagerInfo<T> mgrInfo =
            new MarkdownStateManagerInfo<T>(mgr, mgrName, initCtx.m_displayName,
                    initCtx.getConfigId(), initCtx.getConfigBean());

    synchronized (MarkdownStateManagerFactory.class) {
      // Checked again under the class lock because init ran unlocked, so another thread may have
      // registered the same name or instance in the meantime.
      validateNewManager(mgr, mgrName);
      s_managers.put(mgrName, mgrInfo);
    }

    MarkdownFactoryListener factoryListener = new MarkdownFactoryListener(mgrInfo);

    // Notifying before adding the listener pushes the manager's initial states to the global
    // listeners and the config bean once.
    factoryListener.notifyOnStateListChange(mgr);

    mgr.addListener(factoryListener);
  }

  /**
   * Validates that the supplied manager is not already registered and has a unique name.
   * @param mgr The manager to check.
   * @param mgrName The manager name to check.
   * @throws com.ebay.kernel.exception.BaseRuntimeException If the manager fails to validate.
   */
  private static synchronized void validateNewManager(IMarkdownStateManager mgr, String mgrName) {
    // Make sure name is unique and manager is not a duplicate.
    MarkdownStateManagerInfo oldMgr = s_managers.get(mgrName);

    if (oldMgr != null) {
      throw new BaseRuntimeException("MarkdownStateManager with name '" + mgrName +
              "' has already been registered for " +
              oldMgr.getManager().getClass().getName());
    }

    for (MarkdownStateManagerInfo holder : s_managers.values()) {
      if (holder.getManager() == mgr) {
        throw new BaseRuntimeException("Instance of new MarkdownStateManager '" + mgrName +
                "' has already been registered: " +
                mgr.getClass().getName());
      }
    }
  }

  /**
   * Registers a new component status page for showing the current state of a resource state manager.
   * @param mgrName The name of the markdown manager.
   * @param name The component name to register.
   * @param elemPrefix The namespace prefix to use for XML serialization of the markdown data.
   * @param clazz The class to reference for loading the supplied XSLT, e.g. MyClass.class
   * @param xslTemplateName The XSLT template resource name.  If specifing only a resource name, place the
   * XSLT resource in the same java package as {clazz} and omit the '/'.  Otherwise, starts with '/'.
   * @throws com.ebay.kernel.exception.BaseRuntimeException If the component status fails to register.
   */
  public static void registerComponentStatus(String mgrName, String name, String elemPrefix,
                                             Class clazz, String xslTemplateName) {
    // Null names are rejected explicitly.
    if (mgrName == null || name == null) {
      throw new NullPointerException();
    }

    if (xslTemplateName == null) {
      throw new BaseRuntimeException("Unable to register ComponentStatus " + name +
              " with NULL template name for '" + mgrName + "'");
    }

    // A name without '/' resolves relative to clazz's package.
    URL xslTemplate = clazz.getResource(xslTemplateName);
    if (xslTemplate == null) {
      throw new BaseRuntimeException("Unable to find XSL template " + xslTemplateName +
              " for ComponentStatus " + name + " for '" + mgrName + "'");
    }

    // The manager must be registered before its status page.
    MarkdownStateManagerInfo mgr = getManagerInfo(mgrName);
    if (mgr == null) {
      throw new BaseRuntimeException("Unable to find Markdown Manager '" + mgrName + "'");
    }

    MarkdownStatusPage page = new MarkdownStatusPage(mgr, name, elemPrefix);
    Registration.registerComponent(page, xslTemplate);
  }

  /**
   * Looks up the state manager info for a resource by name.
   * @param name The internal name of the manger.  This is not used in the presentation layer
   * and should be short.
   * @return The matching manager or null.
   */
  public static synchronized MarkdownStateManagerInfo getManagerInfo(String name) {
    // name could be blank
    return s_managers.get(name);
  }

  /**
   * Looks up the state manager for a resource by name.
   * @param name The internal name of the manger.  This is not used in the presentation layer
   * and should be short.
   * @return The matching manager or null.
   */
  public static IMarkdownStateManager findManager(String name) {
    MarkdownStateManagerInfo holder = getManagerInfo(name);

    if (holder == null) { return null; }

    return holder.getManager();
  }

  /**
   * Add a global listener for all markdown state changes.
   * An exception thrown by a global listener is logged but will not
   * prevent other global listeners from being called.
   * @param listener The listener to add.
   */
  public static void addGlobalListener(IMarkdownStateListener listener) {
    if (listener == null) { throw new NullPointerException(); }

    // Copy on write to preserve consistent snapshot for any current iteration
    // and do so in critical section to order multiple editors.

    synchronized (s_listenersLock) {
      // The published list is never mutated, so iterations over an earlier snapshot stay valid.
      List<IMarkdownStateListener> tmp = new ArrayList<IMarkdownStateListener>(s_listeners);
      tmp.add(listener);
      s_listeners = tmp;
    }
  }

  /**
   * Removes a global listener for all markdown state changes.
   * @param listener The listener to remove
   */
  public static void removeGlobalListener(IMarkdownStateListener listener) {

    // Copy on write to preserve consistent snapshot for any current iteration
    // and do so in critical section to order multiple editors.

    synchronized (s_listenersLock) {
      List<IMarkdownStateListener> tmp = new ArrayList<IMarkdownStateListener>(s_listeners);

      // Removal is by identity, and every occurrence of the listener is removed. Removing an
      // unknown or null listener leaves the list unchanged.
      for (Iterator it = tmp.iterator(); it.hasNext(); ) {
        if (it.next() == listener) {
          it.remove();
        }
      }

      s_listeners = tmp;
    }
  }

  /**
   * Returns the current list of global listeners.  The
   * list should be read once and then iterated as the current
   * <code>s_listeners</code> value can be updated.
   * @return The current list of global listeners.
   */
  private static List<IMarkdownStateListener> getListeners() {
    // Reading under the lock makes the latest published list visible, because s_listeners is not
    // volatile.
    synchronized (s_listenersLock) {
      return s_listeners;
    }
  }

  /**
   * Initializes the factory.  This is safe to call multiple times
   * and is called automatically by {@link #registerManager}.
   */
  public synchronized static void initialize() {
    // The flag is set only after success, so a failed attempt is retried on the next call.
    if (s_initialized) { return; }

    try {
      //Register the markdown component.
      MarkdownStatusPage alertPage = new MarkdownStatusPage();
      Registration.registerComponent(alertPage, "MarkdownStatusPage.xsl");
    }
    catch (InitializationException e) {
      // An InitializationException is rethrown unchanged. Any other exception is logged and
      // wrapped.
      throw e;
    }
    catch (Exception e) {
      getLogger().log(LogLevel.ERROR, "Failed to initialize MarkdownStateManagerFactory. " + e.toString(), e);
      throw new InitializationException(e);
    }

    s_initialized = true;
  }

  /**
   * Returns the thread context that contains manipulation state related
   * to the current thread of execution, creating it if needed.
   * @return The thread state for the current thread.
   */
  private static MarkdownThreadState getThreadState() {
    // Each thread gets its own state, created on first use.
    MarkdownThreadState result = s_threadState.get();

    if (result == null) {
      result = new MarkdownThreadState();
      s_threadState.set(result);
    }

    return result;
  }

  /**
   * Logs the processing of an exception from a global listener.
   */
  private static void logListenerError(MarkdownStateManagerInfo mgr, IMarkdownStateListener l, Throwable e) {
    getLogger().log(LogLevel.ERROR,
            "Error invoking global listener " + l.getClass().getName() +
                    " for markdown events in '" + mgr.getName() + "'. " + e.toString(), e);
  }

  /**
   * Normalizes a configuration value of the standard values so they are case-insensitive.
   * Custom values do not need to be normalized.
   * @param value The configuration value to normalize.
   * @return The normalized value.
   */
  private static String normalizeConfigValue(String value) {
    // Null or blank values count as Up. Up and Down are matched case-insensitively and trimmed,
    // e.g. " down " gives "Down". Other values are kept trimmed but case-sensitive.
    if (value == null) { return "Up"; }

    value = value.trim();

    if (value.length() == 0) { return "Up"; }

    // Minimize Garbage
    if (value.equalsIgnoreCase("Up")) { return "Up"; }
    if (value.equalsIgnoreCase("Down")) { return "Down"; }

    return value;
  }

  /**
   * Computes the property name for a markdown for a particular markdown
   * manager and resource id.
   * @return The property name for the supplied resource id.
   */
  private static String getConfigValueName(MarkdownStateManagerInfo mgr, IMarkdownStateId id) {
    String shortName = mgr.getName();
    String idStr = id.getStringId();
    // E.g. manager "pool_1" and id "host.a" give "pool_1.host.a".
    return shortName + "." + idStr;
  }

  /**
   * Gets or creates the configuration bean.
   * @param configId The configuration bean id.
   * @param mgrName The internal name of the manger.  This is not used in the presentation layer
   * and should be short.
   * @return The configuration bean object or null if it can't be created.
   */
  private static DynamicConfigBean getOrCreateConfigBean(String configId, String mgrName) {

    // This code is synchronized to protect s_dynamicConfigs from conflict updates by other threads.

    synchronized (s_dynamicConfigs) {

      // One bean per config id, shared by every manager using that id, e.g. all managers left on
      // the default id.
      DynamicConfigBean result = s_dynamicConfigs.get(configId);
      if (result != null) { return result; }

      try {
        // If the config category doesn't exist, it will be created.
        ConfigurationCategoryInfo catInfo = new ConfigurationCategoryInfo(configId, configId, CATEGORY_GROUP, false, true, null, "Kernel Markdown Manager", null, null);
        // The category is created before the bean that belongs to it.
        ConfigurationManager.getInstance().createConfigurationCategory(catInfo, "Kernel");

        // If the config bean already exists, it will be re-used.
        BeanConfigCategoryInfo configCategoryInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(configId, configId, CATEGORY_GROUP, false, true, null, "Kernel Markdown Manager", true);

        result = new DynamicConfigBean(configCategoryInfo);

        // Allow external creation of new markdown values.
        result.setExternalMutable();

        // Listeners are attached once per bean, since the bean is cached below and reused.
        result.addVetoableChangeListener(new MarkdownPropertyChangeVeto());
        result.addPropertyChangeListener(new MarkdownPropertyChangeListener());

        s_dynamicConfigs.put(configId, result);

        return result;
      }
      catch (Throwable e) {
        // Log but do not throw.
        getLogger().log(LogLevel.ERROR, "Failed to create DynamicConfigBean '" + configId +
                "' for markdown state manager '" + mgrName + "': " + e.toString(), e);

        // Use error return value.
        return null;
      }
    }
  }

  private static <T extends IMarkdownStateId> Map<T, String> getLoadedConfigValues(
          IMarkdownStateManager<T> mgr, String mgrName, DynamicConfigBean configBean) {

    Map<T, String> result = new HashMap<T, String>();

    // This code is synchronized to protect configBean from conflict updates by other threads.
    synchronized (configBean) {
      String namePrefix = mgrName + ".";

      for (Iterator it = configBean.getAllPropertyInfos(); it.hasNext();) {
        BeanPropertyInfo info = (BeanPropertyInfo) it.next();

        String name = info.getName();
        if (name == null || !name.startsWith(namePrefix)) { continue; }

        // The prefix check above guarantees the first dot ends the manager name, so idName is
        // everything after it.
        int p = name.indexOf('.');
        String idName = name.substring(p + 1);

        Object value = configBean.getPropertyValue(info);
        // Properties whose values are not strings are ignored rather than failing registration.
        if (!(value instanceof String)) { continue; }

        // Need to use normalized value, since this is what will be stored as the markdown down state.
        String normalizedValue = normalizeConfigValue((String) value);

        T id = null;

        try {
          // An unparsable id is logged and dropped, so one bad stored property does not block
          // registration.
          id = mgr.parseId(idName);
        }
        catch (Throwable e) {
          getLogger().log(LogLevel.ERROR, "Unable to parse configuration property id " + idName +
                  " for loaded markdown event '" + value + "' in '" + mgrName + "'. " +
                  e.toString(), e);
        }

        if (id != null) {
          result.put(id, normalizedValue);
        }
      }
    }

    return result;
  }

  /**
   * Updates a markdown configuration value.  The value is persisted to backing
   * store by the configuration management framework.  All exceptions are
   * logged but not propagated to the caller.
   * @param mgr The markdown manager
   * @param id The markdown state id.
   * @param value The normalized markdown value.
   */
  private static void updateConfigValue(MarkdownStateManagerInfo mgr,
                                        IMarkdownStateId id, String value) {
    DynamicConfigBean configBean = mgr.getConfigBean();
    // Without a bean, state changes are not persisted.
    if (configBean == null) { return; }

    MarkdownThreadState threadState = getThreadState();

    IMarkdownStateId updatedId = threadState.getUpdatedId();

    // If the id's don't match, the persistence policy is reset during the update.
    boolean resetPersistency = updatedId != null && updatedId != id;

    String name = getConfigValueName(mgr, id);

    try {
      // This code is synchronized to protect configBean from conflict updates by other threads.
      synchronized (configBean) {
        // allowAdd is true only for admin-state ids.
        resetOneConfigProperty(configBean, name, value, id.isAdminState(), resetPersistency);
      }
    }
    catch (Throwable e) {
      getLogger().log(LogLevel.ERROR, "Unable to update configuration property " + name +
              " for markdown event '" + value + "' in '" + mgr.getName() + "'. " +
              e.toString(), e);
    }

  }

  /**
   * Updates the specified configuraton property value.  All exceptions
   * are thrown to the caller.
   * @param configBean The bean containing the property.
   * @param attrName The property name to update.
   * @param propValue The property value
   * @param allowAdd True if the property can be added.  When false,
   * attempting to create a new property will have no effect.
   * @param resetPersistency True if the persistence policy will be reset.
   * @throws DynamicBeanPropertyCreationException
   */
  private static void resetOneConfigProperty(
          DynamicConfigBean configBean, String attrName, String propValue,
          boolean allowAdd, boolean resetPersistency) throws DynamicBeanPropertyCreationException {

    if (!configBean.hasProperty(attrName)) {
      // Only add truly custom admin downs.

      if (allowAdd) {
        // Only admin-state ids are added as new properties. The custom data keeps this addition
        // from being handled as an external change.
        configBean.addProperty(attrName, propValue, s_propagationCustomData);
      }

      // We bail here when the property doesn't exist since a null
      // old value will not match a new value of "Up" or "Down";
      // hence, we will incorrectly skip adding a new default.

      return;
    }

    Object oldValue = configBean.getPropertyValue(attrName);

    // Equal values are not written again, which avoids redundant change events and persistence.
    if (propValue.equals(oldValue)) { return; }

    if (resetPersistency) {
      try {
        ConfigurationManager.getInstance().resetPersitPolicy(configBean.getConfigCategoryId(), attrName);
      }
      catch (Throwable e) {
        // This is probably not critical and it is OK to continue with
        // the property value update.

        getLogger().log(LogLevel.ERROR, "Unable to reset persistent policy for '" +
                attrName + "' in configuration bean '" +
                configBean.getConfigCategoryId() + "'. " +
                e.toString(), e);
      }
    }

    // Tagging the event with s_propagationCustomData makes the veto and change listeners ignore
    // it, so writing a state back never re-enters the manager.
    configBean.setPropertyValue(attrName, propValue, s_propagationCustomData);
  }

  /**
   * Updates all markdown configuration values of a manager.  The values are persisted to backing
   * store by the configuration management framework.  All exceptions are
   * logged but not propagated to the caller.
   * @param mgr The markdown manager
   */
  private static void resetConfigValues(MarkdownStateManagerInfo mgr) {
    DynamicConfigBean configBean = mgr.getConfigBean();
    if (configBean == null) { return; }

    // Collect the known states before taking the lock.

    Collection<MarkdownStateSnapshot> states = mgr.getManager().getAllKnownStates();

    // Keyed by property name, so two states with the same config name collapse to the last one
    // iterated.
    Map<String, MarkdownStateSnapshot> stateMap =
            new HashMap<String, MarkdownStateSnapshot>();

    for (MarkdownStateSnapshot state : states) {
      String stateName = getConfigValueName(mgr, state.getId());
      stateMap.put(stateName, state);
    }

    try {
      // Compare the property value before setting.

      // This code is synchronized to protect configBean from conflict updates by other threads.
      synchronized (configBean) {
        for (Map.Entry<String, MarkdownStateSnapshot> entry : stateMap.entrySet()) {
          String name = entry.getKey();
          MarkdownStateSnapshot state = entry.getValue();
          String value = state.getStatus();
          value = normalizeConfigValue(value);

          try {
            // Persist policy is never reset on a full resync. A failure on one property does not
            // stop the rest.
            resetOneConfigProperty(configBean, name, value, state.getId().isAdminState(), false);
          }
          catch (Throwable e) {
            getLogger().log(LogLevel.ERROR, "Unable to update configuration property " + name +
                    " for markdown event '" + value + "' in '" + mgr.getName() + "'. " +
                    e.toString(), e);
          }
        }
      }
    }
    catch (Throwable e) {
      getLogger().log(LogLevel.ERROR, "Unable to update configuration property list from '" +
              mgr.getName() + "'. " + e.toString(), e);
    }
  }

  /**
   * Listener for changes to the markdown state in a particular markdown manager.
   * An exception thrown by a single listener will not interfere with
   * other listeners for the same event.
   */
  private static class MarkdownFactoryListener implements IMarkdownStateListener {

    private final MarkdownStateManagerInfo m_mgr;

    MarkdownFactoryListener(MarkdownStateManagerInfo mgr) {
      m_mgr = mgr;
    }

    private boolean validateManager(IMarkdownStateManager mgr) {
      if (mgr == m_mgr.getManager()) { return true; }

      getLogger().log(LogLevel.ERROR,
              "Attempt to reuse MarkdownFactoryListener belonging to '" +
                      m_mgr.getName() + "' for events in '" + mgr.getClass().getName() + "'");
      return false;
    }

    public void notifyOnStateChange(IMarkdownStateManager mgr, MarkdownStateSnapshot state) {

      // Events from any other manager are logged and ignored.
      if (!validateManager(mgr)) { return; }

      // The list is read once, so listeners added or removed during dispatch do not affect this
      // loop. Global listeners run before the config bean is updated.
      for (IMarkdownStateListener l : getListeners()) {
        try {
          l.notifyOnStateChange(mgr, state);
        }
        catch (Throwable e) {
          logListenerError(m_mgr, l, e);
        }
      }

      updateConfigValue(m_mgr, state.getId(), state.getStatus());
    }

    public void notifyOnStateListChange(IMarkdownStateManager mgr) {
      if (!validateManager(mgr)) { return; }

      // Each listener's failure is logged and the rest still run. The bean is then resynced from
      // all known states.
      for (IMarkdownStateListener l : getListeners()) {
        try {
          l.notifyOnStateListChange(mgr);
        }
        catch (Throwable e) {
          logListenerError(m_mgr, l, e);
        }
      }

      resetConfigValues(m_mgr);
    }
  }

  private static class MarkdownStateManagerInitContext<I extends IMarkdownStateId>
          implements IMarkdownStateManagerInitCtx<I> {

    // Constructor-assigned fields

    private final IMarkdownStateManager<I> m_mgr;

    // NOT private so other classes can avoid synthetic accessors
    final String m_name;

    // Derived fields

    private boolean m_dead;

    // Result fields

    private boolean m_createdConfigBean;

    // NOT private so other classes can avoid synthetic accessors
    String m_displayName;

    String m_configId;

    DynamicConfigBean m_configBean;

    MarkdownStateManagerInitContext(IMarkdownStateManager<I> mgr, String name) {
      m_mgr = mgr;
      m_name = name;
    }

    void kill() {
      m_dead = true;
    }

    private void checkAlive() {
      if (m_dead) { throw new IllegalStateException(); }
    }

    public String getName() {
      checkAlive();
      return m_name;
    }

    String getConfigId() {
      // Once read, the default becomes fixed, so a later setConfigId call throws.
      if (m_configId == null) {
        m_configId = DEF_CONFIG_CATEGORY_ID;
      }

      return m_configId;
    }

    DynamicConfigBean getConfigBean() {
      // A flag is used instead of a null check, so a failed creation that returned null is not
      // retried within the same context.
      if (!m_createdConfigBean) {
        m_createdConfigBean = true;

        String configId = getConfigId();
        m_configBean = getOrCreateConfigBean(configId, m_name);
      }

      return m_configBean;
    }

    /**
     * Gets the set of all stored markdown values.
     * @return The set of all stored markdown values.
     */
    public Map<I, String> getLoadedConfigValues() {
      checkAlive();

      DynamicConfigBean configBean = getConfigBean();
      // Without a bean the manager starts with no stored values.
      if (configBean == null) { return new HashMap<I, String>(); }

      return MarkdownStateManagerFactory.getLoadedConfigValues(m_mgr, m_name, configBean);
    }

    /**
     * Sets the friendly name for the markdown manager.
     * @param value The name to set.
     */
    public void setDisplayName(String value) {
      checkAlive();
      m_displayName = value;
    }

    /**
     * Sets the name of the configuration bean to use for storage.
     * @param value The configuration bean id.
     */
    public void setConfigId(String value) {
      checkAlive();
      if (value == null) { throw new NullPointerException(); }
      // The config id can be set at most once, and not after getLoadedConfigValues has fixed the
      // default.
      if (m_configId != null) {
        throw new IllegalStateException("Config ID has already been set to '" + m_configId + "'");
      }
      m_configId = value;
    }
  }

  private static class MarkdownPropertyChangeVeto implements VetoableChangeListener {

    public MarkdownPropertyChangeVeto() {
    }

    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {

      PropagationId propagationId = (PropagationId) evt.getPropagationId();

      // Only veto property events from another source.  If the propagation is due to a markdown state
      // update then this event cannot be vetoed.
      if (propagationId != null &&
              propagationId.getCustomData() == s_propagationCustomData) {
        return;
      }

      String name = evt.getPropertyName();
      if (name == null || name.equals("EXTERNAL_MUTABLE")) { return; }

      // The name is split at the first dot only. Manager names cannot contain a dot, so the id
      // may, e.g. "pool_1.host.a" gives manager "pool_1" and id "host.a".
      int p = name.indexOf('.');
      if (p == -1) {
        throw new PropertyVetoException("Invalid markdown state id '" + name + "'", evt);
      }

      String mgrName = name.substring(0, p);
      String idStr = name.substring(p + 1);

      IMarkdownStateManager<IMarkdownStateId> mgr =
              (IMarkdownStateManager<IMarkdownStateId>) MarkdownStateManagerFactory.findManager(mgrName);

      if (mgr == null) {
        throw new PropertyVetoException("Unrecognized markdown state manager name in property '" + name + "'",
                evt);
      }

      if (!mgr.isValidId(idStr)) {
        throw new PropertyVetoException("Unrecognized markdown state id in property '" + name + "'",
                evt);
      }

      Object value = evt.getNewValue();
      if (!(value instanceof String)) {
        throw new PropertyVetoException("Unrecognized markdown state value type in property '" + name + "'",
                evt);
      }

      // Must use normalized value for all managers.
      String valueStr = normalizeConfigValue((String) value);
      // Up and Down, including null or blank values normalized to Up, are accepted for every valid
      // id without asking the manager.
      if (valueStr.equals("Up") || valueStr.equals("Down")) { return; }

      IMarkdownStateId id = mgr.parseId(idStr);

      if (!mgr.isAllowedState(id, valueStr)) {
        throw new PropertyVetoException("Unrecognized markdown state value '" + valueStr + "' in property '" + name + "'", evt);
      }
    }
  }

  private static class MarkdownPropertyChangeListener implements PropertyChangeListener {

    public MarkdownPropertyChangeListener() {
    }

    public void propertyChange(PropertyChangeEvent evt) {
      PropagationId propagationId = (PropagationId) evt.getPropagationId();

      // Do not act on property events from markdown state updates.
      if (propagationId != null &&
              propagationId.getCustomData() == s_propagationCustomData) {
        return;
      }

      String name = evt.getPropertyName();
      if (name == null || name.equals("EXTERNAL_MUTABLE")) { return; }

      int p = name.indexOf('.');
      // Unlike the veto, names without a dot are ignored silently here.
      if (p == -1) { return; }

      String mgrName = name.substring(0, p);
      String idStr = name.substring(p + 1);

      // Properties for managers that are not registered are ignored.
      MarkdownStateManagerInfo<IMarkdownStateId> mgrInfo = getManagerInfo(mgrName);
      if (mgrInfo == null) { return; }

      IMarkdownStateManager<IMarkdownStateId> mgr = mgrInfo.getManager();

      Object value = evt.getNewValue();
      if (!(value instanceof String)) { return; }

      // Must use normalized value for all managers.
      String valueStr = normalizeConfigValue((String) value);

      try {
        // Parse or manager failures are caught below and logged, and the bean change stands.
        IMarkdownStateId id = mgr.parseId(idStr);

        MarkdownThreadState threadState = getThreadState();

        threadState.setUpdatedId(id);

        try {
          // In the configuration event log, report any state update as a
          // CAL event using the name of the standard state names for
          // configured values.

          String eventType = valueStr;

          // Marking up or down drives the manager, whose notification calls updateConfigValue. The
          // updated id matches, so no persist reset happens, and the write is tagged so it does
          // not loop.
          if (valueStr.equals("Up")) {
            mgr.markUpManually(id);
            eventType = "MarkUp";
          } else if (valueStr.equals("Down")) {
            mgr.markDownManually(id);
            eventType = "MarkDown";
          } else {
            mgr.changeState(id, valueStr);
          }

          // Simulate configuration event logging

          CalEvent calEvent = CalEventFactory.create(eventType, name, "0", valueStr);
          calEvent.completed();
        }
        finally {
          // Cleared in finally so later updates on this thread, even after a failure, are not
          // treated as cascades.
          threadState.setUpdatedId(null);
        }
      }
      catch (Throwable e) {
        getLogger().log(LogLevel.ERROR, "Unable to process update of configuration property " +
                idStr + " for markdown event '" + valueStr + "' in '" + mgrInfo.getName() + "'. " +
                e.toString(), e);
      }
    }
  }

  /**
   * Per-thread state related to the core markdown service.
   */
  private static class MarkdownThreadState {
    private IMarkdownStateId m_updatedId;
    public void setUpdatedId(IMarkdownStateId value) { m_updatedId = value; }
    public IMarkdownStateId getUpdatedId() { return m_updatedId; }
  }

  /**
   * This class is never instantiated; all members are static.
   */
  private MarkdownStateManagerFactory() {
  }

}
