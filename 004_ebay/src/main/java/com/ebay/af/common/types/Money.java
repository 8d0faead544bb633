package com.ebay.af.common.types;

import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.message.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A monetary amount represented internally by an integer stored in a
 * <code>long</code>. The class is immutable and thread-safe.
 */
public final class Money implements Comparable, Serializable
{
    /**
     * Pins the serialized form; writeObject/readObject define the stream layout, so changing
     * either needs a new UID.
     */
    private static final long serialVersionUID = -8914401666175320208L;

    //--------------------------------------------------------------------------
    //                      Private Members/Const/
    //--------------------------------------------------------------------------

    // The internal representation of this Money is in terms of MONEY_INTERNAL_DECIMAL
    public static final int MONEY_INTERNAL_DECIMAL = 6;

    private final static int m_radix = 10;
    /**
     * Must equal m_radix to the power MONEY_INTERNAL_DECIMAL; every scaling below assumes 10^6
     * internal units per major unit.
     */
    private final static int m_amplifier = 1000000;

    private static volatile MoneyExchange s_moneyExchange = null;

    /**
     * Example: 12.34 major units is stored as 12340000.
     */
    private long     m_internalValue; // in minor units, 1/(10**MONEY_INTERNAL_DECIMAL) major units.
    private Currency m_currency;

    private static final Map<Currency, Money> m_zeroMonies;
    private static final Map<Currency, Money> m_oneMonies;
    /**
     * Pre-builds one shared zero and one shared one instance per known currency; valueOf and
     * zeroValue hand these out instead of allocating.
     */
    static
    {
        Iterator currencies = Currency.iterator();
        m_zeroMonies = new HashMap<Currency, Money>();
        m_oneMonies = new HashMap<Currency, Money>();
        Currency currency;
        while(currencies.hasNext())
        {
            currency = (Currency)currencies.next();
            m_zeroMonies.put(currency, new Money(0.0, currency));
            m_oneMonies.put(currency, new Money(1.0, currency));
        }
    }

    //--------------------------------------------------------------------------
    //                               Construction
    //--------------------------------------------------------------------------

    private Money(long internalValue, Currency currency)
    {
        // Rejects a null currency, so every instance has one and equals, hashCode and sameCurrency
        // can dereference it.
        checkCurrency(currency);
        this.m_internalValue = internalValue;
        this.m_currency = currency;
    }

    public Money(double amount, Currency currency)
    {
        checkCurrency(currency);
        this.m_currency = currency;
		// Example: 1.5 becomes 1500000; values beyond about 9.2e12 major units cannot fit the
		// long.
		this.m_internalValue = shiftToLong(amount);
    }

	/**
	 * Set the exchange rate provider.
	 */
	public static void setMoneyExchange(MoneyExchange moneyExchange)
	{
		s_moneyExchange = moneyExchange;
	}

    /**
     * Only zero is shared here; any other value gets a fresh instance.
     */
    private static Money valueOf(long val, Currency currency)
    {
        if(val == 0)
            return zeroValue(currency);
        return new Money(val, currency);
    }

    public static Money valueOf(double val, Currency currency)
    {
        // Raw bits are zero only for +0.0, so -0.0 is not matched here; it still gives internal
        // value 0 through the constructor.
        if(Double.doubleToRawLongBits(val) == 0)
            return zeroValue(currency);
        else if(Double.doubleToRawLongBits(val - 1) == 0)
        {
            Money m = m_oneMonies.get(currency);
            // Null for a currency not listed by Currency.iterator() at class load; falls through
            // to a new instance.
            if(m != null)
                return m;
        }
        return new Money(val, currency);
    }

    public static Money zeroValue(Currency currency)
    {
        Money m = m_zeroMonies.get(currency);
        if(m != null)
            return m;
        // Covers currencies absent from the pre-built map.
        return new Money(0, currency);
    }

	/**
	 * Sums through doubles, so the result is rounded once to internal units; null elements are
	 * skipped and a null or empty list gives zero. Element currencies are not checked against the
	 * given currency.
	 */
	public static Money sum(List<Money> amounts, Currency currency)
	{
		double totalAmount = 0;
		if (amounts == null || amounts.size() == 0)
            return new Money(totalAmount, currency);
		for (Money money : amounts)
			if (money != null)
				totalAmount += money.doubleValue();
        return new Money(totalAmount, currency);
	}

    //--------------------------------------------------------------------------
    //                        Public Instance Methods
    //--------------------------------------------------------------------------

    /**
     * Return the absolute value of the amount.
     *
     * @return a  Money object representing the absolute value of this amount.
     */
    public Money absolute()
    {
        // Zero is not positive, so it goes through negate, which returns the shared zero for 0.
        if (isPositive())
		    return this;

        return negate();
    }

    public Currency getCurrency()
    {
        return m_currency;
    }

    public Money add(Money other)
    {
        sameCurrency(other);
        // Long addition is unchecked and wraps on overflow.
        return valueOf(m_internalValue + other.m_internalValue, m_currency);
    }

    public Money add(double amount)
    {
        return valueOf(m_internalValue + shiftToLong(amount), m_currency);
    }

    public Money subtract(Money other)
    {
        sameCurrency(other);
        return valueOf(m_internalValue - other.m_internalValue, m_currency);
    }

    public Money subtract(double amount)
    {
        return valueOf(m_internalValue - shiftToLong(amount), m_currency);
    }

    public Money multiply(int factor)
    {
        // Overflow wraps silently; for example 10^13 major units times 10^4 exceeds
        // Long.MAX_VALUE.
        return valueOf(m_internalValue * factor, m_currency);
    }

    public Money multiply(double factor)
    {
        return valueOf(round(m_internalValue * factor), m_currency);
    }

    public Money divide(int divisor)
    {
        // Integer division truncates toward zero, for example 7 internal units / 2 gives 3; a zero
        // divisor throws ArithmeticException.
        return valueOf(m_internalValue / divisor, m_currency);
    }

    public Money divide(double divisor)
    {
        // Rounded half away from zero, so 7 / 2.0 gives 4 and -7 / 2.0 gives -4.
        return valueOf(round(m_internalValue / divisor), m_currency);
    }

    public double divide(Money divisor)
    {
        sameCurrency(divisor);
        // Returns a plain ratio, not Money; a zero divisor gives Infinity or NaN, not an
        // exception.
        return (double)m_internalValue / (double)divisor.m_internalValue;
    }

    public Money negate()
    {
        return valueOf(-m_internalValue, m_currency);
    }

    /**
     * Return the internal value of this amount in minor units (e.g. cents).
     * 
     * @return a <code>long</code> value representing this
     * Money object's internal value in minor units.
     */
    public long getValueInMinorUnits()
    {
        // Factor is 10^(6 - decimals); for two decimals it is 10000, so 12340000 becomes 1234
        // minor units. More than six decimals would drive the factor to 0.
        int factor = m_amplifier;
        for (int i = m_currency.getDecimals(); i > 0; --i)
            factor /= m_radix;
        return round((double)m_internalValue / (double)factor);
    }

    /**
     * Round the supplied <code>Money</code> amount to the number of decimals
     * of its currency and return.
     *
     * @param amount The <code>Money</code> amount to round
     * @return The rounded <code>Money</code> amount.
     */
    public static Money roundToCurrency(Money amount)
    {
        int factor = m_amplifier;
        for (int i = amount.m_currency.getDecimals(); i > 0; --i)
            factor /= m_radix;
        // Already on the currency's grid; returning the same instance avoids allocation.
        if (amount.m_internalValue % factor == 0)
            return amount;
        // Example with two decimals: 12345678 / 10000 = 1234.5678 rounds to 1235, giving 12350000.
        return valueOf(factor * round((double)amount.m_internalValue / (double)factor), amount.m_currency);
    }

    /**
     * Return the whole number, in major units (e.g. dollars) of this amount.
     * This value is the major unit amount that are underlying this monetary
     * amount.
     * 
     * @return a <code>long</code> value representing this
     * Money object's internal value in major units.
     */
    public long getWholeNumberInMajorUnits()
    {
        // Truncates toward zero, so -1.5 gives -1.
        return m_internalValue / m_amplifier;
    }

    /**
     * Return the value of this Money object as a double.
     * 
     * @return a <code>double</code>; the numeric value represented by this 
     * object as a double.
     *
     * <b>Note:</b> Users of <code>Money</code> should prefer the methods
     * that deal with this object's internal long value. This method should
     * only be used for reporting purposes, as the precision of the double
     * returned is undefined.
     */
    public double doubleValue()
    {
        return (double)m_internalValue / (double)m_amplifier;
    }

    /**
     * Return the value of this Money object's internal long value.
     * 
     * @return a <code>long</code>; the numeric internal value represented by this 
     * object as a long.
     *
     */
    public long getInternalValue()
    {
        return m_internalValue;
    }

    /**
     *  Compare this monetary amount to another.
     * 
     * @return 1 if this object represents a numeric value larger than the argument, 
     * 0 if this object represents a numeric value equal to the argument, 
     * -1 if this object represents a numeric value smaller than the argument.
     * 
     * @throws MoneyException If this Money object's currency is not the 
     * same as the argument's currency.
     */
    public int compareTo(Money other)
    {
        sameCurrency(other);
        // Explicit comparisons rather than subtraction, so the result cannot overflow.
        return (m_internalValue < other.m_internalValue) ? -1
             : ((m_internalValue == other.m_internalValue) ? 0
                : 1);
    }
    
    /**
     *  Compare this monetary amount to another     
     * 
     * @return 1 if this object represents a numeric value larger than the argument, 
     * 0 if this object represents a numeric value equal to the argument, 
     * -1 if this object represents a numeric value smaller than the argument.
     * 
     * @throws MoneyException If this Money object's currency is not the 
     * same as the argument's currency or if the argument is not a Money object.
     * This method satisfies the Comparable interface.
     */    
    public int compareTo(Object other)
    {
        if(!(other instanceof Money))
        {
            // A null argument throws NullPointerException here, not MoneyException.
            String params[] = {other.getClass().getName()};
            throw new MoneyException(new Message(MessageId.INVALID_MONEY_OBJECT,
                    params));
        }
        return compareTo((Money) other);
    }

    //--------------------------------------------------------------------------
    //              Current State Interrogation
    //--------------------------------------------------------------------------

    /**
     * Is this monetary amount empty?
     * 
     * @return <code>true</code> if the value of this monetary object is zero,
     * <code>false</code> otherwise.
     */
    public boolean isZero()
    {
        return m_internalValue == 0;
    }

    /**
     * Is this monetary amount positive?
     * 
     * @return <code>true</code> if the value of this monetary object is greater
     * than zero, <code>false</code> otherwise.
     */
    public boolean isPositive()
    {
        return m_internalValue > 0;
    }

    /**
     * Is this monetary amount negative?
     * 
     * @return <code>true</code> if the value of this monetary object is less
     * than zero, <code>false</code> otherwise.
     */
    public boolean isNegative()
    {
        return m_internalValue < 0;
    }

    //
    // Interrogate state of the amount
    //

    /**
     * Is this monetary amount a whole number of major units?
     * (e.g. no cents-component?)
     * 
     * @return <code>true</code> if the value of this monetary object is a whole
     * number, <code>false</code> otherwise.
     */
    public boolean isWholeNumberInMajorUnits()
    {
        return m_internalValue % m_amplifier == 0;
    }
    
    /**
     * @return <code>true</code> if the value and currency of this monetary object
     * are equal to those of the parameter, <code>false</code> otherwise.
     *
     * @param other another Money object to compare <code>this</code> to for equality
     */
    public boolean equals(Object other)
    {
        boolean isOK = false;
        if (other != null)            
        {         
            if(other instanceof Money)
            {
                Money otherMoney = (Money) other;
                isOK = ((m_internalValue == otherMoney.m_internalValue) 
                        && (m_currency == otherMoney.m_currency));
            }
        }                
        return isOK;        
    }
    
    /**
     *  Get the hash code of this object.
     * 
     * @return an int value that is the hash code for this object.
     *  
     * @see java.lang.Object#hashCode() Object.hashCode()
     */
    public int hashCode()
    {
        // Folds both halves of the long together, matching Long.hashCode, then mixes in the
        // currency so it stays consistent with equals.
        return ((int) m_internalValue) ^ ((int) (m_internalValue >> 32)) ^ m_currency.hashCode();
    }

    /**
     * Retrieve the radix (base) number
     * 
     * @return an int; the radix.
     */
    public static int getRadix()
    {
        return m_radix;
    }
    
    //
    // Text conversion.
    //

    /**
     * Return the value of this monetary object in minor units as text.
     * @return a String denoting the printing form of this monetary object.
     */
    public String toString()
    {
        // Prints minor units with no currency and no decimal point, for example "1234".
        return Long.toString(getValueInMinorUnits());
    }

    /**
     * Return currency symbol of the internal value of this monetary object.
     * @return a String denoting the currency symbol for this monetary object.
     */
    public String getCurrencySymbol()
    {
        return m_currency.getSymbol();
    }

    //--------------------------------------------------------------------------
    //                  Private Instance Methods
    //--------------------------------------------------------------------------

    private static long shiftToLong(double amount)
    {
        amount = amount * (double)m_amplifier;
        return round(amount);
    }

    private static void checkCurrency(Currency theCurrency)
    {
        if (theCurrency == null)
        {
            String params[] = { "null" };
            throw new MoneyException(new Message(MessageId.INVALID_CURRENCY,
                    params));
        }
    }

    private void sameCurrency(Money other)
    {
        // Identity comparison, consistent with equals.
        if (other.m_currency != m_currency)
        {
            String params[] = { m_currency.toString(),
                    other.m_currency.toString() };
            throw new MoneyException(new Message(MessageId.INVALID_CURRENCY,
                    params));
        }
    }

    // Custom serialization: the currency is written as its three-character code
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeLong(m_internalValue);
        String code = m_currency.getCode();
        // Each char is written as a single byte, so the code must be three single-byte characters.
        out.writeByte(code.charAt(0));
        out.writeByte(code.charAt(1));
        out.writeByte(code.charAt(2));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        m_internalValue = in.readLong();
        char [] array = new char[3];
        array[0] = (char)in.readByte();
        array[1] = (char)in.readByte();
        array[2] = (char)in.readByte();
        // Resolves back to the shared instance so the identity comparisons in equals and
        // sameCurrency keep working after deserialization.
        m_currency = Currency.findCurrency(new String(array));
        if (m_currency == null)
        {
            throw new IllegalStateException();
        }
    }

    private static long round(double value)
    {
        // Math.round rounds halves toward positive infinity, so it is applied to the magnitude;
        // this makes halves round away from zero in both directions: 2.5 gives 3 and -2.5 gives
        // -3.
        return value >=0 ? Math.round(value) : -Math.round(Math.abs(value));
    }


	//--------------------------------------------------------------------------
	//
	//                   Conversion
	//
	//--------------------------------------------------------------------------

	/**
	 * @param toCurrency The currency to which this Money amount should be converted.
	 * @return The converted Money amount, or <code>this</code> if the amount is already in the
	 * requested currency.
	 * @throws CurrencyException Thrown if no exchange rate could be found
	 * @throws InitializationException if no MoneyExchange has been set.
	 */
	public Money convert(Currency toCurrency) throws CurrencyException
	{
		return convert(toCurrency, new Date());
	}

	/**
	 * @param toCurrency The currency to which this Money amount should be converted.
	 * @param when The date to use when searching for an exchange rate.
	 * @return The converted Money amount, or <code>this</code> if the amount is already in the
	 * requested currency.
	 * @throws CurrencyException Thrown if no exchange rate could be found
	 */
	public Money convert(Currency toCurrency, Date when) throws
	 CurrencyException, InitializationException
	{
		if (s_moneyExchange == null)
			throw new InitializationException(
			 new Message(MessageId.MONEY_EXCHANGE_NOT_INITIALIZED));

		Currency fromCurrency = this.getCurrency();
		// Same currency returns this unchanged with no lookup or rounding.
		if (fromCurrency.equals(toCurrency))
			return this;

		double amount = this.doubleValue();

		double erate = s_moneyExchange.getActualExchangeRate(when, fromCurrency, toCurrency);
		// Computed in double and then rounded once to internal units by the constructor, so
		// precision is limited by the double product.
		double result = erate * amount;
		return new Money(result, toCurrency);
	}

	/**
	 * Round the supplied <code>Money</code> amount to numDecimals and return.
	 *
	 * @param amount The <code>Money</code> amount to round
	 * @param numDecimals The number of decimals to keep.
	 * @return the rounded value.
	 *
	 */
	public static Money roundToImpliedDecimals(Money amount, int numDecimals)
    {

        // A negative decimal count means no rounding.
        if (numDecimals < 0)
		{
			return amount;
		}
		int factor = m_amplifier;
		for (int i = numDecimals; i > 0; --i)
		{
			factor /= m_radix;
			// Returns unchanged when six or more decimals are asked, since internal precision is
			// already six; for numDecimals 5 the factor reaches 10, and the next step would fall
			// below 10.
			if(factor < m_radix)
				return amount;
		}
        if (amount.m_internalValue % factor == 0)
		{
			return amount;
		}
        // Example with numDecimals 1: factor 100000, 1234567 / 100000 rounds to 12, giving
        // 1200000.
        return valueOf(factor * round((double)amount.m_internalValue / (double)factor), amount.m_currency);
	}
}
