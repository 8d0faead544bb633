package com.ebay.kernel.cal;

/**
 * A CAL (central application logging) service: the sink that every CAL transaction, event,
 * heartbeat and SQL statement of the process is written to. The process-wide instance is held by
 * {@link CalServiceFactory}.
 */
public interface ICalService {

    /**
     * Write one message.
     *
     * @param message the message to write
     * @return true if the message was written (or handed on for writing)
     */
    public boolean write(ICalMessage message);

    /**
     * Hash the given SQL statement and make sure the service knows the statement under that
     * hash, so that later messages can refer to it by id.
     *
     * @param sql the SQL statement
     * @return the hash of the statement, or -1 if nothing was hashed
     */
    public long hashSqlStatement(String sql);

    /**
     * @return the CAL thread id of the calling thread
     */
    public int getCalThreadId();

    /**
     * @return a high resolution timer for this platform
     */
    public ICalHighResTimer getTimer();

    /**
     * @return true if the service is set up to write messages
     */
    public boolean isLoaded();

    /**
     * Update the XSL build label sent in the header of each connection.
     *
     * @param value the new label
     */
    public void updateXslLabel(String value);

    /**
     * Disconnect from wherever the messages go and release the resources of the service.
     */
    public void disconnect();
}
