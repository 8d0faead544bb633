package com.ebay.kernel.cal.java.qos;

/**
 * All classes interested in listening to the {@link CalQosNotificationHandler} must
 * implement this interface.   
 */
public interface ICalQosEventListener {

	/**
	 * Objects implementing this interface will be called 
	 * when an event is fired.
	 */
	public void eventFired(CalQosEvent event);
	
}
