package com.ebay.kernel;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Base class of the type-safe enumerations. Each constant has an integer id and
 * a name, and registers itself, by its class, when it is constructed, so the
 * constants of a class can be looked up by id or by name and iterated in the
 * order they were declared.
 * <p>
 * Two constants are equal when they are of the same class and have the same
 * id. A deserialized constant resolves to the registered one.
 * </p>
 */
public abstract class BaseEnum implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constants of each enum class, in construction order.
     */
    private static final Map<Class<?>, List<BaseEnum>> s_enums = new HashMap<Class<?>, List<BaseEnum>>();

    private final int m_id;
    private final String m_name;

    /**
     * @param id the integer id of this constant, unique within its class
     * @param name the name of this constant
     */
    protected BaseEnum(int id, String name) {
        // Registration happens before the subclass constructor finishes, under getClass(); a
        // constant written as an anonymous subclass is registered under that anonymous class, not
        // its declared type.
        m_id = id;
        m_name = name;
        synchronized (s_enums) {
            List<BaseEnum> list = s_enums.get(getClass());
            if (list == null) {
                list = new ArrayList<BaseEnum>();
                s_enums.put(getClass(), list);
            }
            // Duplicate ids are not rejected; lookups by id return the first registered.
            list.add(this);
        }
    }

    public int getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    /**
     * @return the constant of <code>enumClass</code> with the given id, or null
     *         if there is none
     */
    public static BaseEnum getEnum(Class<?> enumClass, int id) {
        return getElseReturnEnum(enumClass, id, null);
    }

    /**
     * @return the constant of <code>enumClass</code> with the given id, or
     *         <code>elseEnum</code> if there is none
     */
    public static BaseEnum getElseReturnEnum(Class<?> enumClass, int id, BaseEnum elseEnum) {
        // A linear scan over a copy of the list; fine for the handful of constants an enum class
        // holds.
        for (BaseEnum e : getConstants(enumClass)) {
            if (e.m_id == id) {
                return e;
            }
        }
        return elseEnum;
    }

    /**
     * @return the constant of <code>enumClass</code> with the given name (case
     *         sensitive), or null if there is none
     */
    public static BaseEnum getEnum(Class<?> enumClass, String name) {
        // A null name never matches, even a constant registered with a null name.
        if (name == null) {
            return null;
        }
        for (BaseEnum e : getConstants(enumClass)) {
            if (name.equals(e.m_name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return an unmodifiable iterator over the constants of
     *         <code>enumClass</code>, in declaration order
     */
    public static ListIterator getIterator(Class<?> enumClass) {
        return Collections.unmodifiableList(getConstants(enumClass)).listIterator();
    }

    /**
     * @return a new list of the constants of <code>enumClass</code>, in
     *         declaration order
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseEnum> List<T> getList(Class<T> enumClass) {
        // The cast is unchecked but holds, since each list holds only constants registered under
        // enumClass.
        return (List<T>) (List<?>) getConstants(enumClass);
    }

    /**
     * Resolves a deserialized constant to the registered one of the same class
     * and id.
     */
    protected Object readResolve() throws ObjectStreamException {
        BaseEnum e = getEnum(getClass(), m_id);
        // An id unknown in this JVM fails deserialization rather than creating a second,
        // unregistered constant.
        if (e == null) {
            throw new InvalidObjectException("no " + getClass().getName() + " with id " + m_id);
        }
        return e;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Subclasses are never equal to their base, matching the per-class registry.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return ((BaseEnum) obj).m_id == m_id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares only class and id.
        return m_id;
    }

    @Override
    public String toString() {
        return m_name;
    }

    /**
     * A copy of the registered constants of <code>enumClass</code>. The class is
     * initialized first, so that its constants exist even when it was only
     * named (e.g. <code>X.class</code>).
     */
    private static List<BaseEnum> getConstants(Class<?> enumClass) {
        try {
            // Initializing the class runs its static initializers, which construct and register
            // its constants.
            Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            // cannot happen for a loaded class
        }
        synchronized (s_enums) {
            List<BaseEnum> list = s_enums.get(enumClass);
            // Always a fresh copy, so callers can change the result without touching the registry,
            // and an unknown class gives an empty list.
            return list == null ? new ArrayList<BaseEnum>() : new ArrayList<BaseEnum>(list);
        }
    }
}
