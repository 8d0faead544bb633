/*
 * Keeps a set of selected enum values and, optionally, a set of values that were explicitly
 * deselected. Subclasses change membership through setEnum, which moves a value between the two
 * sets. While tracking is on, no value is in both sets. Tracking starts off and is switched with
 * setDeselectedEnumTracking.
 */
package com.ebay.kernel;

import java.util.HashSet;
import java.util.Iterator;

public abstract class BaseEnumSetHolder implements EnumHolder, DeselectedEnumTracking {

    private HashSet             m_enums             = new HashSet();
    /**
     * Null means deselection tracking is off, so every use checks for null first.
     */
    private HashSet             m_deselectedEnums   = null;

    private static final long serialVersionUID = -1844100951055327699L;	

    public Iterator iterator() {
        return m_enums.iterator();
    }

    public int size() {
        return m_enums.size();
    }

    public void clear() {
        m_enums.clear();

        if (null != m_deselectedEnums) {
            m_deselectedEnums.clear();
        }
    }

    public Iterator deselectedEnumIterator() {
        if (null != m_deselectedEnums) {
            return m_deselectedEnums.iterator();
        }
        // When tracking is off, callers get null rather than an empty iterator.
        return null;
    }

    public boolean supportsDeselectedEnumTracking() {
        return (null != m_deselectedEnums);
    }

    public void setDeselectedEnumTracking(boolean yes) {
        if (yes) {
            if (null == m_deselectedEnums) {
                m_deselectedEnums = new HashSet();
            }
        } else {
            // Turning tracking off drops any recorded deselections, and turning it back on starts
            // with an empty set.
            m_deselectedEnums = null;
        }
    }

    protected boolean containsDeslectedEnum(BaseEnum x) {
        if (null == m_deselectedEnums) return false;
        return m_deselectedEnums.contains(x);
    }

    protected void setEnum(BaseEnum x, boolean yes) {
        // Null values are ignored, so neither set ever holds null.
        if (null == x) return;

        if (yes) {
            m_enums.add(x);
            if (null != m_deselectedEnums) {
                m_deselectedEnums.remove(x);
            }
        } else {
            m_enums.remove(x);
            if (null != m_deselectedEnums) {
                m_deselectedEnums.add(x);
            }
        }
    }

    protected boolean hasEnum(BaseEnum x) {
        if (null == x) return false;
        return m_enums.contains(x);
    }
}
