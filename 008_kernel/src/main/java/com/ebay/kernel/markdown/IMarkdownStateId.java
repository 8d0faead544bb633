package com.ebay.kernel.markdown;

/**
 * Identifies one resource whose markdown state a markdown state manager keeps.
 */
public interface IMarkdownStateId {

  /**
   * Returns the string form of this id. It names the resource in the configuration bean
   * ("&lt;manager&gt;.&lt;id&gt;") and on the status page, and the manager's parseId turns it
   * back into the id.
   * @return The string form of this id.
   */
  String getStringId();

  /**
   * Returns true if the id names an administrative state, i.e. one an administrator may create
   * in the configuration bean. Only such ids are added to the configuration bean when absent.
   * @return True for an administrative state id.
   */
  boolean isAdminState();
}
