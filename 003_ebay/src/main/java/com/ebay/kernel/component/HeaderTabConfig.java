package com.ebay.kernel.component;

/**
 * One tab of the admin console header: its unique name, the title shown on the tab and the
 * console action (target) the tab links to. Registered through
 * {@link Registration#registerHeader(HeaderTabConfig)}.
 */
public final class HeaderTabConfig
{
    /**
     * The registry key; never null, since the constructor rejects null.
     */
    private final String m_name;
    private final String m_title;
    private final String m_target;

    /**
     * @param name   unique name of the tab; the registry key
     * @param title  text shown on the tab
     * @param target console action (relative URL) the tab links to
     */
    public HeaderTabConfig(String name, String title, String target)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("Header tab name must not be null");
        }
        m_name = name;
        // A null title falls back to the name, so getTitle never returns null; the target may stay
        // null.
        m_title = (title == null) ? name : title;
        m_target = target;
    }

    public String getName()
    {
        return m_name;
    }

    public String getTitle()
    {
        return m_title;
    }

    public String getTarget()
    {
        return m_target;
    }

    public String toString()
    {
        return "[HeaderTab: name=" + m_name + ", title=" + m_title + ", target=" + m_target + "]";
    }
}
