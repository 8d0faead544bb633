package com.ebay.kernel.markdown;

import java.util.Collection;

/**
 * Keeps the markdown (up/down) state of a set of resources, e.g. the hosts of a pool. A manager
 * is registered with {@link MarkdownStateManagerFactory}, which mirrors every state into a
 * dynamic configuration bean and applies changes made to that bean back to the manager.
 * @param <T> The resource id type.
 */
public interface IMarkdownStateManager<T extends IMarkdownStateId> {

  /**
   * Called once on registration.
   * @param ctx The registration context, valid only during this call.
   */
  void init(IMarkdownStateManagerInitCtx<T> ctx);

  /**
   * Adds a listener to be told about every state change of this manager.
   * @param listener The listener to add.
   */
  void addListener(IMarkdownStateListener listener);

  /**
   * @return The states of all resources the manager knows.
   */
  Collection<MarkdownStateSnapshot> getAllKnownStates();

  /**
   * @return The states of the resources that have an administrative state.
   */
  Collection<MarkdownStateSnapshot> getAdminStates();

  /**
   * @return The administrative states and the alerts.
   */
  Collection<MarkdownStateSnapshot> getAdminAndAlertStates();

  /**
   * @return The states that are alerts.
   */
  Collection<MarkdownStateSnapshot> getAlerts();

  /**
   * @param id The string form of an id.
   * @return True if the string is an id of this manager.
   */
  boolean isValidId(String id);

  /**
   * Turns the string form of an id back into the id.
   * @param id The string form, as given by {@link IMarkdownStateId#getStringId()}.
   * @return The id.
   */
  T parseId(String id);

  /**
   * @param id The resource id.
   * @param state A state value other than "Up" and "Down".
   * @return True if the resource may take this state.
   */
  boolean isAllowedState(T id, String state);

  /**
   * Marks the resource up by hand.
   * @param id The resource id.
   */
  void markUpManually(T id);

  /**
   * Marks the resource down by hand.
   * @param id The resource id.
   */
  void markDownManually(T id);

  /**
   * Puts the resource into a custom state.
   * @param id The resource id.
   * @param state The state value.
   */
  void changeState(T id, String state);
}
