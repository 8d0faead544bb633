package com.ebay.kernel.perfmon;

/**
 * Source of operating-system statistics for perfmon.
 */
public interface IPerfmon {

    /**
     * Populates the given metrics with the current Perfmon statistics
     *
     * @param defaultPopulator Internal Perfmon Metrics Data Structure
     */
    public void getCurrentStatistics(PerfmonMetrics defaultPopulator);

    /**
     * Returns the OS Name
     * 
     * @return String
     */
    public String getOsName();

    /**
     * Returns OS Architecture
     * 
     * @return String
     */
    public String getOsArch();

}
