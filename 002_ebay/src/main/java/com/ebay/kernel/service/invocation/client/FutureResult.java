/*
 * Holds the outcome of an asynchronous call that other threads fill in and readers wait for on
 * this object's monitor. A producer calls set, which marks the result ready only once the
 * subclass's isDone reports completion, or setException, which always marks it ready; both wake
 * waiting getters and tell an optional INotifyTarget. get blocks without limit, while get with a
 * timeout throws TimeoutException when nothing is ready in time. The expiry fixed at construction
 * lets callers check a separate client timeout, and cancellation is not supported.
 */
package com.ebay.kernel.service.invocation.client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class FutureResult implements Future
{
    /**
     * Set once set or setException completes the result; both getters wait until it is true.
     */
    protected boolean m_readyNotify;

    protected Object m_value;

    private Exception m_exception;

    protected INotifyTarget m_notifyTarget;
    
    // expiry timestamp is the time at which client timeout can occur 
    private long m_expiry = 0;

    // timeout value is the configured timeout time
    private long m_timeoutMs = 0;

    public FutureResult(long timeoutMs)
    {
        this.m_timeoutMs = timeoutMs;
        this.m_expiry = System.currentTimeMillis() + timeoutMs; 
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return false;
    }

    public synchronized Object get() throws InterruptedException, ExecutionException
    {
        while (m_readyNotify == false)
        {
            wait();
        }
        if (m_exception != null)
        {
            throw new ExecutionException(m_exception);
        }
        return m_value;
    }

    /**
     * Returns whatever value was last set without waiting, so it can be null or a value stored
     * before isDone was true.
     */
    public synchronized Object getNow()
    {
        return m_value;
    }

    public synchronized Object get(long timeout, TimeUnit unit) 
        throws InterruptedException, ExecutionException, TimeoutException
    {
        // Example: get(2, SECONDS) gives 2000 ms; waitFor either returns with the result ready or
        // throws, so this loop does not spin.
        long timeoutMs = TimeUnit.MILLISECONDS.convert(timeout, unit);
        while (m_readyNotify == false)
        {
            waitFor(timeoutMs);
        }
        if (m_exception != null)
        {
            throw new ExecutionException(m_exception);
        }
        return m_value;
    }

    /**
     * Must run while holding this object's lock, as get does; wait releases the lock until
     * notifyAll arrives or the remaining time ends.
     */
    private void waitFor(long timeoutMs) throws InterruptedException, TimeoutException
    {
        long start = System.currentTimeMillis();
        long waitTime = timeoutMs;
        long expiry = start + waitTime;
        long now = start;
        while ((m_readyNotify == false) && (waitTime > 0L))
        {
            try
            {
                super.wait(waitTime);
            }
            catch (InterruptedException ie)
            {
                throw ie;
            }
            now = System.currentTimeMillis();
            // Recomputes the remaining time after each wake-up: with 2000 ms and a wake at 500 ms,
            // the next wait is 1500 ms.
            waitTime = timeoutMs - (now - start);
        }
        if (m_readyNotify == false && now >= expiry) 
        {
            long timeTaken = now - start;
            throw new TimeoutException(this.getClass().getSimpleName() + " timed out in " + timeTaken + " ms");
        }
    }

    public synchronized void set(Object result)
    {
        m_value = result;
        // The value is stored on every call, but readers are only woken once the subclass says the
        // result is complete.
        if (isDone()) 
        {
            m_readyNotify = true;
            notifyAll();
            notifyTarget();
        }
    }

    public synchronized void setException(Exception error)
    {
        // A failure completes the future regardless of isDone; get then throws it wrapped in an
        // ExecutionException.
        m_exception = error;
        m_readyNotify = true;
        notifyAll();
        notifyTarget();
    }

    public Exception getException()
    {
        return m_exception;
    }
    
    public boolean isCancelled()
    {
        return false;
    }
    
    public boolean hasFailed()
    {
        return (m_exception != null);
    }
    
    public abstract boolean isDone();

    public synchronized void setNotifyTarget(INotifyTarget target)
    {
        m_notifyTarget = target;
        // Registers this future with the target, and if it is already complete notifies at once so
        // a late-attached target still hears of it; target must not be null.
        target.addFuture(this);
        if (isDone())
        {
            notifyTarget();
        }
    }

    public void notifyTarget()
    {
        if (m_notifyTarget != null)
        {
            m_notifyTarget.notify(this);
        }
    }

    /**
     * Returns the configured client timeout value in milliseconds. 
     * @return the client timeout in milliseconds
     */
    public long getClientTimeout() {
        return m_timeoutMs;
    }

    /**
     * Checks if client timeout has occurred.
     * @return true if timed out, otherwise false
     */
    public boolean isClientTimedout() {
        // Measured from construction, not from any get call: built at time T with 3000 ms, this
        // turns true after T plus 3000.
        return (System.currentTimeMillis() > m_expiry);
    }

}
