package com.ebay.kernel.cal.java.qos;

import com.ebay.kernel.cal.ICalMessage;
import com.ebay.kernel.cal.java.InternalCalLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Picks a message handler for each thread from the connection state, the buffer state and the
 * transaction nesting level.
 */
public class CalQosStateEngine implements ICalQosEventListener
{
    /**
     * Keeps track of the disconnected state of the cal connection
     */
    private AtomicBoolean m_isDisconnected = new AtomicBoolean(false);
    /**
     * Keeps track of whether the QoS buffer is full
     */
    private AtomicBoolean m_isQosBufferFull = new AtomicBoolean(false);
    /**
     * Message handler that throttles new CalRequests.
     * That particular handler is used when QoS buffer is full or CAL connection is not present, but user task
     * is in the middle of handling one of the following events: SoftEvent, Event within Transaction, Tagged Transaction
     * 
     */
    private final ICalMessageHandler m_messageThrottler;
    /**
     * Message handler that buffers the message within the user thread;
     * that particular handler is used when QoS buffer is full or CAL connection is not present, but user task is in the
     * middle of handling one of the following events: SoftEvent, Event within Transaction, Tagged Transaction
     */
    private final ICalMessageHandler m_messageBufferHandler;
    
    private final ICalQosConnection m_calConnection;
    /**
     * Message handler that just submits a given message to the connection;
     *  this handler is set for all the thread techs until 
     * either QoS buffer becomes full or CAL connection turns out to be disconnected.
     * 
     */
    private final DefaultMessageHandler m_defaultMessageHandler = new DefaultMessageHandler();
    /**
     * Keeps current thread message handler taking dynamic changes in the Cal connection state and buffer
     * capacity into account.
     */
    private final ThreadLocal<ICalMessageHandler> m_messageHandler = new ThreadLocal<ICalMessageHandler>()
    {
        @Override
        protected ICalMessageHandler initialValue()
        {
            return m_defaultMessageHandler;
        }
    };
    
    /**
     * Bit flags combined in getStateMask. updateThreadState switches on the combined value, so any
     * new flag needs matching cases there.
     */
    private static final int UNSET_STATE = 0;
    private static final int QOS_BUFFER_FULL_MASK = 1;
    private static final int DISCONNECT_MASK = 2;
    private static final int TRANSACTION_NESTED_MASK = 4;
    
    
    
    
    CalQosStateEngine(ICalQosConnection calConnection, CalQosNotificationHandler notificationHandler, 
            CalQosMessageBuffer messageBuffer)
    {
        m_calConnection = calConnection;
        m_messageThrottler = new CalMessageThrottler(calConnection);
        m_messageBufferHandler = new CalMessageBufferHandler(calConnection,messageBuffer); 
        // register to receive CalQosEvents from the Cal Connection and the scheduler
        notificationHandler.registerListner(this, CalQosEvent.CalQosEventType.CAL_INT_EVENT_CON_CONNECT);
        notificationHandler.registerListner(this, CalQosEvent.CalQosEventType.CAL_INT_EVENT_CON_DISCONNECT);
        notificationHandler.registerListner(this, CalQosEvent.CalQosEventType.CAL_INT_EVENT_CON_SIMULATE_DISCONNECT);
        notificationHandler.registerListner(this, CalQosEvent.CalQosEventType.CAL_INT_EVENT_QOS_BUFFER_AVAILABLE);
        notificationHandler.registerListner(this, CalQosEvent.CalQosEventType.CAL_INT_EVENT_QOS_BUFFER_UNAVAILABLE);
    }
    
    @Override
    public void eventFired(CalQosEvent event)
    {
        CalQosEvent.CalQosEventType type = event.getId();
        switch(type)
        {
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
                break;
        }
    }

    /**
     * Returns the message handler based on the internal state set on the calling thread 
     * combined with the current global Cal Qos state; if the internal thread level state
     * isnon-default, then Cal Qos state engine is updated on the failure as well as success
     * to check if the thread can be moved back into the original state.
     *
     * 
     */
    public ICalMessageHandler getCalMessageHandler(String msgClass)
    {
        int state = getStateMask(msgClass);
        return getCalMessageHandler(state);
    }

    private int getStateMask(String msgClass)
    {
        int transactionNestedMask = getTransactionNestedMask(msgClass);
        int state = UNSET_STATE;
        
        state |= m_isDisconnected.get()?DISCONNECT_MASK:UNSET_STATE;
        state |= m_isQosBufferFull.get()?QOS_BUFFER_FULL_MASK:UNSET_STATE;
        state |= transactionNestedMask;
        return state;
    }

    private ICalMessageHandler getCalMessageHandler(int state)
    {
        ICalMessageHandler currentMessageHandler = m_messageHandler.get();
        ICalMessageHandler newMessageHandler = updateThreadState(state,currentMessageHandler);

        // cleanup thread local as necessary
		if(newMessageHandler == m_messageThrottler
				&& currentMessageHandler == m_messageBufferHandler)
		{
			((CalMessageBufferHandler) currentMessageHandler).cleanLocalBuffer(false);
		}
		else if (currentMessageHandler != m_messageBufferHandler
				&& newMessageHandler == m_messageBufferHandler)
		{
			((CalMessageBufferHandler) newMessageHandler).cleanLocalBuffer(true);
		}

        m_messageHandler.set(newMessageHandler);
        return newMessageHandler;
    }

    private int getTransactionNestedMask(String msgClass)
    {
        // Level 1 with class "A" or "t" counts as not nested, so the message that ends the
        // transaction can flush a buffered request rather than being throttled. The class letters
        // here differ from the buffer's "A" and "T" check.
        int transLvl0= TRANSACTION_NESTED_MASK;
        int level = m_calConnection.getTransactionLevel();
        if(level==0) transLvl0= UNSET_STATE;
        else {
        	 /*
             If message is {@link CalTransactionEvent} or {@link CalTransactionData}, which completes the
             nested message, don't set the nesting mask, even though it's nested to properly flush the
             Message Buffer Handler; otherwise currently processed transaction would be turn into throttle mode and lost!  
             Rest of the nested messages should get buffered and get flused at the end of the transaction.
             */
        	if( level == 1
                    && (("A".equals(msgClass))
                        || ("t".equals(msgClass))) ) {
        		transLvl0= UNSET_STATE;
            }
        }
        return transLvl0;
    }
    
    private ICalMessageHandler updateThreadState(int sysState, ICalMessageHandler curState)
    {
        ICalMessageHandler newState = curState;
        switch(sysState)
        {
            case UNSET_STATE:
            	// thread is happy with its connection and there is room in the buffer
            case QOS_BUFFER_FULL_MASK:
                // thread can still print since it is its last message
            	// surprisingly enough, the thread is happy and will stay happy even if the buffer is full
                newState = m_defaultMessageHandler;
                break;
            case DISCONNECT_MASK:
            	// thread is in disconnected mode and would like to buffer
                newState = m_messageBufferHandler;
                break;
            case QOS_BUFFER_FULL_MASK | DISCONNECT_MASK:
            	// nothing good can happen, throttle
                newState = m_messageThrottler;
                break;
            // While nested with the buffer full, a thread stays on the default handler only if it
            // was already on it. Otherwise it is throttled, so a transaction is not resumed in
            // part.
            case QOS_BUFFER_FULL_MASK | TRANSACTION_NESTED_MASK:
            	// only print good stuff
            	if(curState != m_defaultMessageHandler)
            	{	// previous message was bad, throttle
            		newState = m_messageThrottler;
            	}
            	break;
            // A nested thread may buffer only if it was already buffering when the disconnect
            // came. Starting to buffer in mid-transaction would leave the request incomplete.
            case DISCONNECT_MASK | TRANSACTION_NESTED_MASK:
            	// keep buffering if already buffering, otherwise throttle
            	if(curState != m_messageBufferHandler)
            	{
            		newState = m_messageThrottler;
            	}
            	break;
            case QOS_BUFFER_FULL_MASK | DISCONNECT_MASK | TRANSACTION_NESTED_MASK:
            	// throttle during a transaction
                newState = m_messageThrottler;
                break;
            // The transaction-nested flag alone falls here and keeps the current handler.
            default:
            	break;
        }
        return newState;
    }
    
    public ICalMessageHandler getMessageThrottler()
    {
        return m_messageThrottler;
    }

    public ICalMessageHandler getMessageBufferHandler()
    {
        return m_messageBufferHandler;
    }

    
    /**
     * @return whether there is enough capacity in the QoS message buffer
     */
    public boolean isBufferAvailable()
    {
        return !m_isQosBufferFull.get();
    }

    /**
     * @return whether the underlying connection is available
     */
    public boolean isConnectionAvailable()
    {
        return !m_isDisconnected.get();
    }


    class DefaultMessageHandler implements ICalMessageHandler
    {

        @Override
        public boolean writeMessage(ICalMessage message)
        {
            boolean status = m_calConnection.writeMessage(message);
            
            // attempt to set the proper state for subsequent messages and propagate prelim-error messages
            if(status)
                return status;
            else
            {
            	// need to refresh your state
                String msgClass = message.messageClass();
            	// A failed write is handled as a disconnect, so the retry goes to the buffer
            	// handler or the throttler and does not loop back here.
            	int state=getStateMask(msgClass)|DISCONNECT_MASK;
            	ICalMessageHandler messageHandler = getCalMessageHandler(state);
            	if(messageHandler == this)
            	{
            		InternalCalLogger.error("message handler on failure should be QOS buffering or throttling; however, " +
            				"it was the default one.  The CAL connection should have fired buffer unavailable or disconnect event, " +
            				"but did not");
            		return false;
            	}
            	
            	// The retry also stores the new handler for this thread, so later messages skip
            	// the default handler.
            	return messageHandler.writeMessage(message);
            }
        }
    }


}
