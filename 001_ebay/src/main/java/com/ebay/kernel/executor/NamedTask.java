package com.ebay.kernel.executor;

/**
 * All task interfaces must extend this interface.
 *
 * @see Runnable
 */
public interface NamedTask {

    /**
     * Returns a name which is used to identify the task in CAL and elsewhere. Depending on the
     * use of this executor it might be helpful to assign a name which will aid in CAL data analysis.
     * If you cannot distinguish the task you should at least log the task implementation classname.
     *
     * @return the name of this task, may not be null
     */
    String getName();
}
