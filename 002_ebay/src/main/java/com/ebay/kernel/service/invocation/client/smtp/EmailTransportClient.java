package com.ebay.kernel.service.invocation.client.smtp;

import java.util.List;

/**
 * A client that delivers mail, with handlers notified around each delivery.
 */
public interface EmailTransportClient
{
    /**
     * Adds a handler; a handler already registered is not added again.
     */
    public void registerHandler(SmtpSvcInvocationHandler handler);

    /**
     * Removes a handler added with registerHandler.
     */
    public void removehandler(SmtpSvcInvocationHandler handler);

    /**
     * @return the registered handlers
     */
    public List<? extends SmtpSvcInvocationHandler> getHandlers();
}
