/*
 * Records each stage run as a CAL transaction. beforeStage opens a transaction typed by the
 * stage's simple class name, optionally prefixed, and named after this listener. afterStage finds
 * that transaction by the same type string and completes it with status "0".
 */
package com.ebay.kernel.pipeline.handler.listener;

import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.calwrapper.CalTransactionHelper;
import com.ebay.kernel.stage.IStage;
import com.ebay.kernel.stage.StageListenerAdapter;
import com.ebay.kernel.stage.StagePostExecutionEvent;
import com.ebay.kernel.stage.StagePreExecutionEvent;

/**
 * Stage listener that automatically log stages as CAL Transaction. 
 * 
 */
public class CalLogStageListener extends StageListenerAdapter
{
    private String m_name;
    private String m_typePrefix;

    public CalLogStageListener(String name)
    {
        this(name, null);
    }

    public CalLogStageListener(String name, String typePrefix)
    {
        m_name = name;

        if (typePrefix != null)
        {
            // Prefix "X" and stage class Foo give type "X_Foo". Without a prefix, the type is just
            // "Foo".
            m_typePrefix = typePrefix + "_";
        }
    }

    @Override
    public void beforeStage(StagePreExecutionEvent event)
    {
        String type = (m_typePrefix == null) ? ((IStage) event.getSource()).getClass().getSimpleName() : m_typePrefix + ((IStage) event.getSource()).getClass().getSimpleName();
        CalTransaction txn = CalTransactionFactory.create(type);
        txn.setName(m_name);
    }

    @Override
    public void afterStage(StagePostExecutionEvent event)
    {
        String type = (m_typePrefix == null) ? ((IStage) event.getSource()).getClass().getSimpleName() : m_typePrefix + ((IStage) event.getSource()).getClass().getSimpleName();
        CalTransaction txn = CalTransactionHelper.findTransaction(type);

        if (txn != null)
        {
            // Unlike the handler listener, this method does not inspect any exception, so every
            // stage found here is completed with status "0".
            txn.setStatus("0");
            txn.completed();
        }
    }

    @Override
    public boolean isApplicable(IStage stage)
    {
        return CalLogListenerConfig.getInstance().isStageLoggingEnabled();
    }
}
