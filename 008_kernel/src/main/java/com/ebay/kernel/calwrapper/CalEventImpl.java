package com.ebay.kernel.calwrapper;

import com.ebay.kernel.context.LoggingContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <code>CalEventImpl</code>
 */
class CalEventImpl extends CalActivityImpl implements CalEvent {

	/**
	 * The list is shared by all events and copied on write, so adds during a concurrent
	 * completed() call do not disturb iteration.
	 */
	private static final List<CalEventListener> s_listenerList = new CopyOnWriteArrayList<CalEventListener>();
	
	/**
	 * Constructor with type, name, status and data for CalEvent.
	 * 
	 * @param type
	 *            CalEvent type
	 * @param name
	 *            CalEvent name
	 * @param status
	 *            CalEvent status
	 * @param data
	 *            CalEvent data
	 */
	protected CalEventImpl(String type, String name, String status, String data) {
		super("E", type, name, status, data);
	}

	/**
	 * Constructor with type for CalEvent.
	 * 
	 * @param type
	 *            Event type
	 */
	protected CalEventImpl(String type) {
		// "E" is the activity class for events; CalSpiMonitor maps non-transaction filters to the
		// same key.
		super("E", type);
	}

	/**
	 * Mark an event completed and write it.
	 */
	@Override
	public void completed() {
		// Listeners are called after the base completion, so they see the final name, type and
		// status.
		super.completed();
		notifyListeners();
		// Error and Exception events are recorded in the logging context's error info, and toIffy
		// events are recorded as "type:name"; all other types are not.
		if("Error".equals(getType()) || "Exception".equals(getType()))//$NON-NLS-1$
			LoggingContext.getErrorsInfo().addErrorLog(getType(), getName());
		else if("toIffy".equals(getType()))	//$NON-NLS-1$
			LoggingContext.getErrorsInfo().addErrorLog(getType() + ":" + getName());//$NON-NLS-1$
	}

	/**
	 * Mark an event completed, setting its status to a given value, and write it.
	 * 
	 * @param status
	 *            Event status
	 */
	@Override
	public void completed(String status) {
		// The status is set before completion so that listeners and the write both see it.
		setStatus(status);
		completed();
	}

	/**
	 * Sets the event name.
	 * 
	 * @param name
	 *            Name of event
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
	}

	/**
	 * Sets the event status.
	 * 
	 * @param status
	 *            Status of event
	 */
	@Override
	public void setStatus(String status) {
		super.setStatus(status);
	}

	/**
	 * Appends event data, if previous or default data exists. Stores all data in a single string that
	 * does not allow for specific data name lookup.
	 * 
	 * @param nameValuePairs
	 *            a String of URI encoded name-value-pairs
	 * @deprecated
	 */
	@Override
	@Deprecated
	public void addData(String nameValuePairs) {
		super.addData(nameValuePairs);
	}
	
	/**
	 * Appends event data, if previous or default data exists. Stores all data in a single string that
	 * does not allow for specific data name lookup.
	 * 
	 * @param nameValuePairs
	 *            a String of URI encoded name-value-pairs
	 */
	@Override
	public void addData(CharSequence nameValuePairs) {
		super.addData(nameValuePairs);
	}

	/**
	 * Adds URI encoded name-value-pair data to the event. Name portions of the tuples
	 * are stored in either the meta table or under the name tuple_0_name. If used, a given name has
	 * to be unique within the tuple. Values are stored in the parent table.
	 * 
	 * @param name
	 *            Name of the event data.
	 * @param value
	 *            Value of the event data.
	 * @deprecated
	 */
	@Override
	@Deprecated
	public void addData(String name, String value) {
		super.addData(name, value);
	}

	/**
	 * Adds a named data value to the event.
	 * 
	 * @param name
	 *            data name
	 * @param value
	 *            data value
	 */
	@Override
	public void addData(String name, CharSequence value) {
		super.addData(name, value);
	}
	
	/**
	 * @see com.ebay.kernel.cal.CalActivity#getType()
	 */
	@Override
	public String getType() {
		return super.getType();
	}

	/**
	 * @see com.ebay.kernel.cal.CalActivity#getName()
	 */
	@Override
	public String getName() {
		return super.getName();
	}

	/**
	 * @see com.ebay.kernel.cal.CalActivity#getStatus()
	 */
	@Override
	public String getStatus() {
		return super.getStatus();
	}

	/**
	 * @see com.ebay.kernel.cal.CalActivity#getData()
	 */
	@Override
	public String getData() {
		return super.getData();
	}
	
	/**
	 * <p>
	 * Add an <doc-ref type="com.ebay.kernel.calwrapper.CalEventListener">CalEventListener</doc-ref>
	 * to this CalEventImpl.
	 * </p>
	 * <code>CalEventListener</code> instances will be informed whenever a <doc-ref
	 * type="com.ebay.kernel.calwrapper.CalEvent">CalEvent</doc-ref> is <doc-ref
	 * type="com.ebay.kernel.calwrapper.CalEvent#completed()">completed()</doc-ref>.
	 * 
	 * @param newListener
	 *            instance to be added to this <code>CalEventImpl</code>
	 */
	public static synchronized void addListener(CalEventListener newListener) {
		// A null listener is ignored.
		if (newListener != null) {
		    // only one listener per listener class is kept
		    boolean exist = false;
		    for (CalEventListener listener : s_listenerList) {
		        // Duplicates are detected by class name, not by identity, so a second instance of
		        // the same class is dropped silently, even when it is configured differently.
		        if (listener.getClass().getName().equals(newListener.getClass().getName())){
		            exist = true;
		            break;
		        }
		    }
		    if (!exist) s_listenerList.add(newListener);
		}
	}

	/**
	 * notify each attached <code>CalEventListener</code> that this CalEventImpl has been <doc-ref
	 * type="com.ebay.kernel.calwrapper.CalEventImpl.completed">completed()</doc-ref>.
	 */
	private void notifyListeners() {
		for (CalEventListener listener : s_listenerList) {
			listener.notifyEvent(this);
		}
	}

}
