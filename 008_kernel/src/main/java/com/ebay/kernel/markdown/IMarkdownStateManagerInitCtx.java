package com.ebay.kernel.markdown;

import java.util.Map;

/**
 * Context handed to {@link IMarkdownStateManager#init} while a manager is registered with
 * {@link MarkdownStateManagerFactory}. It is only valid during the init call.
 * @param <I> The resource id type.
 */
public interface IMarkdownStateManagerInitCtx<I extends IMarkdownStateId> {

  /**
   * @return The name the manager is registered under.
   */
  String getName();

  /**
   * Returns the markdown values stored in the configuration bean for this manager, by id,
   * with "Up" and "Down" normalized. The manager starts from these states.
   * @return The stored values; empty if there are none.
   */
  Map<I, String> getLoadedConfigValues();

  /**
   * Sets the friendly name shown for the manager on the status page.
   * @param value The name to show.
   */
  void setDisplayName(String value);

  /**
   * Sets the id of the configuration bean that stores the manager's states. It can be set once,
   * before {@link #getLoadedConfigValues()} is called; the default is "com.ebay.kernel.Markdown".
   * @param value The configuration bean id.
   */
  void setConfigId(String value);
}
