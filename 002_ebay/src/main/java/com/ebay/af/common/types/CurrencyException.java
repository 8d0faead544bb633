package com.ebay.af.common.types;

import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.message.Message;

/**
 * Thrown by a {@link MoneyExchange} when it has no exchange rate for a pair of
 * currencies, and passed on by {@link Money#convert(Currency, java.util.Date)}.
 */
public class CurrencyException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a Message; this constructor gives no way to attach a cause.
     */
    public CurrencyException(Message message) {
        super(message);
    }
}
