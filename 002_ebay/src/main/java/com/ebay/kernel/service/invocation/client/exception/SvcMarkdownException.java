package com.ebay.kernel.service.invocation.client.exception;

import com.ebay.kernel.message.Message;
import com.ebay.kernel.service.invocation.SvcChannelStatus;

/**
 * Raised instead of calling a service whose channel is not marked up.
 */
public class SvcMarkdownException extends BaseClientSideException
{
    private static final long serialVersionUID = 1L;

    private final SvcChannelStatus m_status;

    public SvcMarkdownException(Message message)
    {
        // Delegates with a null status, so getSvcChannelStatus returns null for this form.
        this(message, null);
    }

    public SvcMarkdownException(Message message, SvcChannelStatus status)
    {
        super(message);
        m_status = status;
    }

    public SvcMarkdownException(String message, SvcChannelStatus status)
    {
        // Plain text with no cause; the status may still be null here.
        super(message, null);
        m_status = status;
    }

    /**
     * @return the channel status that refused the call; null when it was not given
     */
    public SvcChannelStatus getSvcChannelStatus()
    {
        return m_status;
    }
}
