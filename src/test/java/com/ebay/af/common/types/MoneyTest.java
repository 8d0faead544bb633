/*
 * Tests Money arithmetic and rounding to each currency's minor units, Currency lookup by code and
 * by ISO 4217 number, and Java serialization. It also tests conversion through the exchange set
 * with the static Money.setMoneyExchange. The conversion test first expects
 * InitializationException while no exchange is set. The @After method therefore sets the exchange
 * back to null, so each test starts without one.
 */
package com.ebay.af.common.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

/**
 * Job U1: Money arithmetic and rounding per Currency, currency lookup by code, and conversion
 * through the MoneyExchange plugged into Money. The program ships no MoneyExchange, so the test
 * plugs in a one-rate table.
 */
public class MoneyTest {

    @After
    public void unplugExchange() {
        // The exchange is static, so without this reset a plugged table would carry over into
        // later tests.
        Money.setMoneyExchange(null);
    }

    @Test
    public void arithmeticAndRoundingFollowTheCurrency() {
        Money price = new Money(12.345, Currency.USD);
        // 1234.5 cents rounds half away from zero, also when negative
        assertEquals(1235L, price.getValueInMinorUnits());
        // Negating gives -1234.5 cents, which also rounds away from zero to -1235.
        assertEquals(-1235L, price.negate().getValueInMinorUnits());
        assertEquals(12.35, Money.roundToCurrency(price).doubleValue(), 0.0);
        // To one decimal, 12.345 becomes 12.3. The second decimal, 4, rounds down.
        assertEquals(12.3, Money.roundToImpliedDecimals(price, 1).doubleValue(), 0.0);

        // yen has no minor units, dinar has three
        assertEquals(1235.0, Money.roundToCurrency(new Money(1234.5, Currency.JPY)).doubleValue(), 0.0);
        // Yen has zero decimals, so 1234.5 rounds up to 1235 units.
        assertEquals(1235L, new Money(1234.5, Currency.JPY).getValueInMinorUnits());
        // Dinar has three decimals: 1234.5675 becomes 1234567.5 thousandths, which rounds to
        // 1234568.
        assertEquals(1234568L, new Money(1234.5675, Currency.KWD).getValueInMinorUnits());

        // 12.345 plus 0.655 is 13.0, and times 3 that is 39.0.
        Money total = price.add(new Money(0.655, Currency.USD)).multiply(3);
        assertEquals(39.0, total.doubleValue(), 0.0);
        assertEquals(new Money(13.0, Currency.USD), total.divide(3));
        assertEquals(-1, price.compareTo(total));
        // A result of zero comes back as the shared zero instance of the currency, so assertSame
        // holds.
        assertSame(Money.zeroValue(Currency.USD), total.subtract(39.0));
        // Dividing Money by Money gives a plain ratio: 39.0 / 13.0 = 3.0.
        assertEquals(3.0, total.divide(new Money(13.0, Currency.USD)), 0.0);

        // Adding amounts in different currencies throws MoneyException, and its message names the
        // foreign code.
        try {
            price.add(new Money(1.0, Currency.EUR));
            fail("amounts in two currencies were added");
        } catch (MoneyException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("EUR"));
        }
    }

    @Test
    public void currencyIsFoundByCodeAndSurvivesSerialization() throws Exception {
        assertSame(Currency.EUR, Currency.findCurrency("EUR"));
        assertSame(Currency.EUR, Currency.findByIso4217DigitCode(978));
        assertSame(Currency.JPY, Currency.findCurrency(Currency.JPY.getCurrencyId()));
        // The code lookup is case-sensitive, so a lowercase code finds nothing.
        assertEquals(null, Currency.findCurrency("eur"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new Money(7.25, Currency.EUR));
        out.close();
        // After the round trip the currency is the same EUR constant, not a copy.
        Money back = (Money) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(new Money(7.25, Currency.EUR), back);
        assertSame(Currency.EUR, back.getCurrency());
    }

    @Test
    public void convertsThroughThePluggedExchange() throws Exception {
        Money tenDollars = new Money(10.0, Currency.USD);
        try {
            tenDollars.convert(Currency.EUR);
            fail("converted without a MoneyExchange");
        } catch (InitializationException expected) {
            // no exchange set yet
        }

        // A one-element array lets the anonymous exchange record the date it was asked about.
        final Date[] asked = new Date[1];
        Money.setMoneyExchange(new MoneyExchange() {
            public double getActualExchangeRate(Date when, Currency from, Currency to) throws CurrencyException {
                asked[0] = when;
                if (from == Currency.USD && to == Currency.EUR) {
                    return 0.9;
                }
                // Only USD to EUR has a rate; every other pair fails.
                throw new CurrencyException(new Message(MessageId.INVALID_CURRENCY,
                        new Object[] {from.getCode(), to.getCode()}));
            }
        });

        Date when = new Date(0L);
        // 10.0 at a rate of 0.9 gives 9.0 EUR.
        Money euros = tenDollars.convert(Currency.EUR, when);
        assertEquals(new Money(9.0, Currency.EUR), euros);
        // The date given to convert reaches the exchange unchanged.
        assertSame(when, asked[0]);
        // Converting to the same currency returns the very same instance.
        assertSame(tenDollars, tenDollars.convert(Currency.USD));
        try {
            // EUR to USD has no rate in the table, so the exchange's CurrencyException reaches the
            // caller.
            euros.convert(Currency.USD);
            fail("converted without a rate");
        } catch (CurrencyException expected) {
            // the exchange's failure reaches the caller
        }
    }
}
