package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.java.InternalCalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread local buffering for CAL messages for support of QoS requirements
 */
public class CalQosMessageBuffer
{
	/**
	 * Byte limit shared by queued requests and the partial requests held in all thread buffers.
	 */
	private final int m_maxCapacity;
    private final ICalQosConnection m_calConnection;
    private final CalQosNotificationHandler m_notificationHandler;
    /**
     * Tracks the number of bytes of all messages in m_requestsReadyToSend.
     */
    private AtomicInteger m_requestsReadyToSendSize = new AtomicInteger(0);
    /**
     * Tracks the number of bytes of data that is in thread local arrays; this
     * does not include data that has already been flushed for a completed
     * transaction.
     */
    private AtomicInteger m_sizeOfPartialReqsInAllThrds = new AtomicInteger(0);

    /**
     * A thread's messages are buffered here until a complete request has been
     * completed or the buffer overflows.
     */
    private final ThreadLocal<ThreadBuffer2> m_buffer = new ThreadLocal<ThreadBuffer2>()
    {
        @Override
        protected ThreadBuffer2 initialValue()
        {
            return new ThreadBuffer2();
        }
    };

    /**
     * The list of buffered requests that are ready to be sent to cal.  Although
     * the list itself may never empty, the lists in the queue will eventually
     * loose all information that relates them to a thread.
     */
    private final BlockingQueue<List<ICalMessage>> m_requestsReadyToSend = new LinkedBlockingQueue<List<ICalMessage>>();

    /**
     * Constructs a QoS buffer given and underlying CAL connection and maximum buffer capacity.
     * @param calConnection
     * @param notificationHandler
     * @param maxCapacity
     */
    public CalQosMessageBuffer(ICalQosConnection calConnection, CalQosNotificationHandler notificationHandler, int maxCapacity)
    {
        m_calConnection = calConnection;
        m_notificationHandler = notificationHandler;
        m_maxCapacity = maxCapacity;
    }

    /**
     * This method is not thread safe.  It should not be invoke for a given
     * message by more than one thread.
     *
     * @param message
     * @return true if the message was successfully buffered, or false if
     *         the buffer has too much data and the message could not be added.
     */
    public boolean addMessage(ICalMessage message)
    {
    	// Each thread gets its own ThreadBuffer2, so this call touches only the calling thread's
    	// partial request.
    	boolean wasBuffered = m_buffer.get().add(message);
    	
        if(!wasBuffered)
        {
        	CalQosEvent calClientIntEvent = new CalQosEvent(
        			this,
        			CalQosEvent.CalQosEventType.CAL_INT_EVENT_QOS_BUFFER_UNAVAILABLE);
            // some message was dropped just now
        	m_notificationHandler.eventFired(calClientIntEvent);
        }
        
        return wasBuffered;
    }


    public int numberOfMessageForCurrentThread() {
        return m_buffer.get().getNumMessages();
    }

    public int numberOfRequestsBuffered() {
        return m_requestsReadyToSend.size();
    }
    
    public int lastAddTransactionLevelForCurrentThread() {
        return m_buffer.get().getLastTransactionLevel();
    }

    /**
     * This method sends the one-per-thread buffered messages to CAL.
     * Post conditions:  m_requestsReadyToSend will be empty, as all messages 
     * will be sent to CAL.
     * @return boolean whether all the messages could be written to CAL TCP connecton successfully; 
     * if it returns false, then all the messages in this Message Bufferer are considered to be lost.
     */
    public boolean sendMessages()
    {
        List<ICalMessage> request;
    	// Drains whole requests. On the first failing request it returns false, and later requests
    	// stay queued.
    	while ((request = m_requestsReadyToSend.poll()) != null)
            {
    		boolean requestHadFailure = false;
            for(ICalMessage message : request)
            {
            	// After one write in a request fails, the rest of that request is dropped, not
            	// written, so a request is never sent only in part.
            	if (requestHadFailure)
            	{	// have to drop remaining messages since we could not write message previously
            		m_calConnection.dropCriticalMessage(message);
            	}
            	else
            	{
            		boolean writeGood = m_calConnection.writeMessage(message);
            		if (!writeGood)
            		{	// have to drop remaining messages since we could not write this message out
            			requestHadFailure = true;
            			m_calConnection.dropCriticalMessage(message);
            		}
            	}
                // Queued bytes are released for every message, whether it was written or dropped.
                m_requestsReadyToSendSize.addAndGet(-message.size());
            }
            if (requestHadFailure)
            {
            	return false;
            }
        }
    	return true;
    }

    private void dropMessages(List<ICalMessage> request)
    {
        for(ICalMessage message : request)
        {
            m_calConnection.dropCriticalMessage(message);
            m_requestsReadyToSendSize.addAndGet(-message.size());
        }
    }

    public void dropAllMessages()
    {
    	List<List<ICalMessage>> requests = new ArrayList<List<ICalMessage>>();
    	// drainTo removes the requests in one step, so requests queued meanwhile are kept for the
    	// next send.
    	m_requestsReadyToSend.drainTo(requests);
        for (List<ICalMessage> request : requests)
        {
            dropMessages(request);
        }
    }

    public int getCurrentCapacity()
    {
        return m_requestsReadyToSendSize.get();
    }

    void cleanLocalBuffer(boolean logIfNotEmpty)
    {
    	m_buffer.get().cleanLocalBuffer(logIfNotEmpty);

    }

    

    /**
     * Holds one thread's messages until a request completes. Its byte count is part of
     * m_sizeOfPartialReqsInAllThrds.
     */
    class ThreadBuffer2
    {
        private ArrayList<ICalMessage> m_messages = null;
        private int m_lastTransactionLevel = 0;
        private int m_currentSize = 0;

        /**
         * Adds the message to the request buffer, reserving space for it
         * through {@link #reserveBuffer(int)}.
         *
         * @param message
         * @return whether the message could be added into this buffer.
         */
        public boolean add(ICalMessage message)
        {
        	String msgClass = message.messageClass();
        	
            // The level is read at add time. Level 0, or level 1 with class "A" or "T", ends a
            // request and moves it to the shared queue.
            m_lastTransactionLevel = m_calConnection.getTransactionLevel();
            if(m_messages==null)
            {
                m_messages = new ArrayList<ICalMessage>(20);
            }
            int size = message.size();
            if(reserveBuffer(size))
            {
                m_messages.add(message);
                m_currentSize += size;
                if((m_lastTransactionLevel == 0) ||
                   ((m_lastTransactionLevel == 1) && (("A".equals(msgClass)) ||
                                                      (("T".equals(msgClass))))))
                {
                    bufferRequest();
                }
                return true;
            }
            // else, not enough room for this one item let alone the whole request
            m_calConnection.dropCriticalMessage(message);
            dropMessages();
            return false;
        }

        @Override
        protected void finalize() throws Throwable
        {
            // account for the release of m_currentSize
            try
            {
                // Releases the bytes of a buffer whose thread ended without flushing, so the
                // shared count does not stay too high.
                m_sizeOfPartialReqsInAllThrds.addAndGet(-m_currentSize);
            }
            finally
            {
                super.finalize();
            }
        }

        /**
         * Buffers the active transaction
         */
        private void bufferRequest()
        {
            ArrayList<ICalMessage> messages = m_messages;
            // The list is handed to the queue and the thread starts a new one on its next add.
            m_messages = null;
            // The queue is unbounded, so put never waits; the interrupt status is set aside for
            // the put and restored afterwards.
            boolean interrupted = Thread.interrupted();
            try
            {
                m_requestsReadyToSend.put(messages);
                // Queued bytes are added only after put succeeds. In both cases the partial count
                // is reduced in the finally block.
                m_requestsReadyToSendSize.addAndGet(m_currentSize);
            }
            catch (InterruptedException e)
            {
                interrupted = true;
                // drop all messages
                for(ICalMessage message : messages)
                {
                    m_calConnection.dropCriticalMessage(message);
                }
                // On interrupt every message in the request is dropped before the exception is
                // thrown.
                throw new RuntimeException("Unable to put data in the global QoS buffer",e);
            }
            finally
            {
                m_sizeOfPartialReqsInAllThrds.addAndGet(-m_currentSize);
                m_currentSize = 0;
                if (interrupted)
                {
                    Thread.currentThread().interrupt();
                }
            }

        }

        /**
         * Ensure to handle dropping messages in this thread local.
         */
        private void dropMessages()
        {
            ArrayList<ICalMessage> messages = m_messages;
            m_messages = null;
            try
            {
                for(ICalMessage message : messages)
                {
                    m_calConnection.dropCriticalMessage(message);
                }
            }
            finally
            {
                m_sizeOfPartialReqsInAllThrds.addAndGet(-m_currentSize);
                m_currentSize = 0;
            }
        }


        void cleanLocalBuffer(boolean logIfNotEmpty)
        {
        	if(m_messages != null && ! m_messages.isEmpty())
        	{
        		// ok if it failed during a transaction event, but very sketchy otherwise
        		if(logIfNotEmpty && InternalCalLogger.isDebugEnabled())
        			InternalCalLogger.debug("Thread local's QoS buffer should have been empty");
        		dropMessages();
				
        	}
        		
        }

        /**
         * @return transaction level of the last processed message
         */
        public int getLastTransactionLevel() {
            return m_lastTransactionLevel;
        }

        /**
         * @return number of messages in the thread local
         */
        public int getNumMessages() {
            if (m_messages == null)
            {
                return 0;
            }
            return m_messages.size();
        }

        /**
         * This method must be invoked before committing a message's bytes to the
         * thread local message list, so that the message bytes can be dropped safely
         * if not enough space is available.
         * <p>
         * This is only storage per thread local: storage for bytes waiting to be sent or sent is accounted for in a separate place.
         * @param size
         * @return whether the data committed indicates that there is space available
         */
        private boolean reserveBuffer(int size)
        {
            // info available at this instant
            int remCap = m_maxCapacity - m_requestsReadyToSendSize.get();
            // The add is atomic, so threads that reserve at once each see the others' bytes.
            // Example: max 1000, 600 queued, 300 partial, 150 new gives 450, which is over the 400
            // left, so the add is rolled back.
            int potentialActiveUsage = m_sizeOfPartialReqsInAllThrds.addAndGet(size);
            if (remCap >= potentialActiveUsage)
            {
                return true;
            }
            // rollback!
            m_sizeOfPartialReqsInAllThrds.addAndGet(-size);
            return false;
        }



    }

}
