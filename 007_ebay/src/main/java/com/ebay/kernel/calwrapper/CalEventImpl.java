package com.ebay.kernel.calwrapper;

import com.ebay.kernel.context.LoggingContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event activity, message class "E". On completion it notifies the registered listeners and
 * records Error, Exception and toIffy events in the errors info of LoggingContext.
 */
class CalEventImpl extends CalActivityImpl implements CalEvent
{
    /**
     * A list of CalEventListener to get notified when a CalEvent occurs.
     */
    private static final List<CalEventListener> s_listenerList = new CopyOnWriteArrayList<CalEventListener>();

    protected CalEventImpl(String type, String name, String status, String data)
    {
        super("E", type, name, status, data);
    }

    protected CalEventImpl(String type)
    {
        super("E", type);
    }

    public void completed()
    {
    	super.completed();
    	// Listeners run on the calling thread after the message is written, so a slow listener
    	// delays every event.
    	notifyListeners();
    	// Error and Exception events are logged with type and name separately; toIffy events are
    	// logged as the single string "toIffy:name".
    	if ("Error".equals(getType()) || "Exception".equals(getType())) {
    		LoggingContext.getErrorsInfo().addErrorLog(getType(), getName());
    	}
        else if ("toIffy".equals(getType())) {
            LoggingContext.getErrorsInfo().addErrorLog(getType() + ":" + getName());
        }
    }

    public void completed(String status)
    {
        // setStatus has no effect after completion, and it is ignored if the status was already
        // changed from "0".
        setStatus(status);
        completed();
    }
    
    public void setName(String name)
    {        
        super.setName(name);
    }
  
    public void setStatus(String status)
    {        
        super.setStatus(status);
    }

    @Deprecated
    public void addData(String nameValuePairs)
    {
        super.addData(nameValuePairs);
    }

    public void addData(CharSequence nameValuePairs)
    {
        super.addData(nameValuePairs);
    }

    @Deprecated
    public void addData(String name, String value)
    {
        super.addData(name, value);
    }

    public void addData(String name, CharSequence value)
    {
        super.addData(name, value);
    }

    public String getType()
    {
        return super.getType();
    }

    public String getName()
    {
        return super.getName();
    }

    public String getStatus()
    {
        return super.getStatus();
    }

    public String getData()
    {
        return super.getData();
    }
    
    /**
     * Call this method to add a listener to a CalEvent. The CalEventListener
     * will be run to get notified when a CalEvent occurs.
     * 
     * WARNING: DO NOT write any blocking code after calling this method.
     *          Otherwise it will become a performance problem.
     * 
     * @param listener
     */
    public static synchronized void addListener(final CalEventListener listener)
    {
        if (listener != null)
        {
            boolean exist = false;

            // avoid adding listener with the same class name
            for (CalEventListener local : s_listenerList)
            {
                if (local.getClass().getName().equals(
                        listener.getClass().getName())) 
                {
                    exist = true;
                }
            }
            if (!exist)
                s_listenerList.add(listener);
        }
    }
    
    /**
     * Notify all listeners.
     */
    private void notifyListeners()
    {
    	for (CalEventListener listener : s_listenerList)
    	{
	    	listener.notifyEvent(this);    		
	    }   	
    }
}
