package com.ebay.kernel.executor;

/**
 * Interface for runnable tasks.
 *
 */
public interface RunnableTask extends Runnable, NamedTask { }
