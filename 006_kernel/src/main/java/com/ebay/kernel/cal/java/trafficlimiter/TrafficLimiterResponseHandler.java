/*
 * Lets one caller wait for a single response: the reader thread stores it and notifies, while
 * checkResponse waits up to timeOut milliseconds, looping past interrupts and early wakeups, and
 * returns the response or null.
 */
package com.ebay.kernel.cal.java.trafficlimiter;

public class TrafficLimiterResponseHandler implements ITrafficLimiterResponseHandler {

	private TrafficLimiterResponse m_response;
 
    public synchronized void handleTrafficLimiterResponse(
    		TrafficLimiterResponse response) {
        this.m_response = response;
        this.notify();
    }
 
    public synchronized TrafficLimiterResponse checkResponse(long timeOut) {
        long markTime = System.nanoTime();
        long dur = 0L;
        do {
                try {
                        if (null == m_response) {
                                // A timeOut of 0 makes wait block until notified.
                                wait(timeOut);
                        }
                } catch (InterruptedException e) {
                        // ignore
                }
                dur = (System.nanoTime() - markTime) / 1000000L;
        } while (null == m_response && (dur < timeOut));
 
        return m_response;
    }

}
