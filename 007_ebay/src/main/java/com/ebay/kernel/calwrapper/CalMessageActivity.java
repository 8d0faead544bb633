package com.ebay.kernel.calwrapper;

/**
 * What the CAL activities that are written as one message (transactions, events, heartbeats)
 * offer: a type, name, status and data, and completion, which writes the message.
 */
public interface CalMessageActivity extends CalActivity {

    /**
     * The name is written with the other fields when the activity completes.
     */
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

    /**
     * Complete the activity and write it.
     */
    public void completed();

    /**
     * These return the fields as they stand so far; fields can still change until completion.
     */
    public String getType();

    public String getName();

    public String getStatus();

    public String getData();
}
