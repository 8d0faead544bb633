/*
 * Holds one snapshot of OS and JVM performance statistics. Callers fill it through the setters and
 * read it back through the getters. toString renders the snapshot as a fixed-width text report,
 * with byte counts shown in kilobytes and CPU figures shown as percentages. Nothing is computed or
 * validated on the way in; every value is stored exactly as passed.
 */
package com.ebay.kernel.perfmon;

/**
 * This class should be used to populate general statistical
 * information about CPU utilitization, Memory usage and other such
 * information.
 * 
 */
public class PerfmonMetrics {
	/**
	 * Divisor that turns the stored byte counts into kilobytes for toString. The integer division
	 * drops the remainder, so 1536 bytes prints as 1.
	 */
	private static final int DIV = 1024;

	/**
	 * Unit prefix printed between the divided value and the word "Byte(s)", so each memory line
	 * ends like "1 KByte(s)".
	 */
	private static final String DIV_UNITS = "K";

    /**
     * The counters start at zero, so a snapshot whose setters were never called reports zero
     * instead of an unknown value.
     */
    private int m_javaProcessCpuUsage = 0;
	private long m_javaProcessPrivateBytes = 0;
	private long m_javaProcessVirtualBytes = 0;
	private long m_javaProcessMemUsed = 0;

	private int m_osCpuUsage = 0;
	/**
	 * This field has no explicit initializer, but as an int it still starts at 0. toString divides
	 * the load average by it in double arithmetic, so an unset count prints Infinity, or NaN when
	 * the load is also 0.
	 */
	private int m_osNumProcessors;
	private long m_osPhysicalMemoryFree = 0;
	private long m_osPhysicalMemoryTotal = 0;

    private long m_javaMemoryTotal = 0;
    private long m_javaMemoryFree = 0;

	/**
	 * Raw load average as set by the caller. toString scales it against the processor count
	 * instead of printing it directly; for example, a load of 2.0 on 8 processors prints as 2.0 /
	 * 8 * 100 = 25.0.
	 */
	private double m_avgSystemLoad = 0d;
	
    public PerfmonMetrics() {
    }
    
    public int getJavaProcessCpuUsage(){
        return m_javaProcessCpuUsage;
    }

	public int getOsCpuUsage() {
		return m_osCpuUsage;
	}

	public long getJavaProcessPrivateBytes() {
		return m_javaProcessPrivateBytes;
	}

	public long getJavaProcessVirtualBytes() {
		return m_javaProcessVirtualBytes;
	}

	public long getJavaProcessMemUsed() {
		return m_javaProcessMemUsed;
	}

	public int getOsNumProcessors() {
		return m_osNumProcessors;
	}

	public long getOsPhysicalMemoryFree() {
		return m_osPhysicalMemoryFree;
	}

	public long getOsPhysicalMemoryTotal() {
		return m_osPhysicalMemoryTotal;
	}

    public long getJavaMemoryFree(){
        return m_javaMemoryFree;
    }

    public long getJavaMemoryTotal(){
        return m_javaMemoryTotal;
    }
    
    /*
     * SETTERS BELOW ====================================
     */
    
    public void setJavaProcessCpuUsage(int javaProcessCpuUsage) {
        m_javaProcessCpuUsage = javaProcessCpuUsage;
    }

    public void setJavaMemoryFree(long javaMemoryFree) {
        m_javaMemoryFree = javaMemoryFree;
    }

    public void setJavaMemoryTotal(long javaMemoryTotal) {
        m_javaMemoryTotal = javaMemoryTotal;
    }

    public void setJavaProcessMemUsed(long javaProcessMemUsed) {
        m_javaProcessMemUsed = javaProcessMemUsed;
    }

    public void setJavaProcessPrivateBytes(long javaProcessPrivateBytes) {
        m_javaProcessPrivateBytes = javaProcessPrivateBytes;
    }

    public void setJavaProcessVirtualBytes(long javaProcessVirtualBytes) {
        m_javaProcessVirtualBytes = javaProcessVirtualBytes;
    }

    public void setOsCpuUsage(int osCpuUsage) {
        m_osCpuUsage = osCpuUsage;
    }

    public void setOsNumProcessors(int osNumProcessors) {
        m_osNumProcessors = osNumProcessors;
    }

    public void setOsPhysicalMemoryFree(long osPhysicalMemoryFree) {
        m_osPhysicalMemoryFree = osPhysicalMemoryFree;
    }

    public void setOsPhysicalMemoryTotal(long osPhysicalMemoryTotal) {
        m_osPhysicalMemoryTotal = osPhysicalMemoryTotal;
    }

	/**
	 * This is the average system load represent an averaged number of runnable and queued jobs on the OS.
	 * @return The average system load.
	 */
	public double getAvgSystemLoad() {
		return m_avgSystemLoad;
	}

	public void setAvgSystemLoad(double avgSysLoad) {
		m_avgSystemLoad = avgSysLoad;
	}
	
    @Override
    public String toString(){
        // The labels are padded to the same width so the values form one column. Each memory value
        // is divided by DIV before printing; for example, an OS total of 8589934592 bytes prints
        // as 8388608 KByte(s).
        StringBuilder buf = new StringBuilder();
		buf.append("PERFORMANCE METRICS\n");
		buf.append("===================\n");
		// CPU figures are printed as stored, with a percent sign appended. The setters do no range
		// checks, so any int passed in appears verbatim.
		buf.append("OS CPU Utilization        : ").append(getOsCpuUsage()).append("%\n");
        buf.append("JVM CPU Utilization       : ").append(getJavaProcessCpuUsage()).append("%\n");

        buf.append("OS Physical Memory Total  : ").append(getOsPhysicalMemoryTotal() / DIV).append(" ").append(
				DIV_UNITS).append("Byte(s)\n");
		buf.append("OS Physical Memory Free   : ").append(getOsPhysicalMemoryFree() / DIV).append(" ").append(
				DIV_UNITS).append("Byte(s)\n");
		buf.append("OS JVM Memory Used        : ").append(getJavaProcessMemUsed() / DIV).append(" ")
				.append(DIV_UNITS).append("Byte(s)\n");
		buf.append("Java Process Private Bytes: ").append(getJavaProcessPrivateBytes() / DIV).append(
				" ").append(DIV_UNITS).append("Byte(s)\n");
		buf.append("Java Process Virtual Bytes: ").append(getJavaProcessVirtualBytes() / DIV).append(
				" ").append(DIV_UNITS).append("Byte(s)\n");

        buf.append("Java Free Memory          : ").append(getJavaMemoryFree() / DIV).append(" ").append(
				DIV_UNITS).append("Byte(s)\n");
        buf.append("Java Total Memory         : ").append(getJavaMemoryTotal() / DIV).append(" ").append(
				DIV_UNITS).append("Byte(s)\n");

		//Average system load divided by number of processor then multiplied by 100% representing a CPU utilization.
		buf.append("Avg System Load           : ").append((getAvgSystemLoad()/getOsNumProcessors()*100d)).append("\n");
        return buf.toString();
    }
}
