package com.ebay.kernel.markdown;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The markdown state of one resource at one moment, as reported by a markdown state manager
 * to its listeners and to the status page.
 */
public final class MarkdownStateSnapshot {

  private final IMarkdownStateId m_id;
  private final String m_status;
  private final String m_reason;
  private final boolean m_alert;
  private final boolean m_programAlert;
  private final Map<String, String> m_attrs;

  /**
   * @param id The resource id.
   * @param status The state value, e.g. "Up", "Down" or a custom state.
   * @param reason Why the resource is in this state; may be null.
   * @param alert True if the state needs attention.
   * @param programAlert True if the alert was raised by the program rather than an administrator.
   * @param attrs Further attributes of the state; may be null. The map is copied.
   */
  public MarkdownStateSnapshot(IMarkdownStateId id, String status, String reason,
                               boolean alert, boolean programAlert, Map<String, String> attrs) {
    // Only id and status are required; reason and attrs may be null.
    if (id == null || status == null) {
      throw new NullPointerException();
    }
    m_id = id;
    m_status = status;
    m_reason = reason;
    m_alert = alert;
    m_programAlert = programAlert;
    // The map is copied and wrapped read-only, so later changes to the caller's map do not show
    // and getAttrs() callers cannot modify it. A null map stays null rather than becoming empty,
    // so readers must check for null.
    m_attrs = attrs == null ? null : Collections.unmodifiableMap(new HashMap<String, String>(attrs));
  }

  public IMarkdownStateId getId() {
    return m_id;
  }

  public String getStatus() {
    return m_status;
  }

  public String getReason() {
    return m_reason;
  }

  public boolean isAlert() {
    return m_alert;
  }

  public boolean isProgramAlert() {
    return m_programAlert;
  }

  /**
   * @return The attributes of the state (read only), or null.
   */
  public Map<String, String> getAttrs() {
    return m_attrs;
  }
}
