package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.java.InternalCalLogger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Class used as a wrapper event manager. Allows the firing and registering of
 * listeners.
 * 
 */
public class CalQosNotificationHandler {
    /**
     * Matches the largest CalQosEventType ordinal, so every current event type gets logged.
     */
    private static final int DEBUG_LEVEL = 5;

    /**
     * Registered listeners per event type
     */
    private Map<CalQosEvent.CalQosEventType, List<ICalQosEventListener>> m_listeners = new Hashtable<CalQosEvent.CalQosEventType, List<ICalQosEventListener>>();

    /**
     * Register a listener with a specific event type.
     * 
     * @param listener
     *            the listener to be registered
     * @param type
     */
    public void registerListner(ICalQosEventListener listener,
            CalQosEvent.CalQosEventType type) {
        // locate the sub vector
        List<ICalQosEventListener> lst = m_listeners.get(type);
        // create a new vector for the specific type
        if (lst == null) {
            lst = new Vector<ICalQosEventListener>();
            m_listeners.put(type, lst);
        }

        lst.add(listener);
    }

    /**
     * Remove the registered listener from the list of listeners
     * 
     * @param listener
     */
    public void deRegisterListener(ICalQosEventListener listener) {
        // remove the listener from the event list
        for (Iterator<CalQosEvent.CalQosEventType> types = m_listeners.keySet()
                .iterator(); types.hasNext();) {
            // Takes the listener out of every type's list; it stays in the map with an empty list.
            m_listeners.get(types.next()).remove(listener);
        }
    }

    /**
     * Notification of a event being sent to all listners for that specific
     * event.
     * 
     * @param event
     */
    public void eventFired(CalQosEvent event) {
        CalQosEvent.CalQosEventType type = event.getId();

        // only log events up to DEBUG_LEVEL
        if (type.ordinal() <= DEBUG_LEVEL) {
            // A Class passed as the source is logged by its own name, not as java.lang.Class.
            String src = (event.getSource() instanceof Class) ? ((Class<?>) event
                    .getSource()).getName() : event.getSource().getClass()
                    .getName();

            InternalCalLogger.log("Cal Internal Event Fired:", type.name(),
                    " Source:", src);
        }

        // fire only if the listener vector has been initialized
        final List<ICalQosEventListener> lst = m_listeners.get(type);
        if (lst != null) {
            // The size is read once, so listeners added during dispatch are not notified. A
            // removal during dispatch can cause an index error.
            for (int i = 0, size = lst.size(); i < size; i++) {
                lst.get(i).eventFired(event);
            }
        }
    }
}
