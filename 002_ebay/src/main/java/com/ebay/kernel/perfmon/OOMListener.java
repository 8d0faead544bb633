package com.ebay.kernel.perfmon;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventListener;

/**
 * <p>Listens for Out of Memory errors by listening for OutOfMemoryError, 
 * "Unknown C++", 
 * OutOfMemoryError is thrown when the JVM gets into a bad shape due to OOM exceptions
 * Unknown C++ is thrown when a thread dies due to OutOfMemory exceptions</p>  
 */
public class OOMListener implements CalEventListener {

	// singleton instance
	private static OOMListener s_instance = new OOMListener();

	/**
	 * Private to prevent instantiation.
	 */
	private OOMListener() {

	}

	public static OOMListener getInstance() {
		return s_instance;
	}
	

	/**
	 * Called to inform this Listener that an Event occurred.
	 * @param calEvent The CalEvent which was published.
	 */
	@Override
	public void notifyEvent(CalEvent calEvent) {
		// Only CAL events of type "Error" are inspected.
		if ("Error".equals(calEvent.getType())) {
			
			String oOMString = "OutOfMemoryError";
			String nativeOOMString = "Unknown C++";
			
			// The counter is bumped once per event even when both the data and the name match.
			if (calEvent.getData() != null && (calEvent.getData().indexOf(oOMString) > -1 || calEvent.getData().indexOf(nativeOOMString) > -1) ||
				calEvent.getName() != null && (calEvent.getName().indexOf(oOMString) > -1 || calEvent.getName().indexOf(nativeOOMString) > -1)	
			   ) {
			    //Increment out of memory counter
			    MonitoringContext.getInstance().incrementOutOfMemory();
			}
		}
	}
}
