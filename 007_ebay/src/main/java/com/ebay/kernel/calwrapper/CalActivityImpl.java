/*
 * Records one CAL activity (message class, type, name, status and '&'-joined data) and sends it as
 * a single message when completed() runs. Setters change state only until then; after completion
 * each setter call instead sends a separate "BadInstrumentation" event describing the misuse.
 * Sending first flushes the thread's current transaction, then writes the built message, and a
 * status other than "0" flags failure on the logging context. A shared CalSpiMonitor receives
 * total and failure counts keyed by class, type and name.
 */
package com.ebay.kernel.calwrapper;

import com.ebay.kernel.cal.CalMessageHelper;
import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.cal.CalTimeOfDay;
import com.ebay.kernel.context.LoggingContext;

class CalActivityImpl implements CalActivity
{
    protected CalTimeOfDay           m_timeOfDay;
    /**
     * Set by completed(); once true, the message has been sent and every setter only reports
     * misuse.
     */
    protected boolean                m_completed;

    protected String                 m_class;
    protected String                 m_type;
    protected String                 m_name;
    protected String                 m_status;

    /**
     * m_data is what is given to CalMessageHelper to build the CalMessage.
     * If it's an empty String, no data has been set
     */
    protected final StringBuilder    m_data = new StringBuilder(50);
    /**
     * Becomes true when the constructor gets a non-empty name or setName stores one, including the
     * "unset" that replaces a null.
     */
    protected boolean                m_isNameSet;
    /**
     * One monitor shared by all activities, taken at class load.
     */
    private static CalSpiMonitor     s_calSpiMonitor = CalSpiMonitor.getInstance();

    /**
     * Starts a timed activity with name "unset" and status "0" and touches no counter yet; a null
     * or empty type becomes "unset".
     */
    CalActivityImpl(String messageClass, String type)
    {
        m_completed = false;

        m_class = messageClass;
        // The start time is captured here; overrideStartTime can replace it before completion.
        m_timeOfDay = new CalTimeOfDay();

        if (type == null || type.length() == 0)
            m_type = "unset";
        else
            m_type = type;

        m_name = "unset";
        m_status = "0";
    }

    /**
     * Builds an activity from all parts at once, so constructing it already updates the monitor: a
     * non-empty name counts toward totals and a non-empty status other than "0" counts a failure.
     */
    protected CalActivityImpl(String messageClass, String type, String name, String status, String data)
    {
        m_completed = false;

        m_class = messageClass;
        m_timeOfDay = new CalTimeOfDay();

        if (type == null || type.length() == 0)
            m_type = "unset";
        else
            m_type = type;

        if (name == null || name.length() == 0)
            m_name = "unset";
        else {
            m_name = name;
            m_isNameSet = true;
            
            //increment CAL SPI log for the total number
            s_calSpiMonitor.addNumTotal(m_class, m_type, m_name);
        }

        if (status == null || status.length() == 0)
            m_status = "unset";
        else {
            m_status = status;
            
            //increment CAL SPI log for the number of failures
            if (!"0".equals(status)) {
                s_calSpiMonitor.addNumFailures(m_class, m_type, m_name);
            }
        }

        if (data != null && data.length() > 0) {
            // Make it just big enough, as more things will probably be added
            m_data.ensureCapacity(data.length());
            m_data.append(data);
        }
    }

    /**
     * A null name is stored as "unset". The total is counted only while the current name is still
     * "unset", so renaming an already named activity is not counted again.
     */
    protected void setName(String name)
    {
        if (m_completed)
            alreadyCompleted("SetName", name);
        else {
            if (name == null){
                name = "unset";
            }
            //increment CAL SPI log for the total number
            if ("unset".equals(m_name)) {
                s_calSpiMonitor.addNumTotal(m_class, m_type, name);
            }
            m_name = name;
            m_isNameSet = true;
        }
    }

    /**
     * Only the first change away from "0" takes effect: after setStatus("Timeout"), a later
     * setStatus("Error") is ignored. A failure is counted only at that change.
     */
    protected void setStatus(String status)
    {
        if (m_completed)
            alreadyCompleted("SetStatus", status);
        else if ("0".equals(m_status)) {
        	
        	// the status has not been changed before, change to 'status'
        	
            m_status = status;
            if (!"0".equals(status)) {
               s_calSpiMonitor.addNumFailures(m_class, m_type, m_name);
            }
        }
    }
    
    public void setStatus(Throwable e)
    {
        setStatus(getThrowableName(e));
    }
    
    /**
     * Returns the class name without its package: java.io.IOException gives "IOException", a
     * nested class keeps its $ part, and null gives "log".
     */
    protected static String getThrowableName(Throwable e)
    {
        if (e == null)
            return "log";

        String name = e.getClass().getName();
        int index = name.lastIndexOf('.');

        if (index >= 0)
            return name.substring(index + 1);

        return name;
    }

    /**
     * Puts '&' before the new pairs when data already exists: with "a=1" stored, adding "b=2"
     * yields "a=1&b=2". Null or empty input returns before the completion check, so it never
     * reports misuse.
     */
    protected void addData(CharSequence nameValuePairs)
    {
        if (nameValuePairs == null || nameValuePairs.length() <= 0)
            return;
        if (m_completed) {
            alreadyCompleted("AddDataPairs", nameValuePairs);
        } else {
            if (m_data.length() != 0)
                m_data.append('&');


            m_data.append(nameValuePairs);
        }
    }

    /**
     * Appends "name=value" with the same '&' rule; this form has no empty check, and StringBuilder
     * writes a null argument as "null".
     */
    protected void addData(String name, CharSequence value)
    {
        if (m_completed)
            alreadyCompleted("AddData", name);
        else {
            if (m_data.length() != 0)
                m_data.append('&');
            m_data.append(name);
            m_data.append('=');
            m_data.append(value);
        }
    }
    
    protected String getType()
    {
        return m_type;
    }

    protected String getName()
    {
        return m_name;
    }

    protected String getStatus()
    {
        return m_status;
    }

    protected String getData()
    {
        return m_data.toString();
    }

    public void overrideStartTime(long time)
    {
        m_timeOfDay.setTime(time);
    }

    public long getTime()
    {
        return m_timeOfDay.getTime();
    }

    /**
     * Sends at most once; a second call returns at once. The flag is set only after
     * privSendImmediate returns, so if sending throws, the activity stays open. An activity still
     * named "unset" is counted here, because no name was counted for it earlier.
     */
    protected void completed()
    {
        if (m_completed) {
            return;
        }
        privSendImmediate(m_class, m_timeOfDay, m_type, m_name, m_status, m_data);
        m_completed = true;
        
      //increment CAL SPI log for the total number
        if ("unset".equals(m_name)) {
            s_calSpiMonitor.addNumTotal(m_class, m_type, m_name);
        }
    }
    
    /**
     * Send Activity without parents.  Used for sending Events and "completed" transactions.
     * 
     */
    protected static void privSendImmediate(String messageClass, CalTimeOfDay time, String type,
    		String name, String status, CharSequence data)
    {

    	// Autoflush transactions on the current CAL transaction tree before sending the Activity
    	CalTransactionHelper.flushCurrentImpl();
    	
        CalServiceFactory.getCalService().write(
            CalMessageHelper.buildMessage(messageClass, time, type, name, status, data));
        // Any status other than "0" marks the whole transaction tree as failed.
        if (!"0".equals(status)) {
            LoggingContext.setFailureOnCalTransactionTree();
        }
    }

    /**
     * Sends a separate event of type "CAL", name "BadInstrumentation" and status
     * "AlreadyCompleted". It carries this activity's class, start time, type and name, plus the
     * called method and its argument. Because that status is not "0", the event also counts a
     * failure and flags the transaction tree.
     */
    private void alreadyCompleted(String function, CharSequence arg)
    {
        // If it's already completed, the caller has not instrumented properly, so log an event here
        CalEventImpl event = new CalEventImpl(
            "CAL", "BadInstrumentation", "AlreadyCompleted", "");
        event.addData("Class", m_class);
        event.addData("When", m_timeOfDay.asString());
        event.addData("Type", m_type);
        event.addData("Name", m_name);
        event.addData("Func", function);
        event.addData("Arg", String.valueOf(arg));
        event.completed();
    }

}
