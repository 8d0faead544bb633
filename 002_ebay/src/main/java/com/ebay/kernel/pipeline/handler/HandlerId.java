package com.ebay.kernel.pipeline.handler;

/**
 * Identity of a handler in a HandlerManager; two ids are equal when their names are equal.
 */
public final class HandlerId
{
    private final String m_name;

    public HandlerId( String name )
    {
        // Rejecting null here lets equals and hashCode use m_name without checks.
        if (name == null)
        {
            throw new IllegalArgumentException("name is null");
        }
        m_name = name;
    }

    @Override
    public boolean equals( Object obj )
    {
        // instanceof also makes this false for null.
        return obj instanceof HandlerId && m_name.equals(((HandlerId) obj).m_name);
    }

    @Override
    public int hashCode()
    {
        return m_name.hashCode();
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
