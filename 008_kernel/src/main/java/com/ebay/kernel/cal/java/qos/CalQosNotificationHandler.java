/*
 * Dispatches CalQosEvents. Each fired event is logged when its type's ordinal is at or below
 * DEBUG_LEVEL, and is then passed to every listener registered for that type, in registration
 * order. Listeners are kept per event type in a Hashtable of Vectors, and one listener may be
 * registered under several types.
 */
package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.java.InternalCalLogger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The {@link CalQosNotificationHandler} intercepts all events signaled by the
 * metrics module or CAL connection and handles logging messages and notifying
 * listeners
 */
public class CalQosNotificationHandler {
	    
	/**
	 * Types declared in the first six positions of CalQosEventType (ordinals 0 to 5) are logged.
	 */
	private static final int DEBUG_LEVEL = 5;
	
	private Map<CalQosEvent.CalQosEventType, List<ICalQosEventListener>> m_listeners = new Hashtable<CalQosEvent.CalQosEventType, List<ICalQosEventListener>>();

    /**
     * @param listener
     * @param type
     */
    public void registerListner(ICalQosEventListener listener, CalQosEvent.CalQosEventType type)
    {
        List<ICalQosEventListener> lst = m_listeners.get(type);
        if(lst == null)
        {
            lst = new Vector<ICalQosEventListener>();
            m_listeners.put(type, lst);
        }
        // Registering the same listener twice for a type adds it twice, so it is called twice per
        // event.
        lst.add(listener);
    }

    /**
     * @param listener
     */
    public void deRegisterListener(ICalQosEventListener listener)
    {
        for (Iterator<CalQosEvent.CalQosEventType> types = m_listeners.keySet().iterator(); types.hasNext();)
        {
            // Vector.remove drops only the first occurrence of the listener in each type's list;
            // emptied lists are kept in the map.
            m_listeners.get(types.next()).remove(listener);
        }
    }

    /**
     * @param event
     */
    public void eventFired(CalQosEvent event)
    {
        CalQosEvent.CalQosEventType type = event.getId();
        
        // log messages with a level <= debug level
        if(type.ordinal() <= DEBUG_LEVEL)
        {
        	// A source that is itself a Class is named directly; otherwise the name of the
        	// source's runtime class is used.
        	String src = (event.getSource() instanceof Class<?>)?((Class<?>)event.getSource()).getName(): event.getSource().getClass().getName();
        	InternalCalLogger.log("Cal Internal Event Fired:", type.name()," Source:", src);
        }
        
        List<ICalQosEventListener> lst = m_listeners.get(type);

        if(lst != null)
        {
            // The size is read once, so a listener added while this event is being dispatched is
            // not called for it.
            for(int i = 0, size = lst.size(); i < size; i++)
            {
                lst.get(i).eventFired(event);
            }

        }
        
        
    }   

}
