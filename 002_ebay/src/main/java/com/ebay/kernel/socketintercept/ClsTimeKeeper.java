package com.ebay.kernel.socketintercept;

/**
 * A deadline a number of milliseconds from its creation.
 */
class ClsTimeKeeper
{
    private final long m_deadline;

    /**
     * @param timeoutMs milliseconds from now
     */
    ClsTimeKeeper(int timeoutMs)
    {
        m_deadline = System.currentTimeMillis() + timeoutMs;
    }

    /**
     * @return true once the deadline has passed
     */
    boolean IsTimedOut()
    {
        // Because of >=, a timeout of 0 counts as timed out at once.
        return System.currentTimeMillis() >= m_deadline;
    }
}
