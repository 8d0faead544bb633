package com.ebay.kernel.ratelimiter;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.nio.ByteBuffer;

/**
 * A Request that implements the SimpleRequest message protocol.
 * 
 */
public class SimpleRequest implements IRequest {
  
  //UDP protocol
  // header: int VERSION
  // body : int RequestId
  // body : int ResourceId 
  // body : int ClientIp
  // body : int ClientXForwardedForIp // the original client ip address (which is in X-Forwarded-For header)
  // body : int CallerIpAddress
  // body : int Flags
  // body : int applicationId
  // body : int userId

    /**
     * The protocol version.
     */
    public static final int VERSION = 0x56039903;
    
    /**
     * Used only in the version-mismatch error text. It has to be kept in step with VERSION.
     */
    private static final String VERSION_STRING = "0x56039903";

    // caller Ip address
    private int  m_callerIp ;
    /**
     * The RequestId for a non-initialized SimpleRequest
     */
    public static final int UNINITIALIZED_REQUEST_ID = -1;
    /**
     * Stays -1 until toByteBuffer or toRequest assigns an id.
     */
    private int m_requestId = UNINITIALIZED_REQUEST_ID;
    private int m_clientIp; 
    private int m_clientForwardedForIp;
    private int m_resourceId;
    private int m_flags;
    private int m_applicationId;
    private int m_userId;
    
    /**
     * Nine 4-byte ints (the version header plus eight body fields) make 36 bytes.
     */
    private static final int REQUEST_SIZE = 9 * Integer.SIZE/Byte.SIZE;
    private static Logger s_logger = Logger.getInstance(SimpleRequest.class);
    
  /**
   * Convenience method to turn a byte buffer into a SimpleRequest object.
   * 
   * Note: the given byte buffer must have at least 9 integers remaining.
   * 
   * @param rawBytes the byte buffer from which to derive the SimpleRequest information.
   *       Must not be null.
   * @return a SimpleRequest object.
   * @throws IllegalArgumentException if the given rawBytes is null or if the given rawBytes value
   *        does not have a first integer set to the hex value of 0x56039903.
   */
    public static SimpleRequest toRequest(ByteBuffer rawBytes) {
      
        if(rawBytes == null) throw new IllegalArgumentException("Unable to create a SimpleRequest because the given raw byte buffer is null!");
        
        //perform some error checking here on the first things to come off the buffer.
        int version = rawBytes.getInt();
        // The version int has already been consumed here, so the buffer position has advanced even
        // when this check fails.
        if (version != VERSION) {
            throw new IllegalArgumentException("Invalid UDP version.  Expected: " + VERSION_STRING + "; Was: " + toHexString(version));
        }
        
        // These reads must follow exactly the write order in toByteBuffer. getInt throws
        // BufferUnderflowException if fewer than 36 bytes remain.
        int requestId = rawBytes.getInt();
        int resourceId = rawBytes.getInt();
        int clientIp = rawBytes.getInt();
        int proxyIp = rawBytes.getInt(); // X-Forwarded-For header field-value
        int callerIp = rawBytes.getInt() ;
        int flags = rawBytes.getInt();
        int applicationId = rawBytes.getInt();
        int userId = rawBytes.getInt();
        // The wire order differs from the constructor order: callerIp comes first in the
        // constructor while it is sixth on the wire, so the arguments are regrouped here.
        SimpleRequest req = new SimpleRequest(callerIp, clientIp, proxyIp, resourceId, flags, applicationId, userId);
        // The request id is not a constructor argument, so it is set separately from the decoded
        // value.
        req.setRequestId(requestId); //set the request ID so we can match things up.
        return req;
    }
    
    
    /**
     * Constructor. 
     *
     * @param callerIp
     * @param clientIp
     * @param clientForwardedForIp
     * @param resourceId
     * @param flags
     * @param applicationId
     * @param userId
     */
    public SimpleRequest(int callerIp, int clientIp, int clientForwardedForIp, int resourceId, int flags, int applicationId, int userId) {
      m_resourceId = resourceId;
      m_clientIp = clientIp;
      m_clientForwardedForIp = clientForwardedForIp;
      m_callerIp = callerIp ;
      m_flags = flags;
      m_applicationId = applicationId;
      m_userId = userId;
    }
    
    
    
    /**
     * (Non-javadoc)
     * @see IRequest#getVersion()
     */
    @Override
    public int getVersion() {
      return VERSION;
    }
    
    /**
     * (Non-javadoc)
     * @see IRequest#getRequestId()
     * @see #UNINITIALIZED_REQUEST_ID
     * 
     */
    @Override
    public int getRequestId() {
        return m_requestId;
    }
    
    /**
     * This is the packet size for the IPCheckRequest.
     * @see IRequest#size()
     */
    @Override
    public int size() {
        return REQUEST_SIZE;
    }
    
   
    /**
     * Returns a ByteBuffer version of this IPCheckRequest object.
     * 
     * All values are written with the ByteBuffer's byte order, which is network byte order (big-endian) by default.
     * 
     * The receiver of the data in this command needs to perform the correct byte order semantics in order to make sense of what this representation of data is saying. 
     * This generally means that the receiver will need to use a DataInputStream (really, anything java.io.DataInput) in order to decode the data OR a ByteBuffer's static method "order".
     * 
     * 
     * (Non-javadoc)
     * @see IRequest#toByteBuffer(java.nio.ByteBuffer, int)
     */
    @Override
    public synchronized ByteBuffer toByteBuffer(ByteBuffer buffer, int requestId) {
        // The id is stored on this object as well as written, so getRequestId afterwards returns
        // the last id sent. Calls on the same instance are serialized by synchronized.
        m_requestId = requestId;

        //if the buffer is null, or if the buffer is too small, allocate new memory that is.
        ByteBuffer b = buffer;
        // A replacement buffer is exactly 36 bytes. In that case the caller's buffer is left
        // untouched, so callers must use the returned buffer.
        if(b == null || b.capacity() < size()){
          //create a new buffer.
          if (s_logger.isInfoEnabled())
              s_logger
                      .log(LogLevel.INFO, "the given ByteBuffer is either null or has an insufficient size.");
          b = ByteBuffer.allocate(size());
        }

        // write each value into the ByteBuffer
        b.putInt(VERSION); // the protocol version; 4 bytes
        // The field order below is the protocol layout, and toRequest reads it back in the same
        // order.
        b.putInt(requestId);
        b.putInt(m_resourceId);
        b.putInt(m_clientIp);
        b.putInt(m_clientForwardedForIp);
        b.putInt(m_callerIp);
        b.putInt(m_flags);
        b.putInt(m_applicationId);
        b.putInt(m_userId);
        
        // Logged before flip. dump uses absolute gets, so the write position is unchanged.
        dump(b);
        
        //now, prepare the byte buffer for consumption.
        b.flip();
        return b;
    }
    
    /**
     * Logs every byte of the buffer at debug level.
     * @param b the buffer to log
     */
    protected void dump(ByteBuffer b) {
        
        if (s_logger.isDebugEnabled()) {
            int capacity = b.capacity();
            
            s_logger.log(LogLevel.DEBUG, "UDP Content [");
            // Walks the full capacity, not just the written range. Each byte is a separate debug
            // record, and a newline every 4 bytes marks an int boundary.
            for (int i = 0; i < capacity; i++) {
                if (i % 4 == 0)
                    s_logger.log(LogLevel.DEBUG, "\n");
                
                // get with an index does not advance the "position" field in the bytebuffer.
                s_logger.log(LogLevel.DEBUG, "(" + i + ")" + b.get(i));
                s_logger.log(LogLevel.DEBUG, ", ");
            }
            s_logger.log(LogLevel.DEBUG, "]");

        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        
        sb.append ("IPCheckRequest {Version=").append(getVersion());
        sb.append (",RequestId=").append(m_requestId);
        sb.append (",ResourceId=").append(m_resourceId);
        sb.append (",ClientIp=").append(m_clientIp);
        sb.append (",ClientXForwardedForIp=").append(m_clientForwardedForIp);
        sb.append (",CallerIp=").append(m_callerIp);
        sb.append (",Flags=").append(m_flags);
        sb.append (",AppId=").append(m_applicationId);
        sb.append (",UserId=").append(m_userId);
        sb.append ("}");
        
        return sb.toString();
    }
    
    /**
     * Returns the hex-string representation of the passed in value with a leading "0X" like "0X0123ABCD".  
     * The hex digits are converted to capitals.
     * @param value
     * @return hex string of the int value.
     * 
     */
    private static String toHexString(int value) {
        // Negative values appear in two's complement. For example, -1 becomes "0XFFFFFFFF".
        return "0X" + Integer.toHexString(value).toUpperCase();
    }
    
    /**
     * Protected so the decoded id can be set by toRequest without being part of the constructor.
     */
    protected void setRequestId(int requestId){
       m_requestId = requestId;
    }

    public int getResourceId(){
       return m_resourceId ;
    }

    public void setResourceId(int value){
      m_resourceId = value;
    }

    public int getApplicationId(){
      return m_applicationId;
    }

    public void setApplicationId(int value){
      m_applicationId = value;
    }

    public int getUserId(){
      return m_userId;
    }

    public void setUserId(int value){
      m_userId = value;
    }

    public int getCallerIp(){
      return m_callerIp;
    }

    public void setCallerIp(int value){
      m_callerIp = value;
    }

    public int getClientIp(){
      return m_clientIp;
    }

    public void setClientIp(int value){
      m_clientIp = value;
    }

    public int getClientForwardedForIp(){
      return m_clientForwardedForIp;
    }

    public void setClientForwardedForIp(int value){
      m_clientForwardedForIp = value;
    }

    public int getFlags(){
      return m_flags;
    }

    public void setFlags(int value){
      m_flags = value;
    }
}
