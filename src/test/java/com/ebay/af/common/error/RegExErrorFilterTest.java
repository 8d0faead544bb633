package com.ebay.af.common.error;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job U3: RegExErrorFilter selects errors whose full name (namespace and name) matches the
 * whole pattern.
 */
public class RegExErrorFilterTest {

    private static ErrorObject error(final String fullName) {
        return new ErrorObject() {
            public ErrorId getId() {
                return new ErrorId() {
                    public String getFullName() {
                        return fullName;
                    }
                };
            }
        };
    }

    @Test
    public void matchesTheWholeFullName() {
        // MATCH_DOT_ANY comes after the escaped namespace. The asserts below show that the match
        // is anchored at the start and needs a dot after the namespace.
        ErrorFilter paymentErrors = new RegExErrorFilter("com\\.ebay\\.payment" + RegExErrorFilter.MATCH_DOT_ANY);
        assertTrue(paymentErrors.matches(error("com.ebay.payment.CARD_DECLINED")));
        // a substring match is not enough, nor is the namespace without a dot after it
        assertFalse(paymentErrors.matches(error("legacy.com.ebay.payment.CARD_DECLINED")));
        assertFalse(paymentErrors.matches(error("com.ebay.paymentX")));
        // A null error is not matched; it does not throw.
        assertFalse(paymentErrors.matches(null));

        assertTrue(new RegExErrorFilter(RegExErrorFilter.MATCH_ALL).matches(error("any.NAME")));
    }
}
