package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;

/**
 * The interface implemented by the different CAL message handlers.
 */
public interface ICalMessageHandler {
	
	/**
	 * This method accepts CAL Messages.
	 * 
	 * @param msg The compatiable CAL Message
	 * @return true if API submission is successful
	 */
	public boolean writeMessage(ICalMessage msg);
}
