/*
 * Routes asynchronous responses to the waiter that sent each request, keyed by sequence number.
 * The constructor starts a reader thread that repeatedly asks the service for a response with a
 * one-second timeout, drops any whose version is not RESPONSE_VERSION, and removes and calls the
 * handler registered under its sequence number. Because lookup removes the entry, each handler
 * receives at most one response, and a response arriving before registration finds no handler and
 * is discarded. destroy clears all handlers and stops the loop.
 */
package com.ebay.kernel.cal.java.trafficlimiter;

import com.ebay.kernel.logger.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrafficLimiterResponseDispatcher
{

	private static final long RESPONSE_READER_TIME_OUT = 1000L;

    private Map<Integer, ITrafficLimiterResponseHandler> m_responseHandlerMap = new ConcurrentHashMap<Integer, ITrafficLimiterResponseHandler>();
    private final ITrafficLimiterService m_trafficLimiterService;
    private ResponseReaderThread m_responseReaderThread = new ResponseReaderThread();

    public TrafficLimiterResponseDispatcher(ITrafficLimiterService trafficLimiterService)
    {
        this.m_trafficLimiterService = trafficLimiterService;
        m_responseReaderThread.start();
    }

    public void registerResponseHandler(int seqNum, ITrafficLimiterResponseHandler handler)
    {
        m_responseHandlerMap.put(seqNum, handler);
    }

    public void deregisterResponseHandler(int seqNum, ITrafficLimiterResponseHandler handler)
    {
        // Removes whatever handler is stored under seqNum; the handler argument is not compared.
        m_responseHandlerMap.remove(seqNum);
    }
    private class ResponseReaderThread extends Thread
    {
        private volatile boolean m_beAlive = true;
        
        public ResponseReaderThread()
        {
                super("JavaTrafficLimiterClient:ResponseReaderThread");
        }
                
        public void run()
        {
                while (m_beAlive)
                {
                    try
                    {
                        TrafficLimiterResponse response = m_trafficLimiterService.readTrafficLimiterResponse(RESPONSE_READER_TIME_OUT);
                        if ((response != null) && (response.getVersion() == JavaTrafficLimiterServiceImpl.RESPONSE_VERSION))
                        {
                                ITrafficLimiterResponseHandler handler = m_responseHandlerMap.remove(response.getSeqNum());
                                if (handler != null)
                                    handler.handleTrafficLimiterResponse(response);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure in reading or dispatching is logged, then the connection is
                        // checked and the loop continues rather than ending the thread.
                        getLogger().log(e);
                        try
                        {
                        	m_trafficLimiterService.verifyConnection();
                        }
                        catch (IOException e1)
                        {
                            getLogger().log(e1);
                        }
                        catch (RuntimeException e2)
                        {
                            getLogger().log(e2);
                        }
                    }
                }
        }
        
        public synchronized void shutDown()
        {
                // The volatile flag is seen by the loop at its next check, so the thread ends once
                // the current read returns, after up to the one-second timeout.
                m_beAlive = false;
                this.notify();
        }
    }
    
    interface ITrafficLimiterService
    {
    	TrafficLimiterResponse readTrafficLimiterResponse(long timeout) throws IOException;
    	void verifyConnection() throws IOException;
    }
    
    private Logger m_logger = null;
    /**
     * Creates the logger on first use and reuses it afterwards.
     */
    private Logger getLogger()
    {
            if(m_logger == null)
            {
                    m_logger = Logger.getInstance(TrafficLimiterResponseDispatcher.class);
            }
            return m_logger;
    }

	void destroy() 
	{
        m_responseHandlerMap.clear();
        m_responseReaderThread.shutDown();	
	}
    
}
