package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.java.InternalCalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to represent the physical Qos buffer used to store requests.
 */
public class CalQosMessageBuffer {
    /*
     * The maximum physically capacity of the qos buffer
     */
    private final int m_maxCapacity;

    /* used to communicate with the connection */
    private final ICalQosConnection m_calConnection;

    /**
     * Handler for all registered listeners
     */
    private final CalQosNotificationHandler m_notificationHandler;

    /*
     * The current capacity of used CACHE within the buffer (not the queue
     * capacity nor the temporary thread local storage).
     */
    private AtomicInteger m_requestsReadyToSendSize = new AtomicInteger(0);

    /*
     * The current used capacity of the thread local buffers.
     */
    private AtomicInteger m_sizeOfPartialReqsInAllThrds = new AtomicInteger(0);

    /*
     * Thread safe local buffers and message added must be serialized per
     * transaction ie the same thread should be used to add all the messages in
     * a transaction
     */
    private final ThreadLocal<ThreadBuffer2> m_buffer = new ThreadLocal<ThreadBuffer2>() {

        @Override
        protected ThreadBuffer2 initialValue() {
            return new ThreadBuffer2();
        }

    };

    /*
     * The global queue, contains all the requests that are ready to be sent.
     */
    private final BlockingQueue<List<ICalMessage>> m_requestsReadyToSend = new LinkedBlockingQueue<List<ICalMessage>>();

    /*
     * The local thread buffer stores messages until the transaction has been
     * completed.
     */
    class ThreadBuffer2 {
        /*
         * the local array list used to store messages before a transaction is
         * completed and actually buffered into the global buffer
         */
        private ArrayList<ICalMessage> m_messages = null;
        /*
         * the transaction level of the from the last add message
         */
        private int m_lastTransactionLevel = 0;
        /*
         * the byte sizes of the current buffered messages.
         */
        private int m_currentSize = 0;

        /**
         * Must be called only from the owning thread. The transaction level is read on every add,
         * so a level-0 add flushes the list straight away.
         */
        public boolean add(ICalMessage message) {
            String msgClass = message.messageClass();
            m_lastTransactionLevel = m_calConnection.getTransactionLevel();
            if (m_messages == null) {
                m_messages = new ArrayList<ICalMessage>(20);
            }
            int size = message.size();

            // reserve buffer space for this message
            if (reserveBuffer(size)) {
                m_messages.add(message);
                m_currentSize += size;
                // send buffered messages to global buffer for transaction
                // levels 0 and transaction levels of 1 that are complete.
                if (m_lastTransactionLevel == 0
                        || (m_lastTransactionLevel == 1 && ("A".equals(msgClass) || "T"
                                .equals(msgClass)))) {
                    bufferRequest();
                }
                return true;
            } else {
                // force the extraneous messages to be dropped
                m_calConnection.dropCriticalMessage(message);
                // When the reservation fails, the whole partial transaction is discarded, so a
                // request never goes out with some of its messages missing.
                dropMessages();
                return false;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                // if the thread goes away, make sure that we adjust the
                // partial capacity buffer.
                m_sizeOfPartialReqsInAllThrds.addAndGet(-m_currentSize);
            } finally {
                super.finalize();
            }
        }

        private void bufferRequest() {
            // The list is detached first, so later adds start a fresh request even if the put
            // fails.
            ArrayList<ICalMessage> messages = m_messages;
            m_messages = null;
            // the queue is unbounded, so the put never waits; the interrupt status is
            // set aside for the put and restored afterwards
            boolean interrupted = Thread.interrupted();
            try {
                m_requestsReadyToSend.put(messages);
                // increment the amount of buffer space used only after a
                // successful put
                m_requestsReadyToSendSize.addAndGet(m_currentSize);
            } catch (InterruptedException e) {
                interrupted = true;
                for (ICalMessage message : messages) {
                    m_calConnection.dropCriticalMessage(message);
                }
                throw new RuntimeException(
                        "Unable to put data in the global QoS buffer", e);
            } finally {
                // Runs on success and on interrupt alike, so the partial reservation is always
                // released exactly once.
                m_sizeOfPartialReqsInAllThrds.addAndGet(-m_currentSize);
                m_currentSize = 0;
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void dropMessages() {
            // Callers must ensure m_messages is not null. cleanLocalBuffer checks this; add always
            // calls it after creating the list.
            ArrayList<ICalMessage> messages = m_messages;
            m_messages = null;
            try {
                for (ICalMessage message : messages) {
                    m_calConnection.dropCriticalMessage(message);
                }
            } finally {
                m_sizeOfPartialReqsInAllThrds.addAndGet(-m_currentSize);
                m_currentSize = 0;
            }
        }

        void cleanLocalBuffer(boolean logIfNotEmpty) {
            if (m_messages != null && !m_messages.isEmpty()) {
                if (logIfNotEmpty && InternalCalLogger.isDebugEnabled()) {
                    InternalCalLogger
                            .debug("Thread local's QoS buffer should have been empty");
                }
                dropMessages();
            }
        }

        public int getLastTransactionLevel() {
            return m_lastTransactionLevel;
        }

        public int getNumMessages() {
            if (m_messages == null) {
                return 0;
            }
            return m_messages.size();
        }

        private boolean reserveBuffer(int size) {
            // Both counters are read without a lock, so the check is approximate under
            // concurrency. For example, with max 1000, 700 ready and 200 partial, a 150-byte
            // message makes 350 > 300 and is rejected.
            int remCap = m_maxCapacity - m_requestsReadyToSendSize.get();
            int potentialActiveUsage = m_sizeOfPartialReqsInAllThrds
                    .addAndGet(size);
            // The add is undone on rejection, so a failed reservation leaves the partial counter
            // unchanged.
            if (remCap >= potentialActiveUsage) {
                return true;
            } else {
                m_sizeOfPartialReqsInAllThrds.addAndGet(-size);
                return false;
            }
        }
    };

    /**
     * Constructor
     * 
     * @param calConnection
     *            containing the write logic
     * @param notificationHandler
     *            used to notify of change in the state of the qos buffer.
     * @param maxCapacity
     *            the maximum request capacity of the buffer (both local thread
     *            and the global thread buffers are capped by this amount.
     */
    public CalQosMessageBuffer(ICalQosConnection calConnection,
            CalQosNotificationHandler notificationHandler, int maxCapacity) {
        m_calConnection = calConnection;
        m_notificationHandler = notificationHandler;
        m_maxCapacity = maxCapacity;
    }

    /**
     * Calling thread adds messages.
     * 
     * @param message
     * @return true if all was good, otherwise false and the thread local is
     *         cleaned up.
     */
    public boolean addMessage(ICalMessage message) {
        // first buffer the message internally
        boolean wasBuffered = m_buffer.get().add(message);
        // A rejection fires BUFFER_UNAVAILABLE, which the state engine uses to set its buffer-full
        // flag.
        if (!wasBuffered) {
            // fire event that internal buffer is full
            CalQosEvent calClientIntEvent = new CalQosEvent(this,
                    CalQosEvent.CalQosEventType.CAL_INT_EVENT_QOS_BUFFER_UNAVAILABLE);
            m_notificationHandler.eventFired(calClientIntEvent);
        }
        return wasBuffered;
    }

    /**
     * The number of messages stored locally for this thread are in the
     * transaction local buffer.
     * 
     * @return the number of messages in this thread's local buffer
     */
    public int numberOfMessageForCurrentThread() {
        return m_buffer.get().getNumMessages();
    }

    /**
     * Represents the current number of requests buffered in the CAL physical
     * Qos buffer. The request are ready to be sent to the CAL Connection.
     * 
     * @return the number of requests ready to be sent
     */
    public int numberOfRequestsBuffered() {
        return m_requestsReadyToSend.size();
    }

    /**
     * The transaction level of the add message call for this thread. values
     * could be 0 or greater.
     * 
     * @return int, the transaction level used for the last added message.
     */
    public int lastAddTransactionLevelForCurrentThread() {
        return m_buffer.get().getLastTransactionLevel();
    }

    /**
     * send buffered messages to CAL Connection for writing.
     * 
     * @return true if all was good, false if a write to the connection failed
     */
    public boolean sendMessages() {
        List<ICalMessage> request = null;
        // Requests are taken one at a time. On the first failed request the loop stops, and any
        // later requests stay queued for the next call.
        while ((request = m_requestsReadyToSend.poll()) != null) {
            boolean requestHadFailure = false;
            for (ICalMessage message : request) {
                // drop the rest of the request once a failure has occurred
                if (requestHadFailure) {
                    m_calConnection.dropCriticalMessage(message);
                } else {
                    // written the messages
                    boolean writeGood = m_calConnection.writeMessage(message);
                    // check if the connection has failed
                    if (!writeGood) {
                        // something went wrong in the transaction.
                        requestHadFailure = true;
                        // The failed message and the rest of its request are dropped and not
                        // retried, so a request is never partly resent.
                        m_calConnection.dropCriticalMessage(message);
                    }
                }
                // Capacity is released for every message, whether it was written or dropped, so
                // the ready counter matches the queue again.
                m_requestsReadyToSendSize.addAndGet(-message.size());
            }
            // if we had a failure, return unsuccessfully
            if (requestHadFailure) {
                return false;
            }
        }
        return true;
    }

    private void dropMessages(List<ICalMessage> request) {
        for (ICalMessage message : request) {
            m_calConnection.dropCriticalMessage(message);
            m_requestsReadyToSendSize.addAndGet(-message.size());
        }
    }

    /**
     * Used to drop all the messages in the internal buffer of the connection.
     */
    public void dropAllMessages() {
        // drainTo takes a snapshot. Requests added while it runs may stay in the queue.
        List<List<ICalMessage>> requests = new ArrayList<List<ICalMessage>>();
        // drain all the messages from the queue
        m_requestsReadyToSend.drainTo(requests);
        // drop every drained request
        for (List<ICalMessage> request : requests) {
            dropMessages(request);
        }
    }

    /**
     * The capacity used at the current moment by the requests that are ready
     * to be sent.
     * 
     * @return the size of the requests ready to be sent
     */
    public int getCurrentCapacity() {
        return m_requestsReadyToSendSize.get();
    }

    void cleanLocalBuffer(boolean logIfNotEmpty) {
        m_buffer.get().cleanLocalBuffer(logIfNotEmpty);
    }
}
