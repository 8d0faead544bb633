package com.ebay.kernel.initialization;

import com.ebay.kernel.message.BaseMessageId;

/**
 * Message IDs used by the initialization code. The texts are in
 * {@link MessageText}.
 */
public interface MessageId extends BaseMessageId
{
    /**
     * Every ID starts with this package name, e.g.
     * "com.ebay.kernel.initialization.ParallelWorkException".
     */
    String PACKAGE = MessageId.class.getPackage().getName() + ".";
    String EXCEPTION_OCCURED_DURING_INITIALIZATION = PACKAGE + "ExceptionOccuredDuringInitialization";
    String PARALLEL_WORK_EXCEPTION = PACKAGE + "ParallelWorkException";
}
