package com.ebay.kernel.initialization;

import com.ebay.kernel.message.BaseMessageText;

/**
 * Provides a Message Text for each MessageId in {@link com.ebay.kernel.initialization.MessageId}
 */
public class MessageText extends BaseMessageText {

    /**
     * Each ID of MessageId needs a row here. {0} takes the first argument of the message.
     */
    private static final Object[][] m_Contents = {
       {MessageId.EXCEPTION_OCCURED_DURING_INITIALIZATION, "Exception occurred during initialization: {0}"}
      ,{MessageId.PARALLEL_WORK_EXCEPTION, "Work started in parallel during initialization failed: {0}"}
    };

    /**
    * Provides the MessageId/MessageText key/value pairs.
    */
    @Override
    public Object[][] getContents() {
        return m_Contents;
    }
}
