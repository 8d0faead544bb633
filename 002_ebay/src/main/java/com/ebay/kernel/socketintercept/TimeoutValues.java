package com.ebay.kernel.socketintercept;

/**
 * Connect, read and write timeouts of sockets, and the times a socket operation may block
 * before the interceptor acts, all in milliseconds. -1 means not set.
 */
public class TimeoutValues
{
    /** Value of a timeout that is not set. */
    static final int NOT_SET = -1;

    /**
     * Package-private so the interceptor classes read them without getters, e.g. EBayInputStream
     * reads m_readBlockTime.
     */
    int m_connectTimeout = NOT_SET;
    int m_readTimeout = NOT_SET;
    int m_writeTimeout = NOT_SET;
    int m_connectBlockTime = NOT_SET;
    int m_readBlockTime = NOT_SET;
    int m_writeBlockTime = NOT_SET;

    /**
     * All values not set.
     */
    public TimeoutValues()
    {
    }

    /**
     * Values are stored as given, without checks; pass NOT_SET for one left unset.
     */
    public TimeoutValues(int connectTimeout, int readTimeout, int writeTimeout,
                         int connectBlockTime, int readBlockTime, int writeBlockTime)
    {
        m_connectTimeout = connectTimeout;
        m_readTimeout = readTimeout;
        m_writeTimeout = writeTimeout;
        m_connectBlockTime = connectBlockTime;
        m_readBlockTime = readBlockTime;
        m_writeBlockTime = writeBlockTime;
    }

    /**
     * @return true when the value is set (not negative)
     */
    public static boolean isSet(int value)
    {
        // 0 counts as set; any negative value counts as unset, not just NOT_SET.
        return value >= 0;
    }

    /**
     * @return a new object with the same values
     */
    public TimeoutValues makeCopy()
    {
        // All fields are ints, so the copy shares nothing with this object.
        return new TimeoutValues(m_connectTimeout, m_readTimeout, m_writeTimeout,
                                 m_connectBlockTime, m_readBlockTime, m_writeBlockTime);
    }

    public int getConnectTimeout()
    {
        return m_connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout)
    {
        m_connectTimeout = connectTimeout;
    }

    public int getReadTimeout()
    {
        return m_readTimeout;
    }

    public void setReadTimeout(int readTimeout)
    {
        m_readTimeout = readTimeout;
    }

    public int getWriteTimeout()
    {
        return m_writeTimeout;
    }

    public void setWriteTimeout(int writeTimeout)
    {
        m_writeTimeout = writeTimeout;
    }

    public int getConnectBlockTime()
    {
        return m_connectBlockTime;
    }

    public void setConnectBlockTime(int connectBlockTime)
    {
        m_connectBlockTime = connectBlockTime;
    }

    public int getReadBlockTime()
    {
        return m_readBlockTime;
    }

    public void setReadBlockTime(int readBlockTime)
    {
        m_readBlockTime = readBlockTime;
    }

    public int getWriteBlockTime()
    {
        return m_writeBlockTime;
    }

    public void setWriteBlockTime(int writeBlockTime)
    {
        m_writeBlockTime = writeBlockTime;
    }

    @Override
    public String toString()
    {
        // E.g. "connect=500,read=-1,write=-1,connectBlock=-1,readBlock=-1,writeBlock=-1".
        return "connect=" + m_connectTimeout + ",read=" + m_readTimeout + ",write=" + m_writeTimeout
            + ",connectBlock=" + m_connectBlockTime + ",readBlock=" + m_readBlockTime
            + ",writeBlock=" + m_writeBlockTime;
    }
}
