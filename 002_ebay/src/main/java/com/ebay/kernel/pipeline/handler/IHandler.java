package com.ebay.kernel.pipeline.handler;

/**
 * A unit of work of a pipeline, run on a context of type C. Handlers are kept in a
 * HandlerManager, which finds them by their id.
 *
 * @param <C> the context the handler works on
 */
public interface IHandler<C>
{
    /**
     * @return the id of this handler
     */
    HandlerId getId();
}
