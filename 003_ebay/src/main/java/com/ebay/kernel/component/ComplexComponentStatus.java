package com.ebay.kernel.component;

import java.util.List;

/**
 * A type of component status that supports sub-components.
 * This type can be used to identify which component status members are
 * available at runtime.
 *
 */
public interface ComplexComponentStatus extends ComponentStatus
{

    /**
     * Returns the names of the member statuses this component contains, so callers can see which
     * members exist at runtime.
     */
    List<String/*componentStatusNames*/> getComponentStatuses();

}
