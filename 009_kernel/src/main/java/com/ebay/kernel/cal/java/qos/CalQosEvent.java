package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.CalTimeOfDay;

import java.util.EventObject;

/**
 * Base class for all Cal Qos events. This class identifies the event type by
 * means of a type as well as includes an optional exception object if it
 * contains one along with a time stamp of when it was fired.
 */
public class CalQosEvent extends EventObject {

    /**
     * Fixed so serialized events stay compatible while the fields keep their current shape.
     */
    private static final long serialVersionUID = 464445346946790303L;

    private final CalQosEventType m_id;
    private CalTimeOfDay m_timeStamp;
    private Exception m_exception;

    /** Enumeration representing all the types supported by this base class */
    public enum CalQosEventType {
        CAL_INT_EVENT_DEFAULT,
        CAL_INT_EVENT_QOS_BUFFER_UNAVAILABLE,
        CAL_INT_EVENT_QOS_BUFFER_AVAILABLE,
        CAL_INT_EVENT_CON_CONNECT,
        CAL_INT_EVENT_CON_DISCONNECT,
        CAL_INT_EVENT_CON_SIMULATE_DISCONNECT,
    }

    public CalQosEvent(Object source, CalQosEventType id) {
        super(source);
        m_id = id;
        // Stamped once at construction; setException never changes it.
        m_timeStamp = new CalTimeOfDay();
    }

    /**
     * Set the exception contained within this event. By default, an event won't
     * have a exception object associated with it until it is set.
     * 
     * @param ex
     */
    public void setException(Exception ex) {
        // May be called at any time, and a null argument clears the exception again.
        m_exception = ex;
    }

    /**
     * @return The type of the event as well as an identifier
     */
    public CalQosEventType getId() {
        return m_id;
    }

    /**
     * The timestamp of when the event was created.
     * 
     * Note: This timestamp represents when the event was created, not when an
     * exception object was attached to it.
     * 
     * @return time of creation
     */
    public CalTimeOfDay getTimeStamp() {
        return m_timeStamp;
    }

    /**
     * 
     * @return the event's exception object
     */
    public Exception getException() {
        return m_exception;
    }

    @Override
    public String toString() {
        // Only the type goes into the string; the source, timestamp and exception are left out.
        StringBuilder sb = new StringBuilder("Cal Event :");
        sb.append(m_id);
        return sb.toString();
    }
}
