package com.ebay.kernel.cmdrunner;

import com.ebay.kernel.util.ThreadSLABlackListMgr;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  This class is used for monitoring the progress of a set of 
 *  ResponseCommand objects.
 *  
 */

public class ResponseCommandTracker
{
    private final AtomicInteger m_counter = new AtomicInteger(0);

    private final AtomicBoolean m_allSuccessful = new AtomicBoolean(true);
    
    public void add(ResponseCommand rc, String id, CommandRunner cr) throws CommandRejectedException, InvalidPolicyException
    {
        add(rc, id, ExecutionPolicy.getDefaultPolicy(), cr);
    }
    
    public void add(ResponseCommand rc, String id, ExecutionPolicy ep, CommandRunner cr) throws CommandRejectedException, InvalidPolicyException
    {
        // The counter is raised before the command is handed to the runner. If the command
        // completed before the increment, setDone could take the count to zero, or below it, too
        // early.
        m_counter.incrementAndGet();
        rc.setResponseCommandTracker(this);
        // If the runner rejects the command, the counter has already been raised, so it is
        // lowered again here before the rejection is passed on.
        try
        {
            cr.add(rc, id, ep);
        }
        catch (CommandRejectedException ex)
        {
            m_counter.decrementAndGet();
            throw ex;
        }
    }
    
    public void add(ResponseCommand rc)
    {
        // This overload only registers the command. The caller must run it some other way so that
        // setDone is eventually called.
        m_counter.incrementAndGet();
        rc.setResponseCommandTracker(this);
    }

    public boolean isAllDone()
    {
        return (m_counter.get() == 0);
    }
    
    public boolean isAllDone(boolean checkSLA)
    {
        if (checkSLA)
        {
            //check the SLA
            ThreadSLABlackListMgr.getInstance().checkThreadSLA(Thread.currentThread(), "ResponseCommandTracker");
        }
        
        return isAllDone();
    }

    protected void setDone(ResponseCommand rc)
    {
        // Once any command fails, the flag stays false, because the compare only succeeds while it
        // is still true.
        m_allSuccessful.compareAndSet(true, rc.isSuccess());
        //synchronize so that the waiting thread does not call wait()
        //immediately following a real call to notify()
        synchronized (this)
        {
            // The decrement and notify share one monitor with the waiter's isAllDone check, so a
            // notify cannot fall between that check and wait().
            if (m_counter.decrementAndGet() == 0)
            {
                notify();
            }
        }
    }

    public boolean isAllSuccessful()
    {
        // While commands are still outstanding, this reports false even if none has failed yet.
        if (m_counter.get() != 0)
        {
            return false;
        }
        return m_allSuccessful.get();
    }

    /**
     * Waits for all the commands to complete or its timeout period to expire.
     * This is similar to the POSIX wait() command.
     * @throws <code>IllegalArgumentException</code> if <code>timeout</code> is less than zero.
     * @param timeout Amount of time to wait in milliseconds .  A value of zero indicates that
     * the caller will wait forever.
     * @return <code>true</code> if the set of commands has completed before caller thread wakes up, <code>false</code> otherwise.
     */
    public boolean waitForCommandsToComplete(long timeout)
    {
        if (timeout < 0)
        {
            throw new IllegalArgumentException();
        }

        long expiryTime;
        if (timeout == 0)
        {
            // Zero is the sentinel for waiting without limit; the loop maps it to Long.MAX_VALUE.
            expiryTime = 0;
        }
        else
        {
            expiryTime = System.currentTimeMillis() + timeout;
        }

        while(true)
        {
            // Perhaps reduce timeout in case we were woken early?
            if (expiryTime != 0)
            {
                // The remaining time is recomputed every pass. For example, with a 1000 ms
                // timeout, after 600 ms have passed the next pass has 400 ms left.
                timeout = expiryTime - System.currentTimeMillis();
            }
            else
            {
                //infinity
                timeout = Long.MAX_VALUE;
            }

            synchronized (this)
            {
                if (isAllDone(true))
                {
                    return true;
                }

                if (timeout <= 0)
                {
                    return false;
                }

                // Instead of just one wait, we'll take two, each for half our time.
                // If we're woken for reason other than notification of an entry
                // being removed, then try waiting again.

                long halfTimeout = timeout / 2;

                //if we're trying to wait for a timeout less than 2 ms, just make sure be do at least one check
                if (halfTimeout == 0)
                {
                    // A remaining time of 1 ms gives halfTimeout 0. Since wait(0) would block with
                    // no limit, it is raised to 1.
                    halfTimeout = 1;
                }
                else
                {
                    //cap it to 250ms, so that if we're waken up, and return has not come back yet,
                    //we do not just keep waking up, and fill the log.
                    final int FIFTH_OF_SEC = 250;
                    // Each wait lasts at most 250 ms, so a 10 s timeout is spent in 250 ms slices,
                    // each one followed by a fresh isAllDone check.
                    if (halfTimeout > FIFTH_OF_SEC)
                    {
                        halfTimeout = FIFTH_OF_SEC;
                    }
                }

                try
                {
                    wait(halfTimeout);
                }
                catch (InterruptedException ex)
                {
                    // An interrupt ends the wait with false. The interrupt status is not restored
                    // here.
                    return false;
                }

                if (isAllDone(true))
                {
                    return true;
                }

                try
                {
                    wait(halfTimeout);
                }
                catch (InterruptedException ex)
                {
                    return false;
                }
            }
        }
   }
}
