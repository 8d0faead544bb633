package com.ebay.af.common.types;

import com.ebay.kernel.message.BaseMessageText;

/**
 * Message text definitions for the money and currency message catalog.
 */
public class MessageText extends BaseMessageText {

    public Object[][] getContents() { return m_Contents; }

    /**
     * Each key must equal its MessageId constant.
     */
    static private final Object[][] m_Contents = {

            { MessageId.INVALID_MONEY_OBJECT,
                "Cannot compare Money with an object of class {0}" },

            { MessageId.INVALID_CURRENCY,
                "Invalid currency: {0}; other operand currency: {1}" },

            { MessageId.MONEY_EXCHANGE_NOT_INITIALIZED,
                "No MoneyExchange has been set; call Money.setMoneyExchange before converting" },
    };
}
