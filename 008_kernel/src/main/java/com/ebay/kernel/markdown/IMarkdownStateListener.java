package com.ebay.kernel.markdown;

/**
 * Listener for changes to the markdown states of a markdown state manager.
 */
public interface IMarkdownStateListener {

  /**
   * Called after the state of one resource has changed.
   * @param mgr The manager the state belongs to.
   * @param state The new state.
   */
  void notifyOnStateChange(IMarkdownStateManager<?> mgr, MarkdownStateSnapshot state);

  /**
   * Called after the set of states of a manager has changed as a whole, so that listeners
   * read all its states again.
   * @param mgr The manager whose states changed.
   */
  void notifyOnStateListChange(IMarkdownStateManager<?> mgr);
}
