/*
 * Runs a background thread that keeps asking the service for a response and hands each one to the
 * handler registered under its sequence number. The constructor starts the thread. A caller must
 * register a handler before its response arrives, or the response is dropped. Any exception in the
 * loop is logged, the service is asked to verify its connection, and reading carries on. destroy
 * clears the handlers and stops the loop once the current read returns.
 */
package com.ebay.kernel.cal.java.trafficlimiter;

import com.ebay.kernel.logger.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrafficLimiterResponseDispatcher {

    /**
     * Passed to each read as its timeout; the loop checks m_beAlive only between reads, so a
     * shutdown waits for the current read to end.
     */
    private static final long RESPONSE_READER_TIME_OUT = 1000;

    /**
     * Keyed by request sequence number; registering a second handler under the same number
     * replaces the first.
     */
    private  Map<Integer, ITrafficLimiterResponseHandler> m_responseHandlerMap = new ConcurrentHashMap<Integer, ITrafficLimiterResponseHandler>();
    private final ITrafficLimiterService m_trafficLimiterService;
    private ResponseReaderThread m_responseReaderThread;

    public TrafficLimiterResponseDispatcher(ITrafficLimiterService trafficLimiterService) {
        m_responseReaderThread = new ResponseReaderThread();
        m_trafficLimiterService = trafficLimiterService;
        m_responseReaderThread.start();
    }

    public void registerResponseHandler(int seqNum,
                                        ITrafficLimiterResponseHandler handler) {
        m_responseHandlerMap.put(seqNum, handler);
    }

    public void deregisterResponseHandler(int seqNum,
                                          ITrafficLimiterResponseHandler handler) {
        // Removes by sequence number alone; the handler argument is not compared.
        m_responseHandlerMap.remove(seqNum);
    }

    interface ITrafficLimiterService {
        TrafficLimiterResponse readTrafficLimiterResponse(long timeOut) throws IOException;
        void verifyConnection() throws IOException;
    }

    private class ResponseReaderThread extends Thread {

        public ResponseReaderThread() {
            super("JavaTrafficLimiterClient:ResponseReaderThread");
        }

        private volatile boolean m_beAlive = true;

        public void run() {
            while(m_beAlive) {
                TrafficLimiterResponse response;
                try {
                    response = m_trafficLimiterService.readTrafficLimiterResponse(RESPONSE_READER_TIME_OUT);
                    if (response != null) {
                        // only responses with the expected protocol version are dispatched
                        if (response.getVersion() == 1196317264) {
                            // Removing rather than reading the entry means each handler runs at
                            // most once, and a response whose handler was never registered or
                            // already deregistered is dropped.
                            ITrafficLimiterResponseHandler handler = m_responseHandlerMap.remove(response.getSeqNum());
                            if (handler != null)
                                handler.handleTrafficLimiterResponse(response);
                        }
                    }
                } catch (Exception e) {
                    getLogger().log(e);
                    // It is likely that the service has gone away. Try and trigger a reconnect on the service
                    try {
                        // Failures here are only logged, so the reader thread keeps looping.
                        m_trafficLimiterService.verifyConnection();
                    } catch (IOException e1) {
                        getLogger().log(e1);
                    } catch (RuntimeException e1) {
                        getLogger().log(e1);
                    }
                }
            }
        }

        public synchronized void shutDown() {
            // Volatile write, seen by run on its next loop check.
            m_beAlive = false;
            notify();
        }
    }

    private Logger m_logger = null;

    private Logger getLogger() {
        if (m_logger == null) {
            m_logger = Logger.getInstance(TrafficLimiterResponseDispatcher.class);
        }
        return m_logger;
    }

    void destroy() {
        m_responseHandlerMap.clear();
        // Clearing the handlers first means a response read before the loop exits finds no
        // handler.
        m_responseReaderThread.shutDown();
    }
}
