package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.CalTimeOfDay;
import com.ebay.kernel.cal.ICalMessage;

import java.io.IOException;

/**
 * The interface provided to the QoS layer by the implementation of the logical
 * Cal Connection.
 */
public interface ICalQosConnection {

	/**
	 * Returns the level of transaction support of the underlying connection.
	 * @return the level of transaction support we have
	 */
	public int getTransactionLevel();
	
	/**
	 * If simulate disconnect is implemented, this clears the disconnect.
	 *
	 */
	public boolean recoverSimulateDisconnect();
	
	 /**
	 * This method is called to disconnect an established connection only in abnormal scenarios
	 */
	public void disconnectChannel();
	
	/**
	 * This method is called to establish a connection
	 * @return boolean returns true if connection is establish
	 */
	public boolean establishConnection() throws IOException;
	
	/**
	 * This Method is called to drop a critical message
	 */
	public void dropCriticalMessage(ICalMessage calMessage);
	
	/**
	 * This Method will drop a non critical Message
	 */
	public void dropNonCriticalMessage(ICalMessage calMessage);
		
	/**
	 * This Method determines if a message is critical
	 */
	public boolean isMessageCritical(ICalMessage calMessage);
	
	/**
	 * This method accepts CAL messages.
	 * 
	 * @param msg The compatiable CAL Message
	 * @return true if API submission is successful
	 */
	public boolean writeMessage(ICalMessage msg);
	
	/**
	 * This method should send a reconnect control message to CAL Server.
	 */
	public void sendReconnectMessage(CalTimeOfDay timestamp, String message);

}
