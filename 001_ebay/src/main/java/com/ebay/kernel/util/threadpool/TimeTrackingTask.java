/*
 * A Runnable that records when it starts and stops waiting in a queue.
 */
package com.ebay.kernel.util.threadpool;

public interface TimeTrackingTask extends Runnable {
    public void startWaitingInQueue(long startTime);
    public void endWaitingInQueue();
    public long getQueueStartTime();
}
