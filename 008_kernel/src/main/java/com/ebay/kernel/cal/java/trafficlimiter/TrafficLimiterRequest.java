package com.ebay.kernel.cal.java.trafficlimiter;

import java.nio.ByteBuffer;

/** 
 * Request to check traffic limiter
 */
public class TrafficLimiterRequest {

    // This request frame is constant size 36 bytes.
    // It is comprised of the following elements:
    // MinimumProtocolVersion (4 bytes)
    // Sequence Number (4 bytes)
    // Command ID (4 bytes)
    // Client IP Address (4 bytes)
    // Forwarded IP Address (4 bytes)
    // Caller IP Address (4 bytes)
    // Flags (4 bytes)
    // Appid (4 bytes)
    // UserId (4 bytes)

    private int m_version;
    /**
     * Nine ints in fixed order, 36 bytes; getBytes and the ByteBuffer constructor must keep the
     * same order.
     */
    private int m_seqNum;
    private int m_commandID;
    private int m_clientIP;
    private int m_forwardedIP;
    private int m_callerIp;
    private int m_flags;
    private int m_appID;
    private int m_userID;

    /**
     * Default constructor for the TrafficLimiter Request
     */
    public TrafficLimiterRequest() {

    }

    /**
     * Construct a request from an existing byte buffer.
     * @param buffer Request buffer
     */
    public TrafficLimiterRequest(ByteBuffer buffer) {
        // Reads 36 bytes from the buffer's position in the buffer's byte order, big-endian by
        // default; fewer bytes throws BufferUnderflowException.
        m_version = buffer.getInt();
        m_seqNum = buffer.getInt();
        m_commandID = buffer.getInt();
        m_clientIP = buffer.getInt();
        m_forwardedIP = buffer.getInt();
        m_callerIp = buffer.getInt();
        m_flags = buffer.getInt();
        m_appID = buffer.getInt();
        m_userID = buffer.getInt();
    }

    /**
     * Constructs a TrafficLimiterRequest with version number and sequence number.
     *
     * @param version The minimum protocol version understood by this client.
     * @param seqNum The sequence number for this request
     * @param commandID The requested commandID for this request
     */
    public TrafficLimiterRequest(int version,
                            int seqNum,
                            int commandID,
                            int clientIP,
                            int forwardedIP,
                            int callerIP,
                            int flags,
                            int appID,
                            int userID) {
        m_version = version;
        m_seqNum = seqNum;
        m_commandID = commandID;
        m_clientIP = clientIP;
        // Stored in a different order than written, but each field still goes to the right place.
        m_callerIp = callerIP;
        m_flags = flags;
        m_forwardedIP = forwardedIP;
        m_appID = appID;
        m_userID = userID;
    }

    /**
     * Get the bytes of this request object.
     * @return The request as a byte buffer.
     */
    public synchronized ByteBuffer getBytes() {
        // Exactly 36 bytes, so all nine puts fill it with no room left.
        ByteBuffer buffer = ByteBuffer.allocate(size());

        buffer.putInt(m_version);
        buffer.putInt(m_seqNum);
        buffer.putInt(m_commandID);
        buffer.putInt(m_clientIP);
        buffer.putInt(m_forwardedIP);
        buffer.putInt(m_callerIp);
        buffer.putInt(m_flags);
        buffer.putInt(m_appID);
        buffer.putInt(m_userID);

        // Flip makes position 0 and limit 36, so the buffer can be sent as is.
        buffer.flip();
        return buffer;
    }

    /**
     * Returns string representation of the request buffer
     */
    public String toString(){
        return "IPCheckRequest {Version=" + m_version +
               ",SeqNum=" +  m_seqNum +
               ",CommandId=" +  m_commandID +
               ",CleintIp=" + m_clientIP +
               ",ForwardIp=" + m_forwardedIP +
               ",CallerIp=" + m_callerIp +
               ",Flags=" + m_flags +
               ",AppId=" + m_appID +
               ",UserId=" + m_userID + "}";

    }

    public static int size() {
        // 9 fields of 4 bytes: 36.
        return 9 * 4;
    }

    /**
     * This method returns the sequence number. A caller may use
     * the sequence number to associate a response with its request.
     *
     * @return Sequence number.
     */
    public int getSeqNum() {
        return m_seqNum;
    }

    /**
     * Return the minimum protocol version that the service
     * must understand to handle this API call.
     *
     * @return The minimum supported protocol version.
     */
    public int getVersion() {
        return m_version;
    }

    /**
     * Return the command id of the API call.
     *
     * @return The command id.
     */
    public int getCommandId() {
        return m_commandID;
    }

    /**
     * Return the ipv4 address of the client that issued the
     * request.
     *
     * @return The ipv4 address.
     */
    public int getClientIP() {
        return m_clientIP;
    }

    /**
     * Return the ipv4 address that the client forwarded.
     *
     * @return The ipv4 address.
     */
    public int getForwardIP() {
        return m_forwardedIP;
    }

    public int getCallerIP(){
        return m_callerIp;
    }

    public int getAppId(){
        return m_appID;
    }

    public int getUserId(){
        return m_userID;
    }

    public int getFlags(){
        return m_flags;
    }
}
