/*
 * Lets a holder optionally remember enum values that were explicitly deselected.
 */
package com.ebay.kernel;

import java.util.Iterator;

public interface DeselectedEnumTracking {
    Iterator deselectedEnumIterator();
    boolean supportsDeselectedEnumTracking();
    void setDeselectedEnumTracking(boolean yes);
}
