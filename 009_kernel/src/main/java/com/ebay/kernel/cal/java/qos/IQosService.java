package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;

/**
 * This is primary interface to interact with QoS layer
 *
 */
public interface IQosService {
	/**
	 * Provides message to QoS layer for further processing
	 * @param message the CAL message
	 * @return true if message can be retained by QoSService 
	 */
	public abstract boolean writeMessage(ICalMessage message);

	/**
	 * Shutdown Qos thread
	 */
	public abstract void shutdown();

	/**
	 * Fires a connection event.
	 * 
	 * @param source:  source of the connection
	 */
	public abstract void fireConnectionEvent(Object source);

	/**
	 * Fires a disconnect event.
	 * 
	 * @param source:  source of disconnect e.g. calServer produced marker
	 * @param cause: exception that caused disconnect
	 */

	public abstract void fireDisconnectEvent(Object source,Exception cause);

	/**
	 * Fires a buffer overrun event, handled as a simulated disconnect.
	 * 
	 * @param source:  source of the buffer overrun
	 * @param cause: exception that caused the buffer overrun
	 */
	public abstract void fireBufferOverrunEvent(Object source,Exception cause);
}
