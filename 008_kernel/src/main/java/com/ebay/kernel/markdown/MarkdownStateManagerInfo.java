package com.ebay.kernel.markdown;

import com.ebay.kernel.bean.configuration.DynamicConfigBean;

/**
 * What {@link MarkdownStateManagerFactory} knows about a registered markdown state manager: the
 * manager, its name and display name, and the configuration bean holding its states.
 * @param <T> The resource id type.
 */
public final class MarkdownStateManagerInfo<T extends IMarkdownStateId> {

  /**
   * All fields are final and set only by the package-private constructor, so an instance never
   * changes once built.
   */
  private final IMarkdownStateManager<T> m_mgr;
  private final String m_name;
  private final String m_displayName;
  private final String m_configId;
  private final DynamicConfigBean m_configBean;

  /**
   * @param mgr The manager.
   * @param name The internal name it is registered under.
   * @param displayName The friendly name, or null to show the name.
   * @param configId The id of the configuration bean holding the states.
   * @param configBean The configuration bean, or null if it could not be created.
   */
  MarkdownStateManagerInfo(IMarkdownStateManager<T> mgr, String name, String displayName,
                           String configId, DynamicConfigBean configBean) {
    m_mgr = mgr;
    m_name = name;
    // Stored as given; no fallback to the name is applied here, so getDisplayName() may return
    // null.
    m_displayName = displayName;
    m_configId = configId;
    // May be null when the bean could not be created; callers of getConfigBean() must check.
    m_configBean = configBean;
  }

  public IMarkdownStateManager<T> getManager() {
    return m_mgr;
  }

  public String getName() {
    return m_name;
  }

  /**
   * @return The friendly name, or null if the manager set none.
   */
  public String getDisplayName() {
    return m_displayName;
  }

  public String getConfigId() {
    return m_configId;
  }

  /**
   * @return The configuration bean, or null if it could not be created.
   */
  public DynamicConfigBean getConfigBean() {
    return m_configBean;
  }
}
