/*
 * Periodically reads message and byte counts from a CalDataNodeList and reports running totals
 * through IMetricsEventListener.statUpdate. run waits on a semaphore until the next tick, advances
 * each interval's start timestamp by whole intervals, and calls the send methods. Each send method
 * takes one snapshot from getStatsReaders, adds it to per-interval totals and reports them. The
 * counter fields are used only from methods called by run, while shutDown, called from another
 * thread, clears the alive flag and releases the semaphore to end a wait early. With sojourner
 * heartbeats on, ticks follow the minute interval and the other stats go out only when the lower
 * interval has also passed; otherwise ticks follow the lower interval.
 */
package com.ebay.kernel.cal.java.metrics;

import com.ebay.kernel.cal.java.InternalCalLogger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The thread that performs the task of collecting the metrics records.
 *
 */
public class CalClientMetricsThread extends Thread {

    /**
     * Cleared by shutDown on another thread and read by run around every wait; atomic so the
     * change is seen across threads.
     */
    private AtomicBoolean m_beAlive = new AtomicBoolean(true);

    // sojourner counts, collected every minute time interval
    private long bytesSoj = 0;
    /**
     * Every total here grows from each snapshot read. The shorter-interval totals (MTI, LTI) reset
     * only after a successful send, so failed counts roll into the next report. The longer ones
     * (Soj, HTI) reset after every higher-interval report, whether or not it succeeded.
     */
    private long bytesMTI = 0;

    // lower and higher time interval counts
    private long bytesLTI = 0;
    private long bytesHTI = 0;
    private long msgsSoj = 0;
    private long msgsMTI = 0;
    private long msgsLTI = 0;
    private long msgsHTI = 0;

    //Non critical dropped counts
    private long droppedBytesLTI = 0;
    private long droppedBytesHTI = 0;
    private long droppedMsgsLTI = 0;
    private long droppedMsgsHTI = 0;

    //Critical dropped counts
    private long critDroppedBytesLTI = 0;
    private long critDroppedBytesHTI = 0;
    private long critDroppedMsgsLTI = 0;
    private long critDroppedMsgsHTI = 0;

    // the starting time stamps for minute/lower/higher time intervals
    private long timeStampMTI;
    private long timeStampLTI;
    private long timeStampHTI;

    /**
     * Starts with no permits, so tryAcquire acts as a timed sleep that shutDown can cut short by
     * releasing a permit.
     */
    private final Semaphore m_eventsSemaphore = new Semaphore(0);

    private final CalDataNodeList m_dataNodeList;
    private final IMetricsEventListener m_metricsEventListener;
    private final long m_minuteTimeIntervalMs;
    private final long m_lowerTimeIntervalMs;
    private final long m_higherTimeIntervalMs;
    private final ICalMetricsConfig m_metricsConfig;

    private static int s_internalInstanceNumber = 0;

    /**
     * Constructor of the CalClientMetricsThread class
     * @param metricsConfig
     * @param metricsEventListener
     * @param dataNodeList
     * @param instanceNumber
     */
    public CalClientMetricsThread(final ICalMetricsConfig metricsConfig, final IMetricsEventListener metricsEventListener,
            CalDataNodeList dataNodeList, final int instanceNumber) {
        // Joins the caller's instance number with a static counter bumped on each construction,
        // e.g. instance 3 on the first construction gives "CalClientMetricsThread-3-0".
        super("CalClientMetricsThread-" + instanceNumber + "-" + s_internalInstanceNumber++);

        m_metricsConfig = metricsConfig;
        m_metricsEventListener = metricsEventListener;
        m_dataNodeList = dataNodeList;

        /**
         * The minute tick interval is set to the minimum of both the minute time interval and the lower time interval
         */
        this.m_minuteTimeIntervalMs = metricsConfig.getLowerTimeIntervalMs() < metricsConfig.getMinuteTimeIntervalMs() ? metricsConfig
                .getLowerTimeIntervalMs() : metricsConfig.getMinuteTimeIntervalMs();

        // Because the minute tick is capped at the lower interval above (lower 30000 and minute
        // 60000 give a 30000 ms tick), a sojourner tick comes at least once per lower interval.
        this.m_lowerTimeIntervalMs = metricsConfig.getLowerTimeIntervalMs();
        this.m_higherTimeIntervalMs = metricsConfig.getHigherTimeIntervalMs();

    }


    @Override
    public void run() {

        //Initialize the time stamps
        timeStampLTI = System.currentTimeMillis();
        timeStampHTI = timeStampLTI;
        timeStampMTI = timeStampLTI;

        long sleepDuration;
        boolean isTimeLeft;

        // The first wait is one full interval of whichever schedule drives ticks; later waits are
        // recomputed at the loop's end as the time left to the next boundary.
        sleepDuration = this.m_lowerTimeIntervalMs;
        if (m_metricsConfig.isLogSojournerHeartbeats()) {
            sleepDuration = this.m_minuteTimeIntervalMs;
        }

        while (m_beAlive.get()) {

            /**
             * This wait covers the bulk of the interval before
             * calling the second blocking loop
             */
            try {
                // The result is ignored; the wait ends early only on a released permit or an
                // interrupt, and the alive flag checked next decides whether to stop.
                m_eventsSemaphore.tryAcquire(sleepDuration, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // NOOP - next block decides what to do
            }

            if (!m_beAlive.get()) {
                break;
            }

            /**
             * This blocking loop attempts to sleep for a granular amount
             * of time determined by the {this.m_lowerTimeIntervalMs} configuration
             */
            isTimeLeft = (System.currentTimeMillis() - timeStampLTI) < m_lowerTimeIntervalMs;

            if (m_metricsConfig.isLogSojournerHeartbeats()) {
                isTimeLeft = (System.currentTimeMillis() - timeStampMTI) < m_minuteTimeIntervalMs;
            }

            // If the first wait returns before the boundary, this loop tops it up in one-second
            // steps, re-checking elapsed time and the alive flag each time. Example: lower
            // interval 600000 ms, woken at 599200 ms, so one more 1000 ms wait passes the
            // boundary.
            while(isTimeLeft && m_beAlive.get()) {
                try {
                    // An interrupt skips the re-check and waits again; the alive flag in the loop
                    // condition still ends the loop after shutDown.
                    m_eventsSemaphore.tryAcquire(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // wait again without re-evaluating the remaining time
                    continue;
                }
                isTimeLeft = (System.currentTimeMillis() - timeStampLTI) < m_lowerTimeIntervalMs;

                if (m_metricsConfig.isLogSojournerHeartbeats()) {
                    isTimeLeft = (System.currentTimeMillis() - timeStampMTI) < m_minuteTimeIntervalMs;
                }
            }

            // One wake time is used for every interval check in this tick so the checks agree with
            // each other.
            long wakeUpTime = System.currentTimeMillis();
            if (!m_beAlive.get()) {
                break;
            }

            boolean hasElapsedHTI = false;
            // At most one higher interval is counted per tick; if ticks fall behind, the timestamp
            // catches up one interval per tick. Example: higher 3600000, timestamp T0, woken at
            // T0+3600400, so the hourly totals are sent and the timestamp becomes T0+3600000.
            if ((wakeUpTime - timeStampHTI) >= m_higherTimeIntervalMs) {
                hasElapsedHTI = true;
                timeStampHTI += m_higherTimeIntervalMs;
            }

            /**
             * If sending heartbeat is set to true,
             * send sojourner specific stats
             */
            if (m_metricsConfig.isLogSojournerHeartbeats()) {
                // The minute boundary is taken as passed without a test, since the waits above end
                // only past it or at shutdown.
                timeStampMTI += m_minuteTimeIntervalMs;
                sendSojournerMetricsRecords(hasElapsedHTI);

                /**
                 * Send default, non-critical and critical dropped metrics records if
                 * lower time interval has elapsed
                 */
                if( (wakeUpTime - timeStampLTI) >= m_lowerTimeIntervalMs) {
                    timeStampLTI += m_lowerTimeIntervalMs;
                    sendMetricsRecords(hasElapsedHTI);
                    sendDroppedRecords(hasElapsedHTI);
                    sendCritDroppedRecords(hasElapsedHTI);
                }
                // Time left to the next minute boundary, measured from the advanced timestamp.
                // Example: minute 60000, timestamp now T0+60000, clock at T0+60500 gives 60000 +
                // 60000 - 60500 = 59500 ms.
                sleepDuration = m_minuteTimeIntervalMs + timeStampMTI - System.currentTimeMillis();
            }
            else {
                // Without sojourner heartbeats every tick is a lower-interval tick, so the
                // timestamp advances and all three stat groups are sent unconditionally.
                timeStampLTI += m_lowerTimeIntervalMs;
                sendMetricsRecords(hasElapsedHTI);
                sendDroppedRecords(hasElapsedHTI);
                sendCritDroppedRecords(hasElapsedHTI);
                sleepDuration = m_lowerTimeIntervalMs + timeStampLTI - System.currentTimeMillis();
            }

            // If sending overran the remaining time, the next wait is zero and the elapsed-time
            // check decides at once.
            sleepDuration = (sleepDuration < 0) ? 0 : sleepDuration;
        }

        InternalCalLogger.log("Cal Client Read Thread: Exiting run");
    }

    /**
     * Sends the sojourner stats through the statUpdate API
     * @param hasElapsedHTI - Higher Time Interval has passed
     */
    private void sendSojournerMetricsRecords(final boolean hasElapsedHTI) {
        boolean successMTI;
        boolean successSoj;
        // getStatsReaders returns the counts since the previous read and clears them, so it is
        // called once and the same fixed snapshot feeds both totals below.
        ICalMessageStatsReader reader =  m_dataNodeList.getStatsReaders(CalMetricsStatType.SOJOURNER);

        // update the sojourner count
        bytesMTI = bytesMTI + reader.getBytes();
        bytesSoj = bytesSoj + reader.getBytes();
        msgsMTI = msgsMTI + reader.getMsgs();
        msgsSoj = msgsSoj + reader.getMsgs();

        // send updated 1 min info
        boolean successMsgsMTI = m_metricsEventListener.statUpdate("1minSojournerMessageCount", msgsMTI);
        boolean successBytesMTI = m_metricsEventListener.statUpdate("1minSojournerBytesCount", bytesMTI);
        successMTI = successMsgsMTI && successBytesMTI;

        // On failure the shorter-interval totals are kept and added to on the next tick, so the
        // next report also covers the missed period.
        if(successMTI) {
            msgsMTI = 0;
            bytesMTI = 0;
        }else {
            logWarning("Cal Client: Failed to send SOJOUNRNER 1 min bytes, current count; bytes = "+ bytesMTI + ", messages = "+ msgsMTI);
        }

        if(hasElapsedHTI) {
            // send updated 1hr info
            boolean successMsgsSoj = m_metricsEventListener.statUpdate("1hrSojournerMessageCount", msgsSoj);
            boolean successBytesSoj = m_metricsEventListener.statUpdate("1hrSojournerBytesCount", bytesSoj);

            successSoj = successMsgsSoj && successBytesSoj;

            if(!successSoj) {
                logWarning("Cal Client: Failed to send SOJOURNER 1 hr metrics, current count; bytes = "+ bytesSoj + ", messages = "+ msgsSoj);
            }

            // These totals are cleared even after a failed send, so the counts of a failed hourly
            // report are gone once the warning is logged.
            msgsSoj = 0;
            bytesSoj = 0;
        }
    }


    /**
     * Sends the default message stats through the statUpdate API
     * @param hasElapsedHTI - Higher Time Interval has passed
     */
    private void sendMetricsRecords(final boolean hasElapsedHTI) {
        boolean successLTI;
        boolean successHTI;
        // Same pattern as the sojourner stats: one clearing snapshot per call, shorter totals kept
        // on failure, longer totals always cleared on a higher-interval tick.
        ICalMessageStatsReader reader =  m_dataNodeList.getStatsReaders(CalMetricsStatType.DEFAULT);

        bytesLTI = bytesLTI + reader.getBytes();
        bytesHTI = bytesHTI + reader.getBytes();
        msgsLTI = msgsLTI + reader.getMsgs();
        msgsHTI = msgsHTI + reader.getMsgs();

        boolean successMsgsLTI = m_metricsEventListener.statUpdate("10minMessageCount", msgsLTI);
        boolean successBytesLTI = m_metricsEventListener.statUpdate("10minBytesCount", bytesLTI);
        successLTI = successMsgsLTI && successBytesLTI;

        if(successLTI) {
            msgsLTI = 0;
            bytesLTI = 0;
        } else {
            logWarning("Cal Client: Failed to send 10 min bytes, current count; bytes = "+ bytesLTI + ", messages = "+ msgsLTI);
        }

        if(hasElapsedHTI) {
            boolean successMsgsHTI = m_metricsEventListener.statUpdate("1hrMessageCount", msgsHTI);
            boolean successBytesHTI = m_metricsEventListener.statUpdate("1hrBytesCount", bytesHTI);

            successHTI = successMsgsHTI && successBytesHTI;

            if(!successHTI) {
                logWarning("Cal Client: Failed to send 1 hr metrics, current count; bytes = "+ bytesHTI + ", messages = "+ msgsHTI);
            }

            msgsHTI = 0;
            bytesHTI = 0;
        }

    }

    /**
     * Sends the non-critical dropped stats through the statUpdate API
     * @param hasElapsedHTI - Higher Time Interval has passed
     */
    private void sendDroppedRecords(final boolean hasElapsedHTI) {
        boolean successLTI;
        boolean successHTI;
        // Same read, accumulate and report steps as sendMetricsRecords, applied to the
        // non-critical dropped counts.
        ICalMessageStatsReader reader =  m_dataNodeList.getStatsReaders(CalMetricsStatType.NON_CRITICAL_DROPPED);

        droppedBytesLTI = droppedBytesLTI + reader.getBytes();
        droppedBytesHTI = droppedBytesHTI + reader.getBytes();
        droppedMsgsLTI = droppedMsgsLTI + reader.getMsgs();
        droppedMsgsHTI = droppedMsgsHTI + reader.getMsgs();

        boolean successDroppedMsgsLTI = m_metricsEventListener.statUpdate("10minDroppedCount", droppedMsgsLTI);
        boolean successDroppedBytesLTI = m_metricsEventListener.statUpdate("10minDroppedBytes", droppedBytesLTI);
        successLTI = successDroppedMsgsLTI && successDroppedBytesLTI;

        if(successLTI) {
            droppedMsgsLTI = 0;
            droppedBytesLTI = 0;
        } else {
            logWarning("Cal Client: Failed to send 10 min dropped bytes, current count; bytes = "+ droppedBytesLTI + ", messages = "+ droppedMsgsLTI);
        }

        if(hasElapsedHTI) {
            boolean successDroppedMsgsHTI = m_metricsEventListener.statUpdate("1hrDroppedCount", droppedMsgsHTI);
            boolean successDroppedBytesHTI = m_metricsEventListener.statUpdate("1hrDroppedBytes", droppedBytesHTI);

            successHTI = successDroppedMsgsHTI && successDroppedBytesHTI;

            if( !successHTI ) {
                logWarning("Cal Client: Failed to send 1 hr metrics, current count; bytes = "+ droppedBytesHTI + ", messages = "+ droppedMsgsHTI);
            }

            droppedMsgsHTI = 0;
            droppedBytesHTI = 0;
        }

    }

    /**
     * Sends the critical dropped stats through the statUpdate API
     * @param hasElapsedHTI - Higher Time Interval has passed
     */
    private void sendCritDroppedRecords(final boolean hasElapsedHTI) {
        boolean successLTI;
        boolean successHTI;
        // Same steps again for the critical dropped counts; each of these three methods reads its
        // own stat type, so their order does not matter.
        ICalMessageStatsReader reader =  m_dataNodeList.getStatsReaders(CalMetricsStatType.CRITICAL_DROPPED);

        critDroppedBytesLTI = critDroppedBytesLTI + reader.getBytes();
        critDroppedBytesHTI = critDroppedBytesHTI + reader.getBytes();
        critDroppedMsgsLTI = critDroppedMsgsLTI + reader.getMsgs();
        critDroppedMsgsHTI = critDroppedMsgsHTI + reader.getMsgs();

        boolean successCritDroppedMsgsLTI = m_metricsEventListener.statUpdate("10minCritDroppedCount", critDroppedMsgsLTI);
        boolean successCritDroppedBytesLTI = m_metricsEventListener.statUpdate("10minCritDroppedBytes", critDroppedBytesLTI);
        successLTI = successCritDroppedMsgsLTI && successCritDroppedBytesLTI;

        if(successLTI) {
            critDroppedMsgsLTI = 0;
            critDroppedBytesLTI = 0;
        }else {
            logWarning("Cal Client: Failed to send 10 min critical dropped bytes, current count; bytes = "+ critDroppedBytesLTI + ", messages = "+ critDroppedMsgsLTI);
        }

        if(hasElapsedHTI) {
            boolean successCritDroppedMsgsHTI = m_metricsEventListener.statUpdate("1hrCritDroppedCount", critDroppedMsgsHTI);
            boolean successCritDroppedBytesHTI = m_metricsEventListener.statUpdate("1hrCritDroppedBytes", critDroppedBytesHTI);

            successHTI = successCritDroppedMsgsHTI && successCritDroppedBytesHTI;

            if(!successHTI){
                logWarning("Cal Client: Failed to send 1 hr metrics, current count; bytes = "+ critDroppedBytesHTI + ", messages = "+ critDroppedMsgsHTI);
            }

            critDroppedMsgsHTI = 0;
            critDroppedBytesHTI = 0;
        }

    }

    /**
     * Logs a warning message
     * @param message
     */
    private void logWarning(String message) {
        InternalCalLogger.log("Error Occured in Cal Client Read Thread:", message);
    }

    /**
     * shutting down the thread
     */
    public void shutDown() {
        // The flag is set before the release, so the woken run loop sees it false and exits
        // instead of starting another tick.
        m_beAlive.set(false);
        m_eventsSemaphore.release();
    }
}
