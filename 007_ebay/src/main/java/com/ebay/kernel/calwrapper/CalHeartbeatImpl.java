/*
 * Sends a heartbeat with message class "H". CalActivityImpl keeps the state, does the counting and
 * sends the message. This class adds public wrappers over those protected setters and getters.
 */
package com.ebay.kernel.calwrapper;

class CalHeartbeatImpl extends CalActivityImpl implements CalHeartbeat
{
    protected CalHeartbeatImpl(String type, String name, String status, String data)
    {
        super("H", type, name, status, data);
    }

    protected CalHeartbeatImpl(String type)
    {
        super("H", type);
    }

    public void completed()
    {
        super.completed();
    }

    /**
     * The status is set before completing, so it takes effect only if the current status is still
     * "0".
     */
    public void completed(String status)
    {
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
        if (nameValuePairs == null || nameValuePairs.length() <= 0)
            return;
        
        // A subsequence of the full length holds the same characters; thanks to the check above,
        // empty input returns here without reaching the completion check.
        super.addData(nameValuePairs.subSequence(0,nameValuePairs.length()));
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
}
