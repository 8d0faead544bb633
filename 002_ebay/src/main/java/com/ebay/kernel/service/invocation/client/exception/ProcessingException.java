package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.Message;

/**
 * Raised when a body reader aborts the processing of a response body.
 */
public class ProcessingException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    /**
     * No cause is kept; the reason for the abort lives only in the message.
     */
    public ProcessingException(Message message)
    {
        super(message);
    }}
