package com.ebay.kernel.pipeline;

import com.ebay.kernel.pipeline.handler.IHandler;

import java.util.EventObject;

/**
 * Sent to an IHandlerListener before a handler runs; the source is the handler.
 *
 * @param <C> the context of the handler
 * @param <H> the handler type
 */
public class HandlerPreExecutionEvent<C, H extends IHandler<C>> extends EventObject
{
    private static final long serialVersionUID = 1L;

    public HandlerPreExecutionEvent( H handler )
    {
        super(handler);
    }

    @SuppressWarnings("unchecked")
    @Override
    public H getSource()
    {
        // The cast holds because the constructor accepts only an H; it narrows EventObject's
        // Object return for listeners.
        return (H) super.getSource();
    }
}
