package com.ebay.kernel.service.invocation.transport;

/**
 * A pooled thread that runs one connect attempt at a time.
 */
public interface ConnectionThread
{
   /**
    * Hands a connect attempt to the thread and wakes it; null lets an idle thread end.
    */
   public void setRunner(Runnable runner);
}
