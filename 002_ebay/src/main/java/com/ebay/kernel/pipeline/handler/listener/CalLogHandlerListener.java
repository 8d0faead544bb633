/*
 * Records each handler run as a CAL transaction. beforeHandle opens a transaction typed by the
 * handler's simple class name, optionally prefixed, and names it with the listener's name.
 * afterHandle looks the transaction up by the same type string, sets its status and completes it.
 * Both methods must build identical type strings, because the lookup uses only the type.
 */
package com.ebay.kernel.pipeline.handler.listener;

import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.pipeline.HandlerPostExecutionEvent;
import com.ebay.kernel.pipeline.HandlerPreExecutionEvent;
import com.ebay.kernel.pipeline.IHandlerListener;
import com.ebay.kernel.pipeline.handler.IHandler;

/**
 * Handler listener that automatically log handlers as CAL Transaction.
 * 
 */
public class CalLogHandlerListener<ContextType, HandlerType extends IHandler<ContextType>> implements IHandlerListener<ContextType, HandlerType>
{
    private String m_name;
    private String m_typePrefix;

    public CalLogHandlerListener(String name)
    {
        this(name, null);
    }

    public CalLogHandlerListener(String name, String typePrefix)
    {
        m_name = name;

        if (typePrefix != null)
        {
            // The underscore joins prefix and class name: prefix "X" with handler class Foo gives
            // type "X_Foo". A null prefix leaves this field null, so the bare class name is used.
            m_typePrefix = typePrefix + "_";
        }
    }

    public boolean isApplicable(HandlerType handler)
    {
        return CalLogListenerConfig.getInstance().isHandlerLoggingEnabled();
    }

    public void beforeHandle(HandlerPreExecutionEvent<ContextType, HandlerType> event)
    {
        String type = (m_typePrefix == null) ? event.getSource().getClass().getSimpleName() : m_typePrefix + event.getSource().getClass().getSimpleName();
        CalTransaction txn = CalTransactionFactory.create(type);
        txn.setName(m_name);
    }

    public void afterHandle(HandlerPostExecutionEvent<ContextType, HandlerType> event)
    {
        String type = (m_typePrefix == null) ? event.getSource().getClass().getSimpleName() : m_typePrefix + event.getSource().getClass().getSimpleName();
        // When no transaction of this type is found, for example if beforeHandle never ran, the
        // handler's outcome is not recorded.
        CalTransaction txn = CalTransactionHelper.findTransaction(type);

        if (txn != null)
        {
            // Success is marked with status "0". A failure passes the handler's exception as the
            // status instead.
            if (event.getException() == null)
            {
                txn.setStatus("0");
            }
            else
            {
                txn.setStatus(event.getException());
            }
            txn.completed();
        }
    }
}
