package com.ebay.af.common.types;

import com.ebay.kernel.message.BaseMessageId;

/**
 * Message identifier constants for the money and currency message catalog.
 */
public interface MessageId extends BaseMessageId {
    /**
     * Each ID is the package name plus a dot, e.g. "com.ebay.af.common.types.INVALID_CURRENCY".
     */
    public static final String PACKAGE = MessageId.class.getPackage().getName() + ".";

    /** {0} is the class of an object compared with a Money */
    public static final String INVALID_MONEY_OBJECT = PACKAGE + "INVALID_MONEY_OBJECT";

    /** {0} is the currency (or "null"), {1} the other operand's currency when they differ */
    public static final String INVALID_CURRENCY = PACKAGE + "INVALID_CURRENCY";

    /** Money.convert was called before Money.setMoneyExchange */
    public static final String MONEY_EXCHANGE_NOT_INITIALIZED = PACKAGE + "MONEY_EXCHANGE_NOT_INITIALIZED";
}
