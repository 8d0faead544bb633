package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.util.ThreadSLABlackListMgr;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class keeps track of the responses of a set of ResponseCommands that were added to it.
 * This class is thread safe and will work if the CommandRunner is multi threaded.
 * ResponseCommandTracker also blacklists the calling threads once they violate the SLA
 * of a thread waiting for low latency operations.
 *
 * @see ResponseCommand
 */
public class ResponseCommandTracker
{
    /**
     * Counts commands that have been added but not yet marked done. Incremented on add and
     * decremented in setDone.
     */
    private final AtomicInteger m_counter = new AtomicInteger(0);
    /**
     * Stays false once any command reports failure, because compareAndSet only moves it from true.
     */
    private final AtomicBoolean m_allSuccessful = new AtomicBoolean(true);

    /**
     * Create an ResponseCommandTracker
     */
    public ResponseCommandTracker() {
    }

    /**
     * This method add a ResponseCommand to the specified CommandRunner using the default execution policy.
     * @param rc the ResponseCommand to add to the CommandRunner
     * @param id the id to be assigned to this ResponseCommand in the CommandRunner
     * @param cr the CommandRunner to which the ResponseCommand will be added
     */
    public void add(ResponseCommand rc, String id, CommandRunner cr)
            throws CommandRejectedException, InvalidPolicyException
    {
        add(rc, id, ExecutionPolicy.getDefaultPolicy(), cr);
    }

    /**
     * This method add a ResponseCommand to the specified CommandRunner using the given
     * execution policy.
     * @param rc the ResponseCommand to add to the CommandRunner
     * @param id the id to be assigned to this ResponseCommand in the CommandRunner
     * @param policy the ExecutionPolicy for the ResponseCommand
     * @param cr the CommandRunner to which the ResponseCommand will be added.
     * @exception com.ebay.kernel.cmdrunner.CommandRejectedException if the CommandRunner rejected the command.
     * @exception com.ebay.kernel.cmdrunner.InvalidPolicyException if the specified policy is incorrecly
     * specified,
     */
    public void add(ResponseCommand rc, String id, ExecutionPolicy policy, CommandRunner cr)
            throws CommandRejectedException, InvalidPolicyException
    {
        // The count goes up before the command is handed to the runner, so a fast completion
        // cannot push the counter below zero first.
        m_counter.incrementAndGet();
        rc.setResponseCommandTracker(this);
        try {
            cr.add(rc,id,policy);
        } catch (CommandRejectedException e) {
            // a rejected command never calls setDone, so its count is taken back here
            m_counter.decrementAndGet();
            throw e;
        }
    }

    /**
     * This method adds a Response command to the tracker without adding it to the
     * CommandRunner. It is useful when the client wants to manage its own set of
     * worker threads.
     */
    public void add(ResponseCommand rc) {
        m_counter.incrementAndGet();
        rc.setResponseCommandTracker(this);
    }

    /**
     * Check if all the commands have been completed or not including commands
     * that failed or cancelled.
     * @return true if all the commands have been completed or not including commands
     * that failed or cancelled.
     */
    public boolean isAllDone() {
        if (m_counter.get() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if all the commands have been completed or not including commands
     * that failed or cancelled, optionally checking the calling thread's SLA first.
     * @return true if all the commands have been completed or not including
     * commands that failed or cancelled.
     */
    public boolean isAllDone(boolean checkSLA) {
        if (checkSLA)
            ThreadSLABlackListMgr.getInstance().checkThreadSLA(Thread.currentThread(), "ResponseCommandTracker");
        return isAllDone();
    }

    protected void setDone(ResponseCommand rc) {
        // Done outside the lock; the AtomicBoolean is enough for this flag.
        m_allSuccessful.compareAndSet(true, rc.isSuccess());
        synchronized(this) {
            // The decrement and the notify happen under the monitor, so a waiter cannot test the
            // count and then miss the wakeup.
            if( m_counter.decrementAndGet() == 0 ) {
                notify();
            }
        }
    }

    /**
     * Check if all the commands have successfully completed without any error or exception.
     * @return true if all the commands completed successfully without any error or
     * exception.
     */
    public boolean isAllSuccessful() {
        // Not successful while any command is still outstanding, even if none has failed yet.
        if (m_counter.get() != 0) {
            return false;
        } else {
            return m_allSuccessful.get();
        }
    }

    /**
     * Wait for the commands tracked by this tracker to complete execution.  Return true
     * if they all complete before the timeout expires.  If the current thread is interrupted
     * or the timeout expires before all commands complete then the return value is false.
     *
     * @param timeout Maximum time to wait for all commands to complete (0, or a value too large
     * to add to the current time, means no timeout)
     * @return true if all commands completed, false if thread was interrupted or timeout expired
     * @throws IllegalArgumentException if timeout was less than 0
     */
    public boolean waitForCommandsToComplete(long timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException();
        }
        long expiryTime;

        long now = System.currentTimeMillis();
        // a timeout that would overflow the expiry time is treated as no timeout
        if (timeout == 0 || timeout > Long.MAX_VALUE - now) {
            expiryTime = 0;
        }
        else {
            expiryTime = now + timeout;
        }

        for (;;) {
            // Worked out before entering the monitor, so time spent waiting for the lock also
            // counts against the timeout.
            long remainingTime = expiryTime != 0 ? expiryTime - System.currentTimeMillis() : Long.MAX_VALUE;
            synchronized (this) {
                // The SLA check runs on every poll, so a thread that waits too long can be
                // blacklisted while it waits.
                if (isAllDone(true)) {
                    return true;
                }

                // Make sure we didn't blow past the time and try to wait
                // with a zero or negative wait time
                if (remainingTime <= 0) {
                    return false;
                }

                // Break the wait into two calls at half the remaining time (or longest
                // sleep interval -- this limits wakeups due to programming errors) to avoid
                // the possibility of losing a wake up due to wait() expiring at the very instant
                // setDone is called to remove the last incomplete command.  For all other
                // (nonexceptional) cases one of the waits will succeed.
                long halfRemainingTime = remainingTime / 2;
                // Avoid infinite loops, if the remaining time is really small
                if (halfRemainingTime == 0) {
                    halfRemainingTime = 1;
                }
                // If the remaining time is really large, limit the sleep time to
                // something sane
                else if (halfRemainingTime > 250) {
                    // Each wait is capped at 250 ms. With a remaining time of 10000 ms, the call
                    // polls at most every 250 ms instead of waiting 5000 ms.
                    halfRemainingTime = 250;
                }
                try {
				    // This is a wait with a timeout, so a missed notify costs at most one interval
				    // before the count is checked again.
				    wait(halfRemainingTime);
                }
                catch(InterruptedException wie) {
                    // if we're interrupted return false, the timeout wasn't reached
                    return false;
                }
                // Checked between the two waits so a completion seen during the first wait returns
                // right away.
                if (isAllDone(true)) {
                    return true;
                }
                try {
				    wait(halfRemainingTime);
                }
                catch(InterruptedException wie) {
                    // if we're interrupted return false, the timeout wasn't reached
                    return false;
                }
            }
        }
    }
}
