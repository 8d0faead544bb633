package com.ebay.kernel.perfmon;

/** This class maintains the memory information.
 * 
 */
public class MemoryUsage
{
    private long m_totalUsedMemory = 0;
    /**
     * -1 marks that no sample has been recorded yet.
     */
    private long m_minUsedMemory = -1;
    private long m_maxUsedMemory = 0;
    private long m_minUsedStaticMemory = 0;
    private int m_count = 0;
    private static MemoryUsage s_instance = new MemoryUsage();

    private MemoryUsage()
    {
    }
    
    //gets the singleton instance
    public static MemoryUsage getInstance()
    {
        return s_instance;
    }
    
    /** 
     * Add the memory used to the existing statistics
     * @param memoryUsed is memory used by a test
     */
    public void addMemoryUsage(long memoryUsed)
    {
        m_totalUsedMemory += memoryUsed;
        // The first sample always becomes the minimum because of the -1 marker.
        if( (m_minUsedMemory == -1) || (m_minUsedMemory > memoryUsed)) {
            m_minUsedMemory = memoryUsed;
        }
        if(m_maxUsedMemory < memoryUsed) {
            m_maxUsedMemory = memoryUsed;
        }
        m_count++;
    }
    
    /** @return minimum memory used.
     */
    public long getMinMemoryUsed()
    {
        return m_minUsedMemory;
    }
    
    /** @return maximum memory used.
     */
    public long getMaxMemoryUsed()
    {
        return m_maxUsedMemory;
    }
    
    /** @return total memory used.
     */
    public long getTotalUsedMemory()
    {
        return m_totalUsedMemory;
    }

    /** @return average memory used .
     */
    public double getAverageUsedMemory()
    {
        // With no samples this is 0.0/0, which gives NaN.
        return (m_totalUsedMemory * 1.0/m_count);
    }
    
    /** @return minimum used static memory.
     */
    public long getMinUsedStaticMemory()
    {
        // Falls back to the current minimum, which is -1 before any sample.
        if( m_minUsedStaticMemory <= 0)
            return m_minUsedMemory; //no static minimum recorded yet
        else 
            return m_minUsedStaticMemory;
    }

    
    /** @return number of recorded usages.
     */
    public int getCount()
    {
        return m_count;
    }
    /**
     * Resets the statistics, keeping the current minimum as static memory.
     */
    public void reset()
    {
        //copy current minUsed memory as minimum static memory
        m_minUsedStaticMemory = m_minUsedMemory;
        // The minimum must be copied into the static value before it is reset to -1. Resetting
        // with no samples stores -1, which later counts as unset.
        m_maxUsedMemory = 0;
        m_minUsedMemory = -1;
        m_totalUsedMemory = 0;
        m_count = 0;
    }
    
    /**
     * If parameter passed is less than current static memory it is set as
     * static memory.
     * @param usedMemory
     */
    public void setMinUsedStaticMemory(long usedMemory)
    {
        // A value of zero or below counts as unset, so any new value replaces it.
        if(m_minUsedStaticMemory <= 0 || m_minUsedStaticMemory > usedMemory)
            m_minUsedStaticMemory = usedMemory;
    }

    @Override
    public String toString()
    {
        return "Total Used memory: " + m_totalUsedMemory + " bytes" +
            " Min Memory used: " + m_minUsedMemory +
            " Max Memory Used: " + m_maxUsedMemory+
            " Count: " + m_count;
    } 
}
