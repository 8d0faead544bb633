package com.ebay.af.common.types;

import com.ebay.kernel.exception.BaseRuntimeException;
import com.ebay.kernel.message.Message;

/**
 * Thrown by {@link Money} for a missing currency, a currency mismatch between
 * two operands, or a comparison with an object that is not Money.
 */
public class MoneyException extends BaseRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a Message; this constructor gives no way to attach a cause.
     */
    public MoneyException(Message message) {
        super(message);
    }
}
