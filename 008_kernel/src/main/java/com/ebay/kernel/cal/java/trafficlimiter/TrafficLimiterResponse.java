package com.ebay.kernel.cal.java.trafficlimiter;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/** 
 * Response to the request to check TrafficLimiter
 */
public class TrafficLimiterResponse {
    /**
     * ISO-8859-1 maps each byte to one char, so 260 bytes decode to at most 260 chars.
     */
    private final Charset charSet = Charset.forName("ISO-8859-1");

    // This response frame is constant size 288 bytes.
    // It is comprised of the following elements:
    // MinimumProtocolVersion (4 bytes)
    // Sequence Number (4 bytes)
    // Return Code (4 bytes)
    // Cycle Start time (4 bytes)
    // Cycle end time (4 bytes)
    // Timeout settings (4 bytes)
    // Splash (4 bytes)
    // Rule name (260 bytes)

    private int m_version;
    private int m_seqNum;
    private int m_result;
    private int m_cycleStartTime;
    private int m_cycleEndTime;
    private int m_timeoutSettings;
    private int m_splash;
    private String m_ruleName;

    /**
     * Default constructor
     */
    public TrafficLimiterResponse() {
    }

    /**
     * Construct a response from an existing byte buffer.
     * @param buffer Response buffer received from the remote traffic limiter
     */
    public TrafficLimiterResponse(ByteBuffer buffer) {
        m_version = buffer.getInt();
        m_seqNum = buffer.getInt();
        int resultInt = buffer.getInt();
        // Only the top byte holds the result code; the arithmetic shift sign-extends, so
        // 0x80000000 becomes -128.
        m_result = resultInt >>24;
        m_cycleStartTime = buffer.getInt();
        m_cycleEndTime = buffer.getInt();
        m_timeoutSettings = buffer.getInt();
        m_splash = buffer.getInt();

        // Sized for the 260-byte rule name; decode stops when either the chars fill or the
        // buffer's bytes run out.
        CharBuffer charBuffer = CharBuffer.allocate(260);
        CharsetDecoder decoder = charSet.newDecoder();
        decoder.reset().decode(buffer, charBuffer,true);
        decoder.flush(charBuffer);
        charBuffer.flip();
        // trim drops the trailing zero padding written by getBytes, as well as any leading or
        // trailing spaces.
        m_ruleName = charBuffer.toString().trim();
    }

    public TrafficLimiterResponse(int mVersion,
                               int mSeqNum,
                               int mResult,
                               int mCycleStartTime,
                               int mCycleEndTime,
                               int mTimeoutSettings,
                               int mSplash,
                               String mRuleName) {
        m_version = mVersion;
        m_seqNum = mSeqNum;
        // Stored shifted, unlike the buffer constructor: result 1 is stored and returned by
        // getResult as 0x01000000.
        m_result = mResult<<24;
        m_cycleStartTime = mCycleStartTime;
        m_cycleEndTime = mCycleEndTime;
        m_timeoutSettings = mTimeoutSettings;
        m_splash = mSplash;
        m_ruleName = mRuleName;
    }

    /**
     * Get the bytes of this response object.
     * @return The response as a byte buffer.
     */
    public synchronized ByteBuffer getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(size());
        buffer.putInt(m_version);
        buffer.putInt(m_seqNum);
        buffer.putInt(m_result);
        buffer.putInt(m_cycleStartTime);
        buffer.putInt(m_cycleEndTime);
        buffer.putInt(m_timeoutSettings);
        buffer.putInt(m_splash);

        CharsetEncoder encoder = charSet.newEncoder();
        final ByteBuffer ruleBuf = ByteBuffer.allocate(260);
        // Names longer than 260 chars are cut at 260 bytes; a null name throws
        // NullPointerException.
        encoder.encode(CharBuffer.wrap(m_ruleName.toCharArray()), ruleBuf, false);

        ruleBuf.flip();
        buffer.put(ruleBuf);

        // Zero fills the rest of the 288 bytes so the frame keeps its fixed size.
        int remaining = buffer.remaining();
        for (int i = 0; i < remaining; i++) {
            buffer.put((byte)0);
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Returns string representation of the response buffer
     */
    public String toString() {
        return "TrafficLimiterCheckResult {Version=" + m_version +
               ",SeqNum=" + m_seqNum +
               ",Result=" + m_result +
               ",Cycle Start Time=" + m_cycleStartTime +
               ",Cycle End Time=" + m_cycleEndTime +
               ",Time Out Settings=" + m_timeoutSettings +
               ",Splash=" + m_splash +
               ",Rule Name=" + m_ruleName +
               "}";
    }

    public static int size() {
        // 7 ints of 4 bytes plus a 260-byte name: 288.
        return (7 * 4) + 260;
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
     * must handle correctly to process the request.
     *
     * @return The minimum protocol version.
     */
    public int getVersion() {
        return m_version;
    }

    /**
     * Return the result of the request
     *
     * @return The result
     */
    public int getResult() {
        return m_result;
    }

    /**
     * Return the timeout settings of the response
     *
     * @return The timeout settings
     */
    public int getTimeOutSettings(){
        return m_timeoutSettings;
    }

    /**
     * Return the splash value
     *
     * @return The splash value
     */
    public int getSplash(){
        return m_splash;
    }

    /**
     * Return the start time of this cycle
     *
     * @return The start time
     */
    public int getCycleStartTime(){
        return m_cycleStartTime;
    }

    /**
     * Return the end time of this cycle
     *
     * @return The end time
     */
    public int getCycleEndTime(){
        return m_cycleEndTime;
    }

    public String getRuleName(){
        return m_ruleName;
    }
}
