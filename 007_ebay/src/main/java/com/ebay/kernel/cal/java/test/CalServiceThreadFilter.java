/*
 * Wraps another ICalService and forwards each call to it, except that write forwards only for Java
 * threads registered through addCurrentThread or addThread. Writes from any other thread return
 * false without reaching the delegate. getDelegateService exposes the wrapped service.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.ICalHighResTimer;
import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.ICalService;

import java.util.HashSet;

public class CalServiceThreadFilter implements ICalService, ITestCalDelegateService
{
    /**
     * Holds Java thread ids from Thread.getId, not CAL thread ids; adding an id twice has no
     * effect.
     */
    private final HashSet<Long> m_approvedThreadIds = new HashSet<Long>();
    private final ICalService m_calService;

    public CalServiceThreadFilter(ICalService calService)
    {
        m_calService = calService;
    }

    public ICalService getDelegateService()
    {
        return m_calService;
    }

    /**
     * make approved
     */
    public void addCurrentThread()
    {
        addThread(Thread.currentThread().getId());
    }

    public void addThread(long threadId)
    {
        m_approvedThreadIds.add(threadId);
    }

    public void disconnect()
    {
        m_calService.disconnect();
    }

    public int getCalThreadId()
    {
        return m_calService.getCalThreadId();
    }

    public ICalHighResTimer getTimer()
    {
        return m_calService.getTimer();
    }

    public long hashSqlStatement(String sql)
    {
        return m_calService.hashSqlStatement(sql);
    }

    public boolean isLoaded()
    {
        return m_calService.isLoaded();
    }

    public void updateXslLabel(String value)
    {
        m_calService.updateXslLabel(value);
    }

    public boolean write(ICalMessage message)
    {
        boolean returnValue;
        long threadId = Thread.currentThread().getId();

        // Unregistered threads get false back, the same value a failed delegate write could
        // return.
        if (m_approvedThreadIds.contains(threadId))
        {
            returnValue = m_calService.write(message);
        }
        else
        {
            returnValue = false;
        }

        return returnValue;
    }
}
