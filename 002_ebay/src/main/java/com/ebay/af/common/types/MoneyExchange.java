package com.ebay.af.common.types;

import java.util.Date;

/**
 * Source of exchange rates between currencies. An implementation is plugged in
 * with {@link Money#setMoneyExchange(MoneyExchange)}; {@link Money#convert(Currency, Date)}
 * multiplies the amount by the rate it returns.
 */
public interface MoneyExchange {

    /**
     * Gets the rate to convert an amount in one currency to another, at a given time.
     *
     * @param when the date the rate applies to
     * @param fromCurrency the currency of the amount
     * @param toCurrency the currency to convert to
     * @return the number of toCurrency major units per fromCurrency major unit
     * @throws CurrencyException if no exchange rate could be found
     */
    public double getActualExchangeRate(Date when, Currency fromCurrency, Currency toCurrency)
            throws CurrencyException;
}
