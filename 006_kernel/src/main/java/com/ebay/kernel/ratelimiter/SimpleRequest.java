package com.ebay.kernel.ratelimiter;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.nio.ByteBuffer;

/**
 * Base class for a rate limiter Request.
 */
public class SimpleRequest implements IRequest {
	
	/**
	 * Version of the udp protocol
	 */
	public static final int VERSION = 0x56039903;

	/**
	 * The string version of the version number for logging purposes
	 */
	private static final String VERSION_STRING = "0x56039903";
	
	/**
	 * The IP address of the machine that sent the request
	 */
	private int m_callerIp;
	
	/**
	 * The IP address of the client that made the request
	 */
	private int m_clientIp;
	
	/**
	 * The X Forwarded for IP of the client who made this request
	 */
	private int m_clientForwardedForIp;
	
	/**
	 * The ID of the resource being called
	 */
	private int m_resourceId;
	
	/**
	 * The flags associated with this request
	 */
	private int m_flags;
	
	/**
	 * The Id of the application being called
	 */
	private int m_applicationId;
	
	/**
	 * The Id of the user
	 */
	private int m_userId;
		
	/**
	 * The size of the request in bytes
	 */
	private static final int REQUEST_SIZE = 36;
	
	/**
	 * Request ID associated with RequestIDs that have not yet been initialized.
	 */
	public static final int UNINITIALIZED_REQUEST_ID = -1;
 
	/**
	 * Stores the most recent request id.
	 */
	private int m_requestId = UNINITIALIZED_REQUEST_ID;

	/**
	 * The logger for this class
	 */
	private static Logger s_logger = Logger.getInstance(SimpleRequest.class);

	/**
	 * Create a RateLimiter Request from raw ByteBuffer.
	 * 
	 * @param ByteBuffer rawBytes
	 * @return SimpleRequest
	 * @throws IllegalArgumentException
	 */
	public static SimpleRequest toRequest(ByteBuffer rawBytes) {
		
		// Reads nine 4-byte ints in the order toByteBuffer writes them, advancing the position by
		// 36. Fewer remaining bytes raise BufferUnderflowException. Ints are read in the buffer's
		// own byte order, so sender and receiver must agree.
		if (rawBytes == null) {
			throw new IllegalArgumentException(
					"Unable to create a SimpleRequest because " +
					"the given raw byte buffer is null!");
		}
    	
    	// Read the Version Number
    	int rawVersion = rawBytes.getInt();
    	// Checked before anything else is read, so a packet with another version is rejected after
    	// consuming only 4 bytes.
    	if (rawVersion != VERSION) {
    		throw new IllegalArgumentException (
    				"Invalid UDP version.  " +
    				"Expected: " + VERSION_STRING +
    				"; Was: " + toHexString(rawVersion));
    	}
    	
    	// Read the Request Id
    	int reqId = rawBytes.getInt();
 
    	// Read the Resource Id
    	int resourceId = rawBytes.getInt();
    	
    	// Read the Client Ip
    	int clientIp = rawBytes.getInt();
    	
    	// Read the Client Forwarded For Ip
    	int clientFwdForIp = rawBytes.getInt();
    	
    	// Read the Caller Ip
    	int callerIp = rawBytes.getInt();
    	
    	// Read the Flags
    	int flags = rawBytes.getInt();
    	
    	// Read the Application Id
    	int appId = rawBytes.getInt();
    	
    	// Read the User Id
    	int userId = rawBytes.getInt();
    	
    	// Create a new Request
    	SimpleRequest req = new SimpleRequest(
				callerIp, clientIp, clientFwdForIp, 
				resourceId, flags, appId, userId);
    	// The constructor takes no request id. Without this call the request would keep
    	// UNINITIALIZED_REQUEST_ID (-1).
    	req.setRequestId(reqId);
    	return req;
	}
	
   /**
    * Argument order differs from the wire layout: on the wire the resource id follows the request
    * id, and the caller IP comes after both client IPs. Match callers by name, not position.
    */
   public SimpleRequest(int callerIp, int clientIp, int clientForwardedForIp, 
		 int resourceId, int flags,	int appId, int userId) {
			
		m_resourceId = resourceId;
		m_clientIp = clientIp;
		m_clientForwardedForIp = clientForwardedForIp;
		m_callerIp = callerIp;
		m_flags = flags;
		m_applicationId = appId;
		m_userId = userId;
		}
	
	/** 
	 * Returns the version number associated with a RateLimiter Request. 
	 * @return int
	 */
	public int getVersion() { 
		// Constant regardless of input, since toRequest rejects any other version.
		return VERSION; 
	}
	
	/**
	 * Returns the request Id associated with this request.
	 * @return int
	 */
	public int getRequestId(){
		return m_requestId;
	}
	/**
	 * Returns the size of a SimpleRequest.
	 * @return int
	 */
	public int size() { 
		return REQUEST_SIZE; 
	}
	
	/**
	 * Converts a SimpleRequest to a ByteBuffer.
	 * Note: synchronized so that the stored request id matches the one
	 * written into the buffer.
	 * @param ByteBuffer
	 * @param int
	 * @return ByteBuffer
	 */	
	
	public synchronized ByteBuffer toByteBuffer(ByteBuffer buffer, int requestId) {
		// Every cycle has a new request id
		m_requestId = requestId;
		
		// Allocate a new buffer if the given one is missing or too small
		ByteBuffer b = buffer;
		// A supplied buffer of 36 bytes or more is written from its current position; putInt
		// throws BufferOverflowException if fewer than 36 bytes remain. A buffer from allocate is
		// big-endian.
		if (b == null || b.capacity() < size()) {
			if (s_logger.isInfoEnabled()) {
				s_logger.log(LogLevel.INFO, 
						"the given ByteBuffer is either null or " +
						"has an insufficient size.");
			}
			b = ByteBuffer.allocate(size());
	    } 
		
		// This field order is the wire format and must match the reads in toRequest.
		b.putInt(VERSION);
		b.putInt(requestId);
		b.putInt(m_resourceId);
		b.putInt(m_clientIp);
		b.putInt(m_clientForwardedForIp);
		b.putInt(m_callerIp);
		b.putInt(m_flags);
		b.putInt(m_applicationId);
		b.putInt(m_userId);
	    
		// Dump the contents before we flip the buffer
		dump(b);
		// Sets the limit to the bytes written and the position to zero, so the result can be read
		// or sent as is.
		b.flip();
		return b;
	}
	
	/**
	 * Dumps out the contents of the buffer to the log if the logger is enabled to 
	 * debug
	 * 
	 * @param b
	 */
	protected void dump(ByteBuffer b) {
       if (s_logger.isDebugEnabled()) {
		   int capacity = b.capacity();
		   s_logger.log(LogLevel.DEBUG, "UDP Content [");
           // Walks the full capacity, so a larger supplied buffer also logs bytes beyond the 36
           // just written.
           for (int i = 0; i < capacity; i++) {
         	  if ((i% 4) == 0) {
         		  s_logger.log(LogLevel.DEBUG, "\n");
         	  }
         	  s_logger.log(LogLevel.DEBUG, "(" + i + ")" + b.get(i));
         	  s_logger.log(LogLevel.DEBUG, ", ");
           }
		   s_logger.log(LogLevel.DEBUG, "]");
       }
	}
	
	/**
	 * Use to return the contents of the request as a string
	 * 
	 * @return String
	 */
	public String toString() {
	   StringBuilder sb = new StringBuilder(200);
	   sb.append("IPCheckRequest {Version=").append(getVersion());
	   sb.append(",RequestId=").append(m_requestId);
	   sb.append(",ResourceId=").append(m_resourceId);
	   sb.append(",ClientIp=").append(m_clientIp);
	   sb.append(",ClientXForwardedForIp=").append(m_clientForwardedForIp);
	   sb.append(",CallerIp=").append(m_callerIp);
	   sb.append(",Flags=").append(m_flags);
	   sb.append(",AppId=").append(m_applicationId);
	   sb.append(",UserId=").append(m_userId);
	   sb.append("}");
	   return sb.toString();
	}
	
	/**
	 * Helper method that converts an int to upper cased hex string
	 * 
	 * @param value
	 * @return String (the hex string)
	 */
	private static String toHexString(int value) {
		// Negative values print as eight hex digits in two's complement, e.g. -1 gives
		// "0XFFFFFFFF".
		return "0X" + Integer.toHexString(value).toUpperCase();
	}

	/**
	 * Sets the request id for this RateLimiter request.
	 * 
	 * @param requestId
	 */
	protected void setRequestId(int requestId) {
		m_requestId = requestId;
	}
	
	/**
	 * Getter for the resource Id associated with this request
	 * 
	 * @return int
	 */
	public int getResourceId() {return m_resourceId;}

	/**
	 * Setter for the resource Id associated with this request
	 * 
	 * @param int
	 */
	public void setResourceId(int value) { m_resourceId = value; }
	
	/**
	 * Getter for the application Id associated with this request
	 * 
	 * @return int
	 */
	public int getApplicationId() {return m_applicationId;}
	
	/**
	 * Setter for the application Id associated with this request
	 * 
	 * @param int
	 */
	public void setApplicationId(int value) { m_applicationId = value; }
	
	/**
	 * Getter for the user Id associated with this request
	 * 
	 * @return int
	 */
	public int getUserId() {return m_userId;}
	
	/**
	 * Setter for the user Id associated with this request
	 * 
	 * @param int
	 */
	public void setUserId(int value) { m_userId = value; }
	
	/**
	 * Getter for the caller Ip associated with this request
	 * 
	 * @return int
	 */
	public int getCallerIp() {return m_callerIp;}
	
	/**
	 * Setter for the caller Ip associated with this request
	 * 
	 * @param int
	 */
	public void setCallerIp(int value) { m_callerIp = value; }
	
	/**
	 * Getter for the client Ip associated with this request
	 * 
	 * @return int
	 */
	public int getClientIp() {return m_clientIp;}
	
	/**
	 * Setter for the client Ip associated with this request
	 * 
	 * @param int
	 */
	public void setClientIp(int value) { m_clientIp = value; }
	
	/**
	 * Getter for the client forwarded for Ip associated with this request
	 * 
	 * @return int
	 */
	public int getClientForwardedForIp() {return m_clientForwardedForIp;}
	
	/**
	 * Setter for the client forwarded for Ip associated with this request
	 * 
	 * @param int
	 */
	public void setClientForwardedForIp(int value) { m_clientForwardedForIp = value; }
	
	/**
	 * Getter for the flags associated with this request
	 * 
	 * @return int
	 */
	public int getFlags() {return m_flags;}
	
	/**
	 * Setter for the flags associated with this request
	 * 
	 * @param value
	 */
	public void setFlags(int value) { m_flags = value; }
}
