package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.java.InternalCalLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provide CAL connection states and the associated CAL Client handlers
 * 
 * By providing an event listen mechanism, it can be used to instantaneously
 * discover the other states on events that can be used for decision making.
 * 
 */
public class CalQosStateEngine implements ICalQosEventListener {

    /* false indicates: disconnect not, true: it is disconnected. */
    private AtomicBoolean m_isDisconnected = new AtomicBoolean(false);

    /* false indicates: available buffer, true: buffer is full*/
    private AtomicBoolean m_isQosBufferFull = new AtomicBoolean(false);

    /*
     * the message handlers used by the state engine
     */
    private final ICalMessageHandler m_messageThrottler;

    private final ICalMessageHandler m_messageBufferHandler;

    /* the CAL connection */
    private final ICalQosConnection m_calConnection;

    /*
     * The default message handler, proxies writeMessage calls directly to the
     * connection.
     */
    private final DefaultMessageHandler m_defaultMessageHandler = new DefaultMessageHandler();

    /* The message handler currently used by each thread */
    private final ThreadLocal<ICalMessageHandler> m_messageHandler =
            new ThreadLocal<ICalMessageHandler>() {
                @Override
                protected ICalMessageHandler initialValue() {
                    return m_defaultMessageHandler;
                }
            };

    /**
     * The bit masks combine into the state switched on in updateThreadState; 0x01, 0x02 and 0x04
     * must stay distinct single bits.
     */
    private static final int UNSET_STATE = 0;
    private static final int QOS_BUFFER_FULL_MASK = 0x01;
    private static final int DISCONNECT_MASK = 0x02;
    private static final int TRANSACTION_NESTED_MASK = 0x04;

    class DefaultMessageHandler implements ICalMessageHandler {
        /**
         * On a failed write the handler acts as if disconnected, so it hands over to the buffer or
         * the throttler even before a disconnect event arrives.
         */
        public boolean writeMessage(ICalMessage message) {
            boolean status = m_calConnection.writeMessage(message);
            if (status) {
                return status;
            }
            String msgClass = message.messageClass();
            int state = getStateMask(msgClass) | DISCONNECT_MASK;
            ICalMessageHandler messageHandler = getCalMessageHandler(state);
            // If the state still maps to this handler, calling it again would recurse, so the
            // message is reported and given up.
            if (messageHandler == this) {
                InternalCalLogger.error("message handler on failure " +
                        "should be QOS buffering or throttling; however, it was the default " +
                        "one.  The CAL connection should have fired buffer unavailable or " +
                        "disconnect event, but did not");
                // avoid recursing into this handler
                return false;
            }
            // This also updates the thread's stored handler through getCalMessageHandler.
            return messageHandler.writeMessage(message);
        }
    }

    CalQosStateEngine(ICalQosConnection calConnection,
            CalQosNotificationHandler notificationHandler,
            CalQosMessageBuffer messageBuffer) {
        m_calConnection = calConnection;
        m_messageThrottler = new CalMessageThrottler(calConnection);
        m_messageBufferHandler =
                new CalMessageBufferHandler(calConnection, messageBuffer);
        notificationHandler.registerListner(this,
                CalQosEvent.CalQosEventType.CAL_INT_EVENT_CON_CONNECT);
        notificationHandler.registerListner(this,
                CalQosEvent.CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
        notificationHandler.registerListner(this,
                CalQosEvent.CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT);
        notificationHandler.registerListner(this,
                CalQosEvent.CalQosEventType.CAL_INT_EVENT_QOS_BUFFER_AVAILABLE);
        notificationHandler.registerListner(this,
                CalQosEvent.CalQosEventType.CAL_INT_EVENT_QOS_BUFFER_UNAVAILABLE);
    }

    /**
     * Buffer-full and disconnected are global flags shared by all threads; each thread's handler
     * is worked out lazily on its next lookup.
     */
    public void eventFired(CalQosEvent event) {
        CalQosEvent.CalQosEventType type = event.getId();
        switch (type) {
            case CAL_INT_EVENT_QOS_BUFFER_UNAVAILABLE:
                m_isQosBufferFull.set(true);
                break;
            case CAL_INT_EVENT_QOS_BUFFER_AVAILABLE:
                m_isQosBufferFull.set(false);
                break;
            case CAL_INT_EVENT_CON_CONNECT:
                m_isDisconnected.set(false);
                break;
            case CAL_INT_EVENT_CON_DISCONNECT:
                m_isDisconnected.set(true);
                break;
            case CAL_INT_EVENT_CON_SIMULATE_DISCONNECT:
                m_isDisconnected.set(true);
                break;
            default:
                // do nothing we don't care
                break;
        }
    }

    public ICalMessageHandler getCalMessageHandler(String msgClass) {
        int state = getStateMask(msgClass);
        return getCalMessageHandler(state);
    }

    private int getStateMask(String msgClass) {

        int transactionNestedMask = getTransactionNestedMask(msgClass);

        int state =
                m_isDisconnected.get() ? DISCONNECT_MASK : UNSET_STATE;
        state |=
                m_isQosBufferFull.get() ? QOS_BUFFER_FULL_MASK : UNSET_STATE;
        state |= transactionNestedMask;
        return state;
    }

    /**
     * Only the calling thread's handler is updated. Its own local buffer is cleaned on the
     * transitions that leave or enter buffer mode.
     */
    private ICalMessageHandler getCalMessageHandler(int state) {
        // determine current state of the thread
        ICalMessageHandler currentMessageHandler = m_messageHandler.get();
        // get the new thread state
        ICalMessageHandler newMessageHandler =
                updateThreadState(state, currentMessageHandler);
        // determine if we need to clean up the thread local
        if (newMessageHandler == m_messageThrottler &&
                currentMessageHandler == m_messageBufferHandler) {
            // clean up thread local and don't bother if its empty
            ((CalMessageBufferHandler) currentMessageHandler)
                    .cleanLocalBuffer(false);
        } else if (currentMessageHandler != m_messageBufferHandler
                && newMessageHandler == m_messageBufferHandler) {
            // if we transitioning to the buffermode, be paranoid and ensure
            // that the buffer is cleaned
            ((CalMessageBufferHandler) newMessageHandler)
                    .cleanLocalBuffer(true);
        }

        // update to the new threadstate
        m_messageHandler.set(newMessageHandler);
        return newMessageHandler;
    }

    /**
     * Returns TRANSACTION_NESTED_MASK unless the connection is at transaction
     * level 0, or at level 1 with an "A" or "t" message class.
     * 
     * @param msgClass
     * @return the transaction nested mask or UNSET_STATE
     */
    private int getTransactionNestedMask(String msgClass) {
        int transLvl0 = TRANSACTION_NESTED_MASK;
        int level = m_calConnection.getTransactionLevel();
        if (level == 0) {
            transLvl0 = UNSET_STATE;
        } else if (level == 1 && ("A".equals(msgClass) || "t".equals(msgClass))) {
            transLvl0 = UNSET_STATE;
        }
        return transLvl0;
    }

    /**
     * The current handler is passed in because some states keep it, so the result depends on what
     * the thread was doing before.
     */
    private ICalMessageHandler updateThreadState(int sysState,
            ICalMessageHandler curState) {
        switch (sysState) {
            case UNSET_STATE:
                // everything is fine isConnected = false && isQoS = false
                curState = m_defaultMessageHandler;
                break;
            // A full buffer while connected keeps writing directly, because the buffer is not
            // needed then.
            case QOS_BUFFER_FULL_MASK:
                curState = m_defaultMessageHandler;
                break;
            case DISCONNECT_MASK:
                // we are disconnected
                curState = m_messageBufferHandler;
                break;
            // A nested transaction that began buffering keeps buffering, so that it stays whole;
            // otherwise it is throttled, since starting mid-transaction would store a partial
            // request.
            case DISCONNECT_MASK | TRANSACTION_NESTED_MASK:
                // we are disconnected inside a nested transaction
                if (curState != m_messageBufferHandler) {
                    // if we are not buffering, then throttle
                    curState = m_messageThrottler;
                }
                break;
            case DISCONNECT_MASK | QOS_BUFFER_FULL_MASK |
                    TRANSACTION_NESTED_MASK:
                // everything is sick
                curState = m_messageThrottler;
                break;
            // Nested and full while connected: the default handler continues, and a buffering
            // thread switches to throttling.
            case QOS_BUFFER_FULL_MASK | TRANSACTION_NESTED_MASK:
                // if qos buffer is full and we have not seen a disconnect
                if (curState != m_defaultMessageHandler) {
                    // if we are buffering, then throttle
                    // because nested transactions are not supported
                    curState = m_messageThrottler;
                }
                break;
            case DISCONNECT_MASK | QOS_BUFFER_FULL_MASK:
                // we have a disconnect and qos buffer is full
                curState = m_messageThrottler;
                break;
            // The masks cover only TRANSACTION_NESTED_MASK alone here, and in that case the thread
            // keeps its current handler.
            default:
                break;
        }
        return curState;
    }

    /**
     * @return the m_messageThrottler
     */
    public ICalMessageHandler getMessageThrottler() {
        return m_messageThrottler;
    }

    /**
     * @return the m_messageBufferHandler
     */
    public ICalMessageHandler getMessageBufferHandler() {
        return m_messageBufferHandler;
    }

    public boolean isBufferAvailable() {
        return !m_isQosBufferFull.get();
    }

    public boolean isConnectionAvailable() {
        return !m_isDisconnected.get();
    }
}
