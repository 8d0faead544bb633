package com.ebay.kernel.pipeline;

import com.ebay.kernel.pipeline.handler.IHandler;

import java.util.EventObject;

/**
 * Sent to an IHandlerListener after a handler ran; the source is the handler, and the exception
 * is what the handler threw, or null when it completed normally.
 *
 * @param <C> the context of the handler
 * @param <H> the handler type
 */
public class HandlerPostExecutionEvent<C, H extends IHandler<C>> extends EventObject
{
    private static final long serialVersionUID = 1L;

    /**
     * Transient, as the source of any EventObject is, so a deserialized event returns null here
     * even when the handler threw.
     */
    private final transient Throwable m_exception;

    public HandlerPostExecutionEvent( H handler, Throwable exception )
    {
        super(handler);
        m_exception = exception;
    }

    @SuppressWarnings("unchecked")
    @Override
    public H getSource()
    {
        // The cast holds because the only constructor takes an H as the source.
        return (H) super.getSource();
    }

    /**
     * @return what the handler threw, or null
     */
    public Throwable getException()
    {
        return m_exception;
    }
}
