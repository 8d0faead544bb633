package com.ebay.kernel.calwrapper;

/**
 * A CAL event: something that happened at one moment, with a type, name, status and data. It is
 * written when completed. Create one with {@link CalEventFactory}.
 */
public interface CalEvent extends CalActivity {

    /**
     * Write the event.
     */
    public void completed();

    /**
     * Set the status and write the event.
     */
    public void completed(String status);

    public void setName(String name);

    /**
     * Set the status; "0" means success, anything else failure.
     */
    public void setStatus(String status);

    /**
     * @deprecated use {@link #addData(CharSequence)}
     */
    @Deprecated
    public void addData(String nameValuePairs);

    /**
     * Append URI encoded name=value pairs, joined to earlier data with '&amp;'.
     */
    public void addData(CharSequence nameValuePairs);

    /**
     * @deprecated use {@link #addData(String, CharSequence)}
     */
    @Deprecated
    public void addData(String name, String value);

    /**
     * Append one name=value pair.
     */
    public void addData(String name, CharSequence value);

    public String getType();

    public String getName();

    public String getStatus();

    public String getData();
}
