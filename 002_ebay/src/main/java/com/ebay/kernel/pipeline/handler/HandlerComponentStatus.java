package com.ebay.kernel.pipeline.handler;

import com.ebay.kernel.component.ComponentStatus;

import java.util.List;

/**
 * Handler object's status info.
 * 
 */
public abstract class HandlerComponentStatus implements ComponentStatus
{
    // Fields
    private String m_name;

    /**
     * Constructor.
     */
    public HandlerComponentStatus( String name )
    {
        // The same name backs both getAlias and getName.
        m_name = name;
    }
    
    /**
     * Reveal the beans alias.
     * 
     * @return String The name given at construction.
     */
    public String getAlias()
    {
        return m_name; 
    }
    
    /**
     * Get the name of the object whose state info is being reported about.
     * 
     * @return String The name given at construction.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Return the monitored object's status.
     * 
     * @return String the monitored object's status.
     */
    public String getStatus()
    {
        // Always "Created" unless a subclass overrides it.
        return "Created";
    }

    /**
     * Return properties for the status object.
     * 
     * @return List the status object's properties.
     */
    public abstract List getProperties();
}
