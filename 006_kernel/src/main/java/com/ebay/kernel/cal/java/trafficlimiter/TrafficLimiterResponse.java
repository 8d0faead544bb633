/*
 * Models a fixed 288-byte response: seven 32-bit integers followed by a 260-byte rule name in
 * ISO-8859-1, padded with zero bytes. The ByteBuffer constructor decodes that layout and getBytes
 * encodes it in the same order. The two constructors store the result differently: decoding keeps
 * only the top byte of the wire int, while the value constructor stores the argument shifted left
 * by 24, the form getBytes writes.
 */
package com.ebay.kernel.cal.java.trafficlimiter;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class TrafficLimiterResponse
{
	/**
	 * ISO-8859-1 maps each byte to exactly one char, so 260 name bytes decode into at most 260
	 * chars.
	 */
	private final Charset charSet = Charset.forName("ISO-8859-1");

	/**
	 * Version
	 */
	private int m_version;
	
	/**
	 * Sequence No. 
	 */
	private int m_seqNum;
	
	/**
	 * Result (top byte of the transmitted int)
	 */
	private int m_result;
	
	/**
	 * Cycle Start Time
	 */
	private int m_cycleStartTime;
	
	/**
	 * Cycle End Time
	 */
	private int m_cycleEndTime;
	
	/**
	 * Time Out Settings
	 */
	private int m_timeoutSettings;
	
	/**
	 * Splash
	 */
	private int m_splash;
	
	/**
	 * Rule Name (260 bytes on the wire)
	 */
	private String m_ruleName;

    public TrafficLimiterResponse()
    {
    	
    }
    
    public TrafficLimiterResponse (ByteBuffer bb)
    {
    	this.m_version = bb.getInt();
    	this.m_seqNum = bb.getInt();
    	int result = bb.getInt();
    	// Arithmetic shift keeps the top byte with sign extension: wire 0x01000000 gives 1, while
    	// 0x80000000 gives -128.
    	this.m_result = (result >> 24);
    	this.m_cycleStartTime = bb.getInt();
    	this.m_cycleEndTime = bb.getInt();
    	this.m_timeoutSettings = bb.getInt();
    	this.m_splash = bb.getInt();
 
    	final CharBuffer cb = CharBuffer.allocate(260);
        CharsetDecoder decoder = charSet.newDecoder();
        // Decodes every remaining byte of bb; if more than 260 remain, decoding stops when cb is
        // full and the returned result is not checked.
        decoder.reset().decode(bb, cb, true);
        decoder.flush(cb);
        cb.flip();
        
        // trim drops the zero-byte padding, since it strips every char at or below a space,
        // including NUL.
        this.m_ruleName = cb.toString().trim();
    }
    
    public TrafficLimiterResponse (int version, int seqNum, int result, int cycleStartTime, int cycleEndTime, int timeOutsettings, int splash, String ruleName)
    {
    	this.m_version = version;
    	this.m_seqNum = seqNum;
    	// Example: result 1 is stored as 0x01000000, which getBytes writes and the decoding
    	// constructor turns back into 1.
    	this.m_result = (result << 24);
    	this.m_cycleStartTime = cycleStartTime;
    	this.m_cycleEndTime = cycleEndTime;
    	this.m_timeoutSettings = timeOutsettings;
    	this.m_splash = splash;
    	this.m_ruleName = ruleName;
    }
    
    public synchronized ByteBuffer getBytes() 
    {
        ByteBuffer bb = ByteBuffer.allocate(TrafficLimiterResponse.size());
        bb.putInt(m_version);
        bb.putInt(m_seqNum);
        bb.putInt(m_result);
        bb.putInt(m_cycleStartTime);
        bb.putInt(m_cycleEndTime);
        bb.putInt(m_timeoutSettings);
        bb.putInt(m_splash);
        
		CharsetEncoder encoder = charSet.newEncoder();
		
		ByteBuffer bNameBuf = ByteBuffer.allocate(260);
		CharBuffer cBuff = CharBuffer.wrap(this.m_ruleName.toCharArray());
		// A name longer than 260 chars is cut at 260 bytes, and encoding also stops at the first
		// char outside ISO-8859-1, because a new encoder reports unmappable input instead of
		// replacing it.
		encoder.encode(cBuff, bNameBuf, false);
		bNameBuf.flip();
		bb.put(bNameBuf);
		
		// Zero-filling up to the limit moves the position to 288, so the flip below yields the
		// full fixed length even for a short name.
		int count = bb.remaining();
		byte padding = 0;
		for (int i=0;i<count;i++) 
		{
			bb.put(padding);
		}
		
        bb.flip();
        return bb;
    }
    
    public String toString()
    {
        return  "TrafficLimiterCheckResult {" + 
                "Version=" + m_version +
                ",SeqNum=" + m_seqNum + 
                ",Result=" + m_result +
                ",Cycle Start Time=" + m_cycleStartTime +
              	",Cycle End Time=" + m_cycleEndTime +                
                ",Time Out Settings=" + m_timeoutSettings +
                ",Splash=" + m_splash +
                ",Rule Name=" + m_ruleName +
                "}";
        	
    }
    
    public static int size() 
    {
        return 7 * 4 + 260;
    }
    
    public int getSeqNum() 
    {
        return m_seqNum;
    }
    
    public int getVersion() 
    {
    	return m_version;
    }
    
    public int getResult()
    {
    	return m_result;
    }
    
    public int getTimeOutSettings()
    {
    	return m_timeoutSettings;
    }
    
    public int getSplash()
    {
    	return m_splash;
    }
    
    public int getCycleStartTime ()
    {
    	return m_cycleStartTime;
    }
    
    public int getCycleEndTime()
    {
    	return m_cycleEndTime;
    }
    
    public String getRuleName()
    {
    	return m_ruleName;
    }
}
