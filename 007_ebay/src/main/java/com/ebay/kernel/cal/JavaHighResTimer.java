package com.ebay.kernel.cal;

/**
 * JavaHighResTimer - an ICalHighResTimer that uses System.nanoTime()
 * 
 * 
 */
public final class JavaHighResTimer implements ICalHighResTimer
{
	/**
	 * Number of nanoseconds in one millisecond, whatever the name suggests.
	 */
	private static final long MS_PER_NANOSECOND = 1000000L;
	private static final long HALF_MS_IN_NANOSECONDS = MS_PER_NANOSECOND / 2;

    private static final JavaHighResTimer s_instance = new JavaHighResTimer();

    /************************************************************************
     * Gets the only instance of this class
     * 
     * @return the timer
     */
    public static ICalHighResTimer getInstance()
    {
        return s_instance;
    }

    /************************************************************************
	 *
	 * Stores an arbitrary start time value that is later passed to endVal
     * 
     * @return the value to be passed to endVal
     */
    public long begin()
    {
    	// Not wall-clock time; the value only makes sense as the start value passed to endVal in
    	// the same JVM.
    	return System.nanoTime();
    }

    /************************************************************************
	 *
	 * Takes a start time val obtained from begin and returns the elapsed time
     * 
     * @param nStart
     *            val obtained from begin
     * 
     * @return elapsed time in ms
     */
    public float endVal(long nStart)
    {
        final long now = System.nanoTime();
        final long elapsedNanoSeconds = now - nStart;
        // Adding half a millisecond before dividing rounds to the nearest millisecond: 1,499,999
        // ns gives 1 and 1,500,000 ns gives 2. Subtracting nanoTime values stays correct even if
        // the counter wraps around.
        final long elapsedMs = (elapsedNanoSeconds + HALF_MS_IN_NANOSECONDS) / MS_PER_NANOSECOND;

        // The result is a whole number of milliseconds, so the float never carries a fraction.
        return elapsedMs;
    }

    /************************************************************************
	 *
	 * Constructor
     */
    private JavaHighResTimer()
    {
    }
}
