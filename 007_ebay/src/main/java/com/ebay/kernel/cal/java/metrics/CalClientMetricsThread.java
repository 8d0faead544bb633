/*
 * Periodic reporting thread that reads byte and message counts from CalDataNodeList stats readers
 * for four stat types. It adds them into running totals and sends each total by name through
 * IMetricsEventListener.statUpdate. Scheduling uses timestamps that advance by fixed steps: the
 * lower and higher intervals, plus the minute interval when sojourner heartbeats are enabled.
 * Because of this, reports follow a fixed cadence instead of drifting with processing delay.
 * Shorter-interval totals reset only when both of their updates succeed, while higher-interval
 * totals reset after every attempt. shutDown() clears the alive flag and releases the semaphore so
 * run() ends promptly.
 */
package com.ebay.kernel.cal.java.metrics;

import com.ebay.kernel.cal.java.InternalCalLogger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CalClientMetricsThread extends Thread {
    
    /**
     * Written by shutDown() on another thread and read by run(); being atomic makes the change
     * visible.
     */
    private AtomicBoolean m_beAlive = new AtomicBoolean(true);
    
    /**
     * These Soj and HTI totals build up until a pass where the higher interval has elapsed; the
     * MTI and LTI totals build up until a successful send.
     */
    private long bytesSoj = 0; 
    private long bytesMTI = 0; 
    private long bytesLTI = 0; 
    private long bytesHTI = 0; 

    private long msgsSoj = 0; 
    private long msgsMTI = 0; 
    private long msgsLTI = 0;
    private long msgsHTI = 0; 

    /**
     * Dropped and critical-dropped totals follow the same LTI/HTI reset rules as the message
     * totals above.
     */
    private long droppedBytesLTI = 0; 
    private long droppedBytesHTI = 0; 
    private long droppedMsgsLTI = 0; 
    private long droppedMsgsHTI = 0; 

    private long critDroppedBytesLTI = 0; 
    private long critDroppedBytesHTI = 0; 
    private long critDroppedMsgsLTI = 0; 
    private long critDroppedMsgsHTI = 0; 
    
    /**
     * These schedule anchors start at the moment run() begins and are advanced by exact interval
     * steps, never set to the current time, so deadlines do not drift.
     */
    private long timeStampMTI;
    private long timeStampLTI;
    private long timeStampHTI;
    
    /**
     * Starts with zero permits, so tryAcquire waits out its timeout unless a release arrives;
     * shutDown() releases it to wake the thread early.
     */
    private final Semaphore m_eventsSemaphore = new Semaphore(0);
    
    private final CalDataNodeList m_dataNodeList;
    private final IMetricsEventListener m_metricsEventListener;
    
    private final long m_minuteTimeIntervalMs;
    private final long m_lowerTimeIntervalMs;
    private final long m_higherTimeIntervalMs;

    private final ICalMetricsConfig m_metricsConfig;
    
    /**
     * Incremented on every construction, so threads with the same instanceNumber still get
     * distinct names.
     */
    private static int s_internalInstanceNumber = 0;
    private boolean m_logSojournerHeartbeats;

    public CalClientMetricsThread(ICalMetricsConfig metricsConfig, IMetricsEventListener metricsEventListener, CalDataNodeList dataNodeList, int instanceNumber) {
        super("CalClientMetricsThread-" + instanceNumber + "-" + s_internalInstanceNumber++);
        m_metricsConfig = metricsConfig;
        m_metricsEventListener = metricsEventListener;
        m_dataNodeList = dataNodeList;
        // Takes the smaller of the two settings. For example, lower 600000 and minute 60000 gives
        // 60000, while lower 30000 and minute 60000 gives 30000, so the minute step never exceeds
        // the lower step.
        m_minuteTimeIntervalMs = (metricsConfig.getLowerTimeIntervalMs() < metricsConfig.getMinuteTimeIntervalMs()) ? 
                metricsConfig.getLowerTimeIntervalMs() : metricsConfig.getMinuteTimeIntervalMs();
        m_lowerTimeIntervalMs = metricsConfig.getLowerTimeIntervalMs();
        m_higherTimeIntervalMs = metricsConfig.getHigherTimeIntervalMs();
        m_logSojournerHeartbeats = metricsConfig.isLogSojournerHeartbeats();
    }
    
    @Override
    public void run() {
        
        timeStampLTI = System.currentTimeMillis();
        timeStampHTI = timeStampLTI;
        timeStampMTI = timeStampLTI;
        
        // The first wait is one lower interval, or one minute interval when heartbeats are on.
        long sleepDuration = m_lowerTimeIntervalMs;
        if (m_metricsConfig.isLogSojournerHeartbeats())
            sleepDuration = m_minuteTimeIntervalMs;
        
        outer: while (m_beAlive.get()) {
            try {
                // The return value is ignored, because both a timeout and a release lead to the
                // same deadline check below.
                m_eventsSemaphore.tryAcquire(sleepDuration, TimeUnit.MILLISECONDS);
                // We may have been woken up and/or time has elapsed so wake up the HTI, LTI and MTI loggers
            } catch (InterruptedException ignore) {
            }
            
            // stop if CALClient has been shut down
            if (!m_beAlive.get())
                break outer;
            
            // if LTI is not met, keep sleeping till periodic update is requested.
            boolean isTimeLeft = (System.currentTimeMillis() - timeStampLTI) < m_lowerTimeIntervalMs;
            // With heartbeats on, the minute deadline replaces the lower deadline as the gate for
            // this pass.
            if (m_metricsConfig.isLogSojournerHeartbeats())
                isTimeLeft = (System.currentTimeMillis() - timeStampMTI) < m_minuteTimeIntervalMs;
            
            // Waits in slices of up to 1000 ms until the active deadline is reached or shutdown is
            // requested; an InterruptedException simply retries the wait.
            inner: while (true) {
                try {
                    while (isTimeLeft && m_beAlive.get()) {
                        m_eventsSemaphore.tryAcquire(1000L, TimeUnit.MILLISECONDS);

                        isTimeLeft = (System.currentTimeMillis() - timeStampLTI) < m_lowerTimeIntervalMs;
                        if (m_metricsConfig.isLogSojournerHeartbeats())
                            isTimeLeft = (System.currentTimeMillis() - timeStampMTI) < m_minuteTimeIntervalMs;
                    }
                    break inner;
                } catch (InterruptedException ignore) {
                }
            }
            
            // stop if CALClient has been shut down
            long timeStamp = System.currentTimeMillis();
            if (!m_beAlive.get())
                break outer;
            
            // check if the higher time interval has elapsed
            boolean hasElapsedHTI = false;
            // The higher interval is measured from its own anchor. For example, with lower 600000
            // and higher 3600000, and passes running on time, it first elapses on the sixth
            // lower-interval pass.
            if (timeStamp - timeStampHTI >= m_higherTimeIntervalMs) {
                hasElapsedHTI = true;
                // Advancing by one step means that after a long delay the anchor catches up one
                // interval per pass rather than skipping ahead.
                timeStampHTI += m_higherTimeIntervalMs;
            } 
            
            // send sojourner metrics
            if (m_metricsConfig.isLogSojournerHeartbeats()) {
                // Each heartbeat pass advances the minute anchor by one step before sending.
                timeStampMTI += m_minuteTimeIntervalMs;
                sendSojournerMetricsRecords(hasElapsedHTI);
                
                // On heartbeat passes, the default and dropped reports run only when the lower
                // deadline is also due; with minute 60000 and lower 600000 that is every tenth
                // pass.
                if (timeStamp - timeStampLTI >= m_lowerTimeIntervalMs) {
                    timeStampLTI += m_lowerTimeIntervalMs;
                    sendMetricsRecords(hasElapsedHTI);
                    sendDroppedRecords(hasElapsedHTI);
                    sendCritDroppedRecords(hasElapsedHTI);
                }
                
                // The remaining time until the next minute deadline; it comes out negative if this
                // pass ran late.
                sleepDuration = m_minuteTimeIntervalMs + timeStampMTI - System.currentTimeMillis();
            }
            // send CAL client metrics
            else {
                // Without heartbeats, a pass happens only once the lower deadline has passed, so
                // every pass is a lower-interval report.
                timeStampLTI += m_lowerTimeIntervalMs;
                sendMetricsRecords(hasElapsedHTI);
                sendDroppedRecords(hasElapsedHTI);
                sendCritDroppedRecords(hasElapsedHTI);
                
                sleepDuration = m_lowerTimeIntervalMs + timeStampLTI - System.currentTimeMillis();
            }
            
            // A negative wait is clamped to zero, so the next tryAcquire returns at once and the
            // schedule can catch up.
            sleepDuration = (sleepDuration < 0) ? 0 : sleepDuration;
        }
        
        InternalCalLogger.log("Cal Client Read Thread: Exiting run");
    }

    /**
     * Adds the SOJOURNER reader's counts to both the MTI and Soj totals before sending.
     */
    private void sendSojournerMetricsRecords(boolean hasElapsedHTI) {
        ICalMessageStatsReader reader = m_dataNodeList
                .getStatsReaders(CalMetricsStatType.SOJOURNER);
        bytesMTI += reader.getBytes();
        bytesSoj += reader.getBytes();
        msgsMTI += reader.getMsgs();
        msgsSoj += reader.getMsgs();

        // Send the sojourner metrics per min
        boolean successMsgsMTI = m_metricsEventListener.statUpdate("1minSojournerMessageCount", msgsMTI);
        boolean successBytesMTI = m_metricsEventListener.statUpdate("1minSojournerBytesCount", bytesMTI);
        // Both updates must succeed for the MTI totals to reset. Otherwise the counts carry
        // forward: for example, 100 messages fail to send, the next read adds 50, and 150 is sent.
        boolean successMTI = successMsgsMTI && successBytesMTI;

        if (successMTI) {
            msgsMTI = 0;
            bytesMTI = 0;
        } else {
            logWarning("Cal Client: Failed to send SOJOUNRNER 1 min bytes, current count; bytes = " + bytesMTI
                    + ", messages = " + msgsMTI);
        }

        // send the 1 hr sojourner byte and message counts
        if (hasElapsedHTI) {
            // Sent only on passes where the higher interval has elapsed, and the Soj totals reset
            // afterwards even if an update failed.
            boolean successMsgsSoj = m_metricsEventListener.statUpdate("1hrSojournerMessageCount", msgsSoj);
            boolean successBytesSoj = m_metricsEventListener.statUpdate("1hrSojournerBytesCount", bytesSoj);
            boolean successSoj =  successMsgsSoj && successBytesSoj;

            if (!successSoj) {
                logWarning("Cal Client: Failed to send SOJOURNER 1 hr metrics, current count; bytes = " + bytesSoj
                        + ", messages = " + msgsSoj);
            }

            // reset the count as 1 hr has elapsed
            msgsSoj = 0;
            bytesSoj = 0;
        }
    }
    
    /**
     * Follows the same pattern as the sojourner report, using the DEFAULT stat type with LTI and
     * HTI totals.
     */
    private void sendMetricsRecords(boolean hasElapsedHTI) {
        // send the 10 min message and byte counts
        ICalMessageStatsReader reader = m_dataNodeList
                .getStatsReaders(CalMetricsStatType.DEFAULT);
        bytesLTI += reader.getBytes();
        bytesHTI += reader.getBytes();
        msgsLTI += reader.getMsgs();
        msgsHTI += reader.getMsgs();

        boolean successMsgsLTI = m_metricsEventListener.statUpdate("10minMessageCount", msgsLTI);
        boolean successBytesLTI = m_metricsEventListener.statUpdate("10minBytesCount", bytesLTI);
        boolean successLTI = successMsgsLTI && successBytesLTI;
        // The LTI totals reset only when both updates succeeded; on failure they are sent again,
        // with new counts added, on the next lower-interval pass.
        if (successLTI) {
            // reset the count as 10 min metrics has been successfully logged
            msgsLTI = 0;
            bytesLTI = 0;
        } else {
            logWarning("Cal Client: Failed to send 10 min bytes, current count; bytes = " + bytesLTI
                    + ", messages = " + msgsLTI);
        }

        // send the 1 hr message and byte counts
        if (hasElapsedHTI) {
            // Only sent when hasElapsedHTI is true; the HTI totals reset after the attempt
            // whatever the result.
            boolean successMsgsHTI = m_metricsEventListener.statUpdate("1hrMessageCount", msgsHTI);
            boolean successBytesHTI = m_metricsEventListener.statUpdate("1hrBytesCount", bytesHTI);
            boolean successHTI = successMsgsHTI && successBytesHTI;

            if (!successHTI) {
                logWarning("Cal Client: Failed to send 1 hr metrics, current count; bytes = " + bytesHTI
                        + ", messages = " + msgsHTI);
            }

            // reset the count as 1 hr has elapsed
            msgsHTI = 0;
            bytesHTI = 0;
        }
    }

    /**
     * Uses the same LTI/HTI scheme for counts from the NON_CRITICAL_DROPPED reader.
     */
    private void sendDroppedRecords(boolean hasElapsedHTI) {
        ICalMessageStatsReader reader = m_dataNodeList
                .getStatsReaders(CalMetricsStatType.NON_CRITICAL_DROPPED);
        droppedBytesLTI += reader.getBytes();
        droppedBytesHTI += reader.getBytes();
        droppedMsgsLTI += reader.getMsgs();
        droppedMsgsHTI += reader.getMsgs();

        // Send the dropped count per 10 min
        boolean successDroppedMsgsLTI = m_metricsEventListener.statUpdate("10minDroppedCount", droppedMsgsLTI);
        boolean successDroppedBytesLTI = m_metricsEventListener.statUpdate("10minDroppedBytes", droppedBytesLTI);
        boolean successLTI =  successDroppedMsgsLTI && successDroppedBytesLTI;

        if (successLTI) {
            // reset the count as 10 min metrics has been successfully logged
            droppedMsgsLTI = 0;
            droppedBytesLTI = 0;
        } else {
            logWarning("Cal Client: Failed to send 10 min dropped bytes, current count; bytes = " + droppedBytesLTI
                    + ", messages = " + droppedMsgsLTI);
        }

        // Send the dropped count per 1 hr
        if (hasElapsedHTI) {
            boolean successDroppedMsgsHTI = m_metricsEventListener.statUpdate("1hrDroppedCount", droppedMsgsHTI);
            boolean successDroppedBytesHTI = m_metricsEventListener.statUpdate("1hrDroppedBytes", droppedBytesHTI);
            boolean successHTI =  successDroppedMsgsHTI && successDroppedBytesHTI;

            if (!successHTI) {
                logWarning("Cal Client: Failed to send 1 hr metrics, current count; bytes = " + droppedBytesHTI
                        + ", messages = " + droppedMsgsHTI);
            }

            // Reset even when an update failed, so those dropped HTI counts are not carried over.
            droppedMsgsHTI = 0;
            droppedBytesHTI = 0;
        }
    }

    /**
     * Uses the same LTI/HTI scheme for counts from the CRITICAL_DROPPED reader.
     */
    private void sendCritDroppedRecords(boolean hasElapsedHTI) {
        ICalMessageStatsReader reader = m_dataNodeList
                .getStatsReaders(CalMetricsStatType.CRITICAL_DROPPED);
        critDroppedBytesLTI += reader.getBytes();
        critDroppedBytesHTI += reader.getBytes();
        critDroppedMsgsLTI += reader.getMsgs();
        critDroppedMsgsHTI += reader.getMsgs();

        // Send the dropped count per 10 min
        boolean successCritDroppedMsgsLTI = m_metricsEventListener.statUpdate("10minCritDroppedCount", critDroppedMsgsLTI);
        boolean successCritDroppedBytesLTI = m_metricsEventListener.statUpdate("10minCritDroppedBytes", critDroppedBytesLTI);
        boolean successLTI =  successCritDroppedMsgsLTI && successCritDroppedBytesLTI;

        if (successLTI) {
            critDroppedMsgsLTI = 0;
            critDroppedBytesLTI = 0;
        } else {
            logWarning("Cal Client: Failed to send 10 min critical dropped bytes, current count; bytes = " + critDroppedBytesLTI
                    + ", messages = " + critDroppedMsgsLTI);
        }

        // Send the dropped count per 1 hr
        if (hasElapsedHTI) {
            boolean successCritDroppedMsgsHTI = m_metricsEventListener.statUpdate("1hrCritDroppedCount", critDroppedMsgsHTI);
            boolean successCritDroppedBytesHTI = m_metricsEventListener.statUpdate("1hrCritDroppedBytes", critDroppedBytesHTI);
            boolean successHTI =  successCritDroppedMsgsHTI && successCritDroppedBytesHTI;

            if (!successHTI) {
                logWarning("Cal Client: Failed to send 1 hr metrics, current count; bytes = " + critDroppedBytesHTI
                        + ", messages = " + critDroppedMsgsHTI);
            }

            // As with the other HTI totals, these reset after every send attempt.
            critDroppedMsgsHTI = 0;
            critDroppedBytesHTI = 0;
        }
    }
    
    /**
     * Every send failure is logged through InternalCalLogger with this fixed prefix.
     */
    private void logWarning(String message) {
        InternalCalLogger.log("Error Occured in Cal Client Read Thread:", message);
    }
   
    /**
     * Can be called from any thread. The release wakes whichever tryAcquire is waiting, and run()
     * checks the flag after each wait, so it exits without starting another report.
     */
    public void shutDown() {
        m_beAlive.set(false);
        m_eventsSemaphore.release();
    }
}
