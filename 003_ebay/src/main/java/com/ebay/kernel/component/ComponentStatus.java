package com.ebay.kernel.component;

import java.util.List;

/**
 * All component status objects implement this base class. The status object is
 * the container for showing the status of the component, way it runs the code, table,
 * etc.  More task oriented monitoring code is outside the scope of this component.
 *
 */
public interface ComponentStatus
{
    /**
     * Return the unique, label of the component.
     */
    String getName();

    /**
     * Return a human-readable alias string. This is useful when this component is contained
     * within another complex component, in order to differentiate between the instances that
     * may share the same name.
     */
    String getAlias();

    /**
     * Return the overall status of the component. This may be simply 'passed'
     * or 'failed'.
     * @return 'passed' or 'failed' or any other appropriate indicator.
     */
    String getStatus();

    /**
     * Return a collection of property objects. Each one contains a list of (key,value) pairs
     * describing the status of the component.
     */
    List getProperties();
}
