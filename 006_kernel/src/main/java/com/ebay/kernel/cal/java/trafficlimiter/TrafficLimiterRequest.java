/*
 * Models a fixed-size request of nine 32-bit integers and converts it to and from a ByteBuffer.
 * The buffer constructor reads the fields in exactly the order getBytes writes them, so the two
 * stay compatible only while both lists keep the same order and size() matches the field count.
 * ByteBuffer defaults to big-endian, so each int goes on the wire most significant byte first.
 */
package com.ebay.kernel.cal.java.trafficlimiter;

import java.nio.ByteBuffer;

public class TrafficLimiterRequest
{
	/**
	 * Version
	 */
	private int m_version;
	
	/**
	 * Sequence No.
	 */
	private int m_seqNum;
	
	/**
	 * Command ID
	 */
	private int m_commandID;
	
	/**
	 * Client IP Address
	 */
	private int m_clientIP;
	
	/**
	 * Forwarded IP Address
	 */
	private int m_forwardedIP;
	
	/**
	 * Caller IP Address
	 */
	private int m_callerIp;
	
	/**
	 * Flags
	 */
	private int m_flags;
	
	/**
	 * Application ID
	 */
	private int m_appID;
	
	/**
	 * User ID
	 */
	private int m_userID;

    public TrafficLimiterRequest()
    {
    	
    }
    
    public TrafficLimiterRequest(ByteBuffer bb)
    {
    	// Each getInt advances the buffer's position by 4, consuming 36 bytes in all; fewer than
    	// 36 remaining raises BufferUnderflowException partway through.
    	this.m_version = bb.getInt();
    	this.m_seqNum = bb.getInt();
    	this.m_commandID = bb.getInt();
    	this.m_clientIP = bb.getInt();
    	this.m_forwardedIP = bb.getInt();
    	this.m_callerIp = bb.getInt();
    	this.m_flags = bb.getInt();
    	this.m_appID = bb.getInt();
    	this.m_userID = bb.getInt();  	
    }
 
    /**
     * Arguments follow the wire order, with forwardedIP before callerIP, even though the
     * assignments below set them in another order.
     */
    public TrafficLimiterRequest (int version, int seqNum, int commandID, int clientIP, int forwardedIP, int callerIP, int flags, int appID, int userID)
    {
    	this.m_version = version;
    	this.m_seqNum = seqNum;
    	this.m_commandID = commandID;
    	this.m_clientIP = clientIP;
    	this.m_callerIp = callerIP;
    	this.m_flags = flags;
    	this.m_forwardedIP = forwardedIP;
    	this.m_appID = appID;
    	this.m_userID = userID;
    }
    
    public synchronized ByteBuffer getBytes() 
    {
        // Allocated at exactly size() bytes, so adding a putInt without updating size() overflows
        // the buffer.
        ByteBuffer bb = ByteBuffer.allocate(TrafficLimiterRequest.size());
        bb.putInt(this.m_version);
        bb.putInt(this.m_seqNum);       
        bb.putInt(this.m_commandID);
        bb.putInt(this.m_clientIP);   
        bb.putInt(this.m_forwardedIP);
        bb.putInt(this.m_callerIp);         
        bb.putInt(this.m_flags);
        bb.putInt(this.m_appID); 
        bb.putInt(this.m_userID);
        // Flipping sets position 0 and limit 36 so the caller can read or send the bytes just
        // written.
        bb.flip();
        return bb;
    }
    
    public String toString()
    {
        return  "IPCheckRequest {" + 
                "Version=" + m_version +
                ",SeqNum=" + m_seqNum + 
                ",CommandId=" + m_commandID +
                ",CleintIp=" + m_clientIP +
                ",ForwardIp=" + m_forwardedIP +
                ",CallerIp=" + m_callerIp +
                ",Flags=" + m_flags +
                ",AppId=" + m_appID +
                ",UserId=" + m_userID + "}";
        	
    }
    
    public static int size() 
    {
        // Nine int fields of 4 bytes each, 36 bytes.
        return 9 * 4;
    }
    
    public int getSeqNum() 
    {
        return m_seqNum;
    }
    
    public int getVersion() 
    {
    	return m_version;
    }
    
    public int getCommandId()
    {
    	return m_commandID;
    }
    
    public int getClientIP()
    {
    	return m_clientIP;
    }
    
    public int getForwardIP()
    {
    	return m_forwardedIP;
    }
    
    public int getCallerIP()
    {
    	return m_callerIp;
    }
    
    public int getAppId()
    {
    	return m_appID;
    }
    
    public int getUserId()
    {
    	return m_userID;
    }
    
    public int getFlags()
    {
    	return m_flags;
    }
}
