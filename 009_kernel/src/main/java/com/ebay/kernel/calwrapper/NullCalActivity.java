/*
 * Base for no-op CAL activities: status is ignored, and the start time is the construction time
 * unless overridden.
 */
package com.ebay.kernel.calwrapper;

/**
 * Minimal null implementation of CalActivity.
 *
 */
abstract class NullCalActivity implements CalActivity {
	private long m_time = System.currentTimeMillis();
	
    public void setStatus( Throwable cause ) { } 
    
    public void overrideStartTime(long time) { m_time = time; }
    
    public long getTime() { return m_time;}
	
}
