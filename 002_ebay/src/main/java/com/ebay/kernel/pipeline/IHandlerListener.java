package com.ebay.kernel.pipeline;

import com.ebay.kernel.pipeline.handler.IHandler;

/**
 * Told before and after a handler runs, for the handlers it is applicable to.
 *
 * @param <C> the context of the handlers
 * @param <H> the handler type
 */
public interface IHandlerListener<C, H extends IHandler<C>>
{
    /**
     * @return true when this listener is to be told about the given handler
     */
    boolean isApplicable( H handler );

    void beforeHandle( HandlerPreExecutionEvent<C, H> event );

    /**
     * Called after the handler ran, whether it completed or threw; the event's exception tells
     * which.
     */
    void afterHandle( HandlerPostExecutionEvent<C, H> event );
}
