/*
 * Counts messages and bytes per stat type and tracks which thread ids have asked for a recorder,
 * so that the listener learns when those threads die. getStatsRecorder registers the caller's
 * thread id in a shared concurrent map and returns this object, and recordMessage adds to one of
 * three synchronized Records. getStatsReaders hands back a snapshot and zeroes the counters, so
 * each read covers only the period since the previous one. A daemon thread started in the
 * constructor compares the tracked ids with the JVM's live thread ids, either on a timer or when
 * woken, and reports each id that is gone; destroy stops that thread.
 */
package com.ebay.kernel.cal.java.metrics;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CalDataNodeList implements ICalMessageStatsRecorder
{
    /**
     * Used as a concurrent set; ids stay in it until sendThreadDeath finds that their thread is no
     * longer live.
     */
    private final ConcurrentMap<Long,Object> m_threadIds = new ConcurrentHashMap<Long,Object>();
    
    private final ICalMetricsConfig            m_config;
    private final IMetricsEventListener        m_metricsEventListener;
    
    CalDataNodeList(ICalMetricsConfig metricsConfig,
    		        IMetricsEventListener metricsEventListener)
    {
        m_config = metricsConfig;
        m_metricsEventListener = metricsEventListener;
        m_notifyThreadDestroyThread = new NotifyThreadDestroyThread();
        // A daemon, like the metrics thread, so it does not keep the JVM running if shutdown is
        // never called.
        m_notifyThreadDestroyThread.setDaemon(true);
        m_notifyThreadDestroyThread.start();
    }
    
    /**
     * Permanently shuts down the record notification thread.
     * Synchronously waits for the thread to be dead, so the calling
     * thread may get blocked until the notification thread dies.
     */
    public void destroy()
    {
    	m_notifyThreadDestroyThread.shutDown();
    }


    /**
     * Shared placeholder value, since only the keys of m_threadIds matter.
     */
    private static final Object VALUE=new Object();
    
    private NotifyThreadDestroyThread m_notifyThreadDestroyThread;

    public ICalMessageStatsRecorder getStatsRecorder(long inThreadId)
    {
        // wake the notifier each time the number of tracked threads hits a multiple of the trigger count
        if(m_threadIds.get(inThreadId)==null&&m_threadIds.putIfAbsent(inThreadId,VALUE)==null
                        &&m_threadIds.size()%m_config.getThrdDestroyNotifierThrdCntTrigger()==0)
        {
            m_notifyThreadDestroyThread.wakeup();
        }
        return this;
    }
    
    /** This method can be invoked by multiple threads
     * 
     */
    public ICalMessageStatsReader getStatsReaders(CalMetricsStatType type)
    {
        // Any other type leaves this as null.
        ICalMessageStatsReader retVal = null;
        if(type.equals(CalMetricsStatType.DEFAULT))
        {
            retVal = m_DefaultRec.getAndClear();
        }
        else if (type.equals(CalMetricsStatType.NON_CRITICAL_DROPPED))
        {
            retVal = m_NonCritDrpRec.getAndClear();
        }
        else if (type.equals(CalMetricsStatType.CRITICAL_DROPPED))
        {
            retVal =  m_CritDropRec.getAndClear();
        }
        
        return retVal ;

    }
    
    /**
     * Used only to number the notifier thread names; the counter grows once per CalDataNodeList
     * built.
     */
    static int s_notifyThreadDestroyThreadInstanceNumber = 0;

    private class NotifyThreadDestroyThread extends Thread
    {
    	private volatile boolean m_beAlive = true;
    	
    	/**
    	 * Starts with no permits; each wakeup or shutDown adds one, and every permit lets exactly
    	 * one loop pass skip the timed wait.
    	 */
    	private final Semaphore m_eventsSemaphore = new Semaphore(0);
    	
        public NotifyThreadDestroyThread()
        {
            super(new StringBuilder("CalClient:NotifyThreadDestroyThread-")
                    .append(s_notifyThreadDestroyThreadInstanceNumber++).toString());
        }

    	@Override
    	public void run()
    	{
    		while(m_beAlive)
    		{
                try
        		{
            		// Returns after the configured interval, or earlier when a permit is
            		// available; either way a scan follows.
            		this.m_eventsSemaphore.tryAcquire(m_config.getThreadDestroyNotifierTimeIntervalMs(),TimeUnit.MILLISECONDS);
        		}
        		catch (InterruptedException e)
        		{
        			// ignore
        		}
            
                // sendThreadDeath sorts this array in place before it binary-searches it.
                long[] threadIds = ManagementFactory.getThreadMXBean().getAllThreadIds();
                sendThreadDeath(threadIds);
                // Checked after the scan, so a shutDown still gets one final dead-thread pass
                // before the thread exits.
                if(!m_beAlive)
                {
                	break;
                }
            }
    	}
    	
    	public void shutDown()
    	{
    		m_beAlive = false;
            this.m_eventsSemaphore.release();
    		try
    		{
    			this.join();
    		}
    		catch (InterruptedException e)
    		{
    			// ignore
    		}
    	}
    	
    	void wakeup()
    	{
    		this.m_eventsSemaphore.release();
    	}
    	
    }


    /**
     * Removes tracked thread ids that are no longer alive and notifies the listener of each.
     * @param threadIds ids of all currently live threads
     */
    private void sendThreadDeath(long[] threadIds)
    {
    	// Sorting is required for Arrays.binarySearch; a negative result means the id is absent,
    	// that is, the thread is dead.
    	Arrays.sort(threadIds);
    	List<Long> deadThreads= new ArrayList<Long>();
    	Iterator<Long> it=m_threadIds.keySet().iterator();
    	while(it.hasNext())
        {
            long calLoggedThreadId=it.next();
            if(Arrays.binarySearch(threadIds,calLoggedThreadId)<0)
            {
            	// Removing through the key-set iterator removes the entry from the concurrent map
            	// itself.
            	it.remove();
            	deadThreads.add(calLoggedThreadId);
            }
        }
    	
    	int size = deadThreads.size();
    	for(int i=0;i<size;i++)
    	{
			// Listeners are called after the scan, once per id, so a thread death is reported at
			// most once unless the id is registered again.
			m_metricsEventListener.threadDeath(deadThreads.get(i).longValue());
    	}
    }

	public void recordMessage(int numBytesOfMessage, CalMetricsStatType type)
	{
		if(type.equals(CalMetricsStatType.DEFAULT))
        {
            m_DefaultRec.update(numBytesOfMessage);
        }
        else if (type.equals(CalMetricsStatType.NON_CRITICAL_DROPPED))
        {
            m_NonCritDrpRec.update(numBytesOfMessage);
        }
        else if (type.equals(CalMetricsStatType.CRITICAL_DROPPED))
        {
            m_CritDropRec.update(numBytesOfMessage);
        }
	}

	private final  Record m_DefaultRec = new Record();
	private final  Record m_CritDropRec = new Record();
	private final  Record m_NonCritDrpRec = new Record();
	
	/**
	 * Every access is synchronized, so the update and the snapshot-and-clear steps never
	 * interleave.
	 */
	static class Record
	{
	    int         m_numBytes;
	    int         m_numMessages;

	    synchronized void clear()
	    {
	        m_numBytes = 0;
	        m_numMessages = 0;
	    }

	    synchronized void update(int numBytes)
	    {
	        m_numBytes  += numBytes;
	        m_numMessages++;
	    }

	    synchronized ICalMessageStatsReader getAndClear()
	    {
	        // For example, after update(100) and update(50) this holds 150 bytes and 2 messages,
	        // and the Record then reads zero.
	        MessageStatsReader rdr = new MessageStatsReader(m_numBytes, m_numMessages);
	        clear();
	        return rdr;
	    }
	}

	static class MessageStatsReader implements ICalMessageStatsReader
	{
	    final int m_numBytes;
	    final int m_numMessages;

	    MessageStatsReader(int numBytes, int numMsgs)
	    {
	        m_numBytes  = numBytes;
	        m_numMessages = numMsgs;
	    }

	    public int getBytes()
	    { return m_numBytes; }
	    
	    public int getMsgs()
	    { return m_numMessages; }

	}


	
}
