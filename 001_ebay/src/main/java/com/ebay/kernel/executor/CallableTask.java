package com.ebay.kernel.executor;

import java.util.concurrent.Callable;

/**
 * This interface describes a callable task which supports getting the task name.
 * 
 * @param <V> Return type of this callable task.
 */
public interface CallableTask<V> extends Callable<V>, NamedTask
{

}
