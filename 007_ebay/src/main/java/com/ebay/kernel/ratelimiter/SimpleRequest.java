package com.ebay.kernel.ratelimiter;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.nio.ByteBuffer;

/**
 * Information about a user request.
 * Assumes IPv4 address format. 
 *
 */
public class SimpleRequest implements IRequest
{

    /**
     * Every encoded request starts with this marker. toRequest rejects any buffer whose first int
     * differs.
     */
    public static final int VERSION = 0x56039903;
    /**
     * Must match VERSION. It is only used in the error message.
     */
    private static final String VERSION_STRING = "0x56039903";
    
    public static final int UNINITIALIZED_REQUEST_ID = -1;

    /**
     * Get a SimpleRequest instance from the given byte buffer.
     * @param rawBytes - a ByteBuffer instance with the raw byte data used to create a SimpleRequest instance.
     * @return a SimpleRequest instance.
     */
    public static SimpleRequest toRequest(ByteBuffer rawBytes)
    {
        if (rawBytes == null)
        {
            throw new IllegalArgumentException("Unable to create a SimpleRequest because the given raw byte buffer is null!");
        }
        
        // The marker is consumed first, so a mismatch fails before any field is read.
        int version = rawBytes.getInt();  
        
        if (version != VERSION)
        {
            throw new IllegalArgumentException("Invalid UDP version.  Expected: " + VERSION_STRING + "; Was: " + toHexString(version));
        }
        
        int requestId = rawBytes.getInt();
        int resourceId = rawBytes.getInt();
        // The read order mirrors the write order in toByteBuffer: the third int is the
        // forwarded-for address.
        int clientIp = rawBytes.getInt();
        int proxyIp = rawBytes.getInt();
        int callerIp = rawBytes.getInt();
        int flags = rawBytes.getInt();
        int applicationId = rawBytes.getInt();
        int userId = rawBytes.getInt();
        
        // The constructor takes callerIp first even though it is read fourth. The arguments are
        // mapped by name, not by stream position.
        SimpleRequest req = new SimpleRequest(callerIp, clientIp, proxyIp, resourceId, flags, applicationId, userId);
        // The request id is not a constructor parameter, so it is set after construction.
        req.setRequestId(requestId);
        
        return req;
    }
    
    private int m_callerIp;
    /**
     * Stays -1 until the request is decoded or encoded.
     */
    private int m_requestId = UNINITIALIZED_REQUEST_ID;
    private int m_clientIp;
    private int m_clientForwardedForIp;
    private int m_resourceId;
    private int m_flags;
    private int m_applicationId;
    private int m_userId;

    /**
     * Nine 4-byte ints: the version, the request id and seven fields, so 36 bytes.
     */
    private static final int REQUEST_SIZE = 9*4;

    private static Logger s_logger =
        Logger.getInstance(SimpleRequest.class);

    /**
     * Constructor takes a bunch of request info.
     * 
     * @param callerIp ip address of caller
     * @param clientIp ip address of client
     * @param clientForwardedForIp forwarded-for ip address of client
     * @param resourceId resource id to check
     * @param flags request flags
     * @param applicationId application id of request
     * @param userId userId of request
     */
    public SimpleRequest(int callerIp, int clientIp, int clientForwardedForIp, int resourceId, int flags, int applicationId, int userId)
    {
        m_resourceId = resourceId;
        m_clientIp = clientIp;
        m_clientForwardedForIp = clientForwardedForIp;
        m_callerIp = callerIp;
        m_flags = flags;
        m_applicationId = applicationId;
        m_userId = userId;
    }


    /**
     * Get the UDP version information for this request.
     * @return the UDP version.
     */
    public int getVersion()
    {
        return VERSION;
    }
    
    /**
     * Return the request id.  This is an unique id to identify a request.
     * @return an integer representing the request id.
     */
    public int getRequestId()
    {
        return m_requestId;
    }
    
    /**
     * The size of this request in bytes.
     */
    public int size()
    {
        return REQUEST_SIZE;
    }
    
    /**
     * Get the byte representation of this UDP request based on the UDP request content.
     * The content of the current request is written at the buffer's current position,
     * and the buffer is flipped before it is returned.
     * 
     * <pre>
     * Protocol Definition Example:
     * 
     *  (Sizeof From To)
     *  4       0    3      Version Number
     * 
     *  4       4    7      Request ID
     * 
     *  4       8    11     Request Type/ResourceId
     *  </pre>
     * 
     * The big endian style of writing is used.
     * 
     *  
     * @param buffer - the given ByteBuffer instance to append the integer items into;  if the given
     * ByteBuffer instance is null or does not have sufficient capacity for the integer items, then a
     * new instance of ByteBuffer will be created and returned instead.
     * @param requestId - the request id to assign and write.
     * @return the flipped ByteBuffer instance.
     */
    public synchronized ByteBuffer toByteBuffer(ByteBuffer buffer, int requestId)
    {
        // Encoding also records the id on this instance, so getRequestId reflects the last encode.
        m_requestId = requestId;
        ByteBuffer b = buffer;
        // A replacement buffer is exactly 36 bytes. A supplied buffer is written from its current
        // position, so only its capacity is checked, not its remaining space.
        if ((b == null) || (b.capacity() < size()))
        {
            if (s_logger.isInfoEnabled())
            {
            	s_logger.log(LogLevel.INFO, "the given ByteBuffer is either null or has an insufficient size.");
            }
            b = ByteBuffer.allocate(size());
        }

        // This field order is the wire format that toRequest reads. Changing it breaks decoding.
        b.putInt(VERSION);
        b.putInt(requestId);
        b.putInt(m_resourceId);
        b.putInt(m_clientIp);
        b.putInt(m_clientForwardedForIp);
        b.putInt(m_callerIp);
        b.putInt(m_flags);
        b.putInt(m_applicationId);
        b.putInt(m_userId);
        
        // Dumped before the flip, while position still marks the end of the written data.
        dump(b);
        
        // before returning, flip the byte buffer so that the content inside 
        // the buffer can be read by subsequent read methods. 
        b.flip();  
        
        return b;
    }
    
    /**
     * Logs every byte up to the capacity using absolute get, so the position is unchanged. Bytes
     * outside the written content are included.
     */
    protected void dump(ByteBuffer b)
    {
        if (s_logger.isDebugEnabled())
        {
            int capacity = b.capacity();
            s_logger.log(LogLevel.DEBUG, "UDP Content [");
            for (int i = 0; i < capacity; i++)
            {
                // Starts a new line every 4 bytes, so each int appears on its own line.
                if (i % 4 == 0)
                {
                    s_logger.log(LogLevel.DEBUG, "\n");
                }
                s_logger.log(LogLevel.DEBUG, "(" + i + ")" + b.get(i));
                s_logger.log(LogLevel.DEBUG, ", ");
            }
            s_logger.log(LogLevel.DEBUG, "]");
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(200);
        sb.append("IPCheckRequest {")
                .append("Version=").append(getVersion()).append(",")
                .append("RequestId=").append(m_requestId).append(",")
                .append("ResourceId=").append(m_resourceId).append(",")
                .append("ClientIp=").append(m_clientIp).append(",")
                .append("ClientXForwardedForIp=").append(m_clientForwardedForIp).append(",")
                .append("CallerIp=").append(m_callerIp).append(",")
                .append("Flags=").append(m_flags).append(",")
                .append("AppId=").append(m_applicationId).append(",")
                .append("UserId=").append(m_userId)
                .append("}");
        return sb.toString();   
    }
    
    private static String toHexString(int value)
    {
        // For example, 255 becomes "0XFF".
        return "0X" + Integer.toHexString(value).toUpperCase();
    }
    
    protected void setRequestId(int requestId)
    {
        m_requestId = requestId;
    }

    public int getResourceId()
    {
        return m_resourceId;
    }


    public void setResourceId(int value)
    {
        m_resourceId = value;
    }


    public int getApplicationId()
    {
        return m_applicationId;
    }


    public void setApplicationId(int value)
    {
        m_applicationId = value;
    }


    public int getUserId()
    {
        return m_userId;
    }


    public void setUserId(int value)
    {
        m_userId = value;
    }


    public int getCallerIp()
    {
        return m_callerIp;
    }


    public void setCallerIp(int value)
    {
        m_callerIp = value;
    }


    public int getClientIp()
    {
        return m_clientIp;
    }


    public void setClientIp(int value)
    {
        m_clientIp = value;
    }


    public int getClientForwardedForIp()
    {
        return m_clientForwardedForIp;
    }


    public void setClientForwardedForIp(int value)
    {
        m_clientForwardedForIp = value;
    }


    public int getFlags()
    {
        return m_flags;
    }


    public void setFlags(int value)
    {
        m_flags = value;
    }
    
    
    
}
