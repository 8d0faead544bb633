/*
 * Reports CAL client traffic and drop counts to a metrics listener on a fixed schedule. run()
 * waits on a zero-permit semaphore with a timeout so that it can be woken early, and shutDown()
 * clears the alive flag and releases the semaphore so the loop exits promptly. On each
 * lower-interval tick it reads the DEFAULT, NON_CRITICAL_DROPPED and CRITICAL_DROPPED stats
 * readers and adds their values to both a lower-interval and a higher-interval accumulator. The
 * lower-interval totals are sent on every tick, and the higher-interval totals are sent only once
 * that longer interval has elapsed.
 */
package com.ebay.kernel.cal.java.metrics;

import com.ebay.kernel.cal.java.InternalCalLogger;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CalClientMetricsThread extends Thread {
	private AtomicBoolean m_beAlive = new AtomicBoolean(true);
	private long bytesLTI = 0;
	private long bytesHTI = 0;
	private long msgsLTI = 0;
	private long msgsHTI = 0;
	private long droppedBytesLTI = 0;
	private long droppedBytesHTI = 0;
	private long droppedMsgsLTI = 0;
	private long droppedMsgsHTI = 0;
	private long critDroppedBytesLTI = 0;
	private long critDroppedBytesHTI = 0;
	private long critDroppedMsgsLTI = 0;
	private long critDroppedMsgsHTI = 0;
	/**
	 * Each marks the start of the current interval and is advanced by fixed steps rather than
	 * reset to now, so the schedule does not drift.
	 */
	private long timeStampLTI;
	private long timeStampHTI;
    /**
     * The semaphore is never given a permit except by shutDown(), so tryAcquire acts as a timed
     * sleep that can be cut short.
     */
    private final Semaphore m_eventsSemaphore = new Semaphore(0);
    private final CalDataNodeList m_dataNodeList;
    private final IMetricsEventListener m_metricsEventListener;
	private final long m_lowerTimeIntervalMs;
	private final long m_higherTimeIntervalMs;
	private final ICalMetricsConfig m_metricsConfig;
	/**
	 * The counter is shared by all instances and gives each thread name a distinct suffix.
	 */
	private static int s_internalInstanceNumber = 0;

    public CalClientMetricsThread(ICalMetricsConfig metricsConfig, IMetricsEventListener metricsEventListener,CalDataNodeList dataNodeList, int instanceNumber) {
		super("CalClientMetricsThread-"+ instanceNumber + "-" + (s_internalInstanceNumber++));
		m_metricsConfig = metricsConfig;
        m_metricsEventListener = metricsEventListener;
    	m_dataNodeList = dataNodeList;	
		m_lowerTimeIntervalMs = metricsConfig.getLowerTimeIntervalMs();
		m_higherTimeIntervalMs = metricsConfig.getHigherTimeIntervalMs();
	}

	public void run() {

		timeStampLTI = System.currentTimeMillis();
		timeStampHTI = timeStampLTI;

		long sleepDuration = m_lowerTimeIntervalMs;

		while (m_beAlive.get()) {

			try {
				m_eventsSemaphore.tryAcquire(sleepDuration,TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			if (!m_beAlive.get())
				break;
			// After an early wake-up, this loop waits in one-second steps until a full lower
			// interval has passed since timeStampLTI. For example, with a 600000 ms interval and a
			// wake-up at 400000 ms, it waits about 200 more steps.
			while ((System.currentTimeMillis() - timeStampLTI) < m_lowerTimeIntervalMs) {
				try {
					if (m_beAlive.get()) {
						m_eventsSemaphore.tryAcquire(1000, TimeUnit.MILLISECONDS);
						continue;
					} else
						break;

				}
				catch (InterruptedException e) {
					// do not need any errror handling here..
				}
			}
			long wakeUpTime = System.currentTimeMillis();
			if (!m_beAlive.get())
				break;
			timeStampLTI += m_lowerTimeIntervalMs;
			boolean hasElapsedHTI = false;
			// With a 600000 ms lower interval and a 3600000 ms higher interval, this first becomes
			// true on the sixth tick.
			if ((wakeUpTime - timeStampHTI) >= m_higherTimeIntervalMs) {
				hasElapsedHTI = true;
				timeStampHTI += m_higherTimeIntervalMs;

			}

			// send the message, dropped and critical dropped counts to the
			// metrics listener, using the stats readers of the data node list

			sendMetricsRecords(hasElapsedHTI);
			sendDroppedRecords(hasElapsedHTI);
			sendCritDroppedRecords(hasElapsedHTI);
			// The next wait runs to the end of the following interval. With timeStampLTI at
			// T0+600000 and the clock at T0+600050, the wait is 599950 ms, and a late run that
			// makes this negative is clamped to 0.
			sleepDuration = m_lowerTimeIntervalMs + timeStampLTI
					- System.currentTimeMillis();
			sleepDuration = sleepDuration < 0 ? 0 : sleepDuration;
		}
		InternalCalLogger.log("Cal Client Read Thread: Exiting run");
	}

	private void sendMetricsRecords(boolean hasElapsedHTI) {

		ICalMessageStatsReader reader = m_dataNodeList.getStatsReaders(CalMetricsStatType.DEFAULT);
		
		bytesLTI += reader.getBytes();
		bytesHTI += reader.getBytes();
		msgsLTI += reader.getMsgs();
		msgsHTI += reader.getMsgs();

		boolean successMsgsLTI = m_metricsEventListener.statUpdate("10minMessageCount",msgsLTI);
		boolean successBytesLTI = m_metricsEventListener.statUpdate("10minBytesCount",bytesLTI);
		boolean successLTI =  successMsgsLTI && successBytesLTI;
		
		// The lower-interval totals are cleared only when both updates succeed. Otherwise they
		// carry over and are resent, larger, on the next tick.
		if (successLTI) {
			msgsLTI = 0;
			bytesLTI = 0;
		} else
			logWarning("Cal Client: Failed to send 10 min bytes, current count; bytes = "
						+ bytesLTI + ", messages = " + msgsLTI);
		
		if (hasElapsedHTI) {
			
			boolean successMsgsHTI = m_metricsEventListener.statUpdate("1hrMessageCount",msgsHTI);
			boolean successBytesHTI = m_metricsEventListener.statUpdate("1hrBytesCount",bytesHTI);
			boolean successHTI =  successMsgsHTI && successBytesHTI;
			if (!successHTI) {
				logWarning("Cal Client: Failed to send 1 hr metrics, current count; bytes = " + bytesHTI + ", messages = " + msgsHTI);
			}
			// The higher-interval totals are cleared whether or not the send succeeded.
			msgsHTI = 0;
			bytesHTI = 0;
		}

	}

	/**
	 * Follows the same accumulate, send and reset rules as sendMetricsRecords, applied to
	 * non-critical dropped messages.
	 */
	private void sendDroppedRecords(boolean hasElapsedHTI) {

		ICalMessageStatsReader reader = m_dataNodeList.getStatsReaders(CalMetricsStatType.NON_CRITICAL_DROPPED);

		droppedBytesLTI += reader.getBytes();
		droppedBytesHTI += reader.getBytes();
		
		droppedMsgsLTI += reader.getMsgs();
		droppedMsgsHTI += reader.getMsgs();

		boolean successDroppedMsgsLTI = m_metricsEventListener.statUpdate("10minDroppedCount",droppedMsgsLTI);
		boolean successDroppedBytesLTI = m_metricsEventListener.statUpdate("10minDroppedBytes",droppedBytesLTI);
		boolean successLTI =  successDroppedMsgsLTI && successDroppedBytesLTI;
		
		if (successLTI) {
			droppedMsgsLTI = 0;
			droppedBytesLTI = 0;
		} else {
			logWarning("Cal Client: Failed to send 10 min dropped bytes, current count; bytes = " + droppedBytesLTI + ", messages = " + droppedMsgsLTI);
		}
		if (hasElapsedHTI) {
			
			boolean successDroppedMsgsHTI = m_metricsEventListener.statUpdate("1hrDroppedCount",droppedMsgsHTI);
			boolean successDroppedBytesHTI = m_metricsEventListener.statUpdate("1hrDroppedBytes",droppedBytesHTI);
			boolean successHTI =  successDroppedMsgsHTI && successDroppedBytesHTI;
			if (!successHTI) {
				logWarning("Cal Client: Failed to send 1 hr metrics, current count; bytes = " + droppedBytesHTI + ", messages = " + droppedMsgsHTI);
			}
			
			droppedMsgsHTI = 0;
			droppedBytesHTI = 0;
		}

	}

	/**
	 * Follows the same rules again, applied to critical dropped messages.
	 */
	private void sendCritDroppedRecords(boolean hasElapsedHTI) {

		ICalMessageStatsReader reader = m_dataNodeList.getStatsReaders(CalMetricsStatType.CRITICAL_DROPPED);

		critDroppedBytesLTI += reader.getBytes();
		critDroppedBytesHTI += reader.getBytes();
		critDroppedMsgsLTI += reader.getMsgs();
		critDroppedMsgsHTI += reader.getMsgs();
		
		boolean successCritDroppedMsgsLTI = m_metricsEventListener.statUpdate("10minCritDroppedCount",critDroppedMsgsLTI);
		boolean successCritDroppedBytesLTI = m_metricsEventListener.statUpdate("10minCritDroppedBytes",critDroppedBytesLTI);
		boolean successLTI =  successCritDroppedMsgsLTI && successCritDroppedBytesLTI;
		
		if (successLTI) {
			critDroppedMsgsLTI = 0;
			critDroppedBytesLTI = 0;
		} else
			logWarning(
					"Cal Client: Failed to send 10 min critical dropped bytes, current count; bytes = "
							+ critDroppedBytesLTI + ", messages = "
							+ critDroppedMsgsLTI);
		if (hasElapsedHTI) {
			
			boolean successCritDroppedMsgsHTI = m_metricsEventListener.statUpdate("1hrCritDroppedCount",critDroppedMsgsHTI);
			boolean successCritDroppedBytesHTI = m_metricsEventListener.statUpdate("1hrCritDroppedBytes",critDroppedBytesHTI);
			boolean successHTI =  successCritDroppedMsgsHTI && successCritDroppedBytesHTI;
			if (!successHTI) {
				logWarning("Cal Client: Failed to send 1 hr metrics, current count; bytes = " + critDroppedBytesHTI + ", messages = " + critDroppedMsgsHTI);
			}
			
			critDroppedMsgsHTI = 0;
			critDroppedBytesHTI = 0;
		}

	}

	private void logWarning(String message) {
		InternalCalLogger.log("Error Occured in Cal Client Read Thread:", message);
	}
	
	/**
	 * Returns without waiting for the thread, which exits at its next alive check.
	 */
	public void shutDown () {
		m_beAlive.set(false);
		m_eventsSemaphore.release();
	}
}
