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

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Represents an amount in an explicit currency. Money class is immutable.<p>
 * Money amounts are stored internally as a long with 6 digits
 * after the decimal. Rounding rounds halves away from zero.<p>
 *
 * Money of one currency can be converted to another currency, using
 * {@link #convert(Currency,Date)} and {@link #convert(Currency)}
 * methods, once a {@link MoneyExchange} has been set.
 */
public final class Money implements Comparable, Serializable {

    /**
     * Number of decimals kept in the internal value
     */
    public static final int MONEY_INTERNAL_DECIMAL = 6;

    /**
     * Radix for the internal storage
     */
    private static final int m_radix = 10;     // decimal radix

    /**
     * Scale between major units and the internal value (10 to the power MONEY_INTERNAL_DECIMAL).
     */
    private static final int m_amplifier = 1000000;


    /**
     * MoneyExchange instance to use for currency conversion and exchange rates.
     */
    private static MoneyExchange s_moneyExchange = null;

    /**
     * Money value is stored internally as a long value, which is the
     * major unit amount multiplied by m_amplifier.
     */
    private long m_internalValue;

    /**
     * The currency of this amount
     */
    private Currency m_currency;

    /**
     * Cached zero values per currency
     */
    private static final Map<Currency, Money> m_zeroMonies;

    /**
     * Cached one values per currency
     */
    private static final Map<Currency, Money> m_oneMonies;

    private static final long serialVersionUID = -8914401666175320208L;

    /**
     * static initializer to set up the constants for zero and one money for each currency
     */
    static {
        // Relies on Currency being fully initialized first, since its constants are iterated here.
        Iterator ii = Currency.iterator();
        m_zeroMonies = new HashMap<Currency, Money>();
        m_oneMonies = new HashMap<Currency, Money>();
        while (ii.hasNext()) {
            Currency c = (Currency) ii.next();
            // Calls the public double constructor; valueOf must not be used here because it reads
            // these maps before they are filled.
            m_zeroMonies.put(c, new Money(0.0, c));
            m_oneMonies.put(c, new Money(1.0, c));
        }
    }

    /**
     * private constructor will be called from several factory methods
     * @param moneyAmount internal value amount
     * @param curr valid non-null currency
     */
    private Money(long moneyAmount, Currency curr) {
        checkCurrency(curr);
        m_internalValue = moneyAmount;
        m_currency = curr;
    }

    /**
     * public constructor which takes a double value.
     * @param moneyAmount Major currency unit amount
     * @param curr valid non-null currency
     */
    public Money(double moneyAmount, Currency curr) {
        checkCurrency(curr);
        m_currency = curr;
        // Example: 12.345 major units becomes 12345000 internally.
        m_internalValue = shiftToLong(moneyAmount);
    }


    /**
     * Set the MoneyExchange to use to retrieve the exchange rates
     * @param moneyExchange the MoneyExchange object to use
     */
    public static void setMoneyExchange(MoneyExchange moneyExchange) {
        s_moneyExchange = moneyExchange;
    }

    /**
     * factory method to create a Money object based on its currency and internal value amount.
     * @param moneyAmount internal value amount
     * @param curr valid non-null currency
     */
    private static Money valueOf(long moneyAmount, Currency curr) {
        // Any zero result, including from add or subtract, shares the cached zero instance for its
        // currency.
        if (moneyAmount == 0) {
            return zeroValue(curr);
        }
        else
        {
            return new Money(moneyAmount, curr);
        }
    }

    /**
     * factory method to create a Money object based on its currency and double major currency unit amount.
     * @param moneyAmount Major currency unit amount
     * @param curr valid non-null currency
     */
    public static Money valueOf(double moneyAmount, Currency curr) {
        // Only exactly 0.0 and 1.0 use the caches; other values always create a new object.
        if (moneyAmount == 0.0) {
        // also maps -0.0 to the cached zero value
            return zeroValue(curr);
        } else if (moneyAmount == 1.0) {
        // use the cached one value if available
            Money m = m_oneMonies.get(curr);
            if (m != null) {
                return m;
            }
        }
        return new Money(moneyAmount, curr);
    }

    /**
     * Get the $0 Money value for the given currency
     * @param curr the currency to get the zero Money value for
     * @return a Money $0 value
     */
    public static Money zeroValue(Currency curr) {
        Money m = m_zeroMonies.get(curr);
        if (m != null) {
            return m;
        }
        // Reached only for a currency missing from the cache; a null currency makes the
        // constructor throw.
        return new Money(0L, curr);
    }


    /**
     * Sum a list of Money objects, all valued in the SAME supplied currency
     */
    public static Money sum(List<Money> amounts, Currency curr) {
        // Summing through doubles can lose precision on large totals, unlike adding internal
        // longs. Null elements are skipped, and currencies of the elements are not checked against
        // curr.
        double totalAmount = 0;
        if ((amounts != null) && (amounts.size() != 0)) {
            for (Money money : amounts) {
                if (money != null) {
                    totalAmount += money.doubleValue();
                }
            }
            return new Money(totalAmount, curr);
        } else {
            return new Money(totalAmount, curr);
        }
    }

    /**
     * returns the absolute value of this Money object.
     *
     * @return Money value
     */
    public Money absolute() {
        // Zero is not positive, so it goes through negate, which returns the cached zero.
        if (isPositive()) {
            return this;
        } else {
            return negate();
        }
    }

    /**
     * @return the currency of this amount
     */
    public Currency getCurrency() {
        return m_currency;
    }

    /**
     * Computes the sum of "this" and the given value.
     * The result must be in the same currency as the
     * operands; an exception will be thrown if this is
     * not the case.
     */
    public Money add(Money other) {
        sameCurrency(other);
        // The long addition is not checked for overflow.
        return valueOf(m_internalValue + other.m_internalValue, m_currency);
    }

    public Money add(double val) {
        return valueOf(m_internalValue + shiftToLong(val), m_currency);
    }



    /**
     * Computes the difference between "this" and the given value.
     * The result must be in the same currency as the operands; an
     * exception will be thrown if this is not the case.
     */
    public Money subtract(Money other) {
        sameCurrency(other);
        return valueOf(m_internalValue - other.m_internalValue, m_currency);
    }

    public Money subtract(double val) {
        return valueOf(m_internalValue - shiftToLong(val), m_currency);
    }


    /**
     * Computes a result that is "this" times the given factor.
     *
     * @param factor multiplication factor
     * @return the resultant Money
     */
    public Money multiply(int factor) {
        // The long multiplication is not checked for overflow.
        return valueOf(m_internalValue * factor, m_currency);
    }

    /**
     * Computes a result that is "this" times the given factor
     * which may be a fractional value (discount, markup, etc.).
     * Rounding is on the internal value.
     *
     * @param factor multiplication factor
     * @return the resultant Money
     */
    public Money multiply(double factor) {
        // Example: an internal value of 1000000 times 0.075 gives 75000, or 0.075 major units.
        return valueOf(round((double) m_internalValue * factor), m_currency);
    }

    /**
     * Computes a result that is "this" divided by the given factor.
     * The internal value is truncated by integer division.
     *
     * @param factor division factor
     * @return the resultant Money
     */
    public Money divide(int factor) {
        // Integer division truncates toward zero; a zero factor throws ArithmeticException.
        return valueOf(m_internalValue / factor, m_currency);
    }

    public Money divide(double factor) {
        return valueOf(round((double) m_internalValue / factor), m_currency);
    }

    /**
     * Computes the result of "this" divided by the given value.
     * This is allowed because the result is a ratio, that is, a
     * rational number or just "double".  Both this Money object
     * and the given parameter have to be the same currency.
     * @param divisor
     * @return the result
     */
    public double divide(Money divisor) {
        sameCurrency(divisor);
        double atemp = (double) m_internalValue;
        double btemp = (double) divisor.m_internalValue;
        // A zero divisor gives infinity or NaN instead of throwing.
        return atemp / btemp;
    }



    /**
     * Returns the negative of this objects value
     */
    public Money negate() {
        return valueOf(-m_internalValue, m_currency);
    }

    /**
     * Gets the number of minor currency units. If the currency of 
     * the Money object does not have minor currency units, the 
     * return value is a rounded major currency value.
     */
    public long getValueInMinorUnits() {
        // The factor is 10 to the power (6 minus decimals): 10000 for two decimals, 1000000 for
        // zero decimals.
        int factor =  m_amplifier;
        for (int i = m_currency.getDecimals(); i > 0; i--) {
            factor /= m_radix;
        }
        // Example: internal 12345000 in USD becomes 12345000 / 10000 = 1234.5, which rounds to
        // 1235 cents.
        return round((double) m_internalValue / factor);
    }

    /**
     * contrary to {@link #getValueInMinorUnits}, this method will round
     * this money to the decimal places required by its currency first.
     */
    public static Money roundToCurrency(Money amount)
    {
        int factor =  m_amplifier;

        for (int i = amount.m_currency.getDecimals(); i > 0; i--) {
            factor /= m_radix;
        }

        // Amounts that are already on the currency's grid are returned unchanged, keeping the same
        // instance.
        if (amount.m_internalValue % factor == 0)
            return amount;
        else
            return valueOf(round((double)amount.m_internalValue / factor) * factor, amount.m_currency);
    }


    /**
     * Gets the value of this object, truncated to an integer
     * of Major Currency units.
     */
    public long getWholeNumberInMajorUnits() {
        // Division truncates toward zero, so -1.5 major units gives -1.
        return m_internalValue / m_amplifier;
    }

    /**
     * Converts the Money value to double.
     */
    public double doubleValue() {
        return ((double) m_internalValue) / m_amplifier;
    }

    /**
     * Get the internal value from a Money object.
     */
    public long getInternalValue() {
        return m_internalValue;
    }

    // Comparable interface
    public int compareTo(Money otherAmount) {
        sameCurrency(otherAmount);
        if (m_internalValue < otherAmount.m_internalValue) {
            return -1;
        } else if (m_internalValue == otherAmount.m_internalValue) {
            return 0;
        } else {
            return 1;
        }
    }

    public int compareTo(Object obj) {
        if (!(obj instanceof Money)) {
            String[] params = {obj.getClass().getName()};
            throw new MoneyException(new Message(
                    MessageId.INVALID_MONEY_OBJECT, params));
        }

        Money otherMoney = (Money) obj;
        return compareTo(otherMoney);
    }

    /**
     * @return true if this object is zero
     */
    public boolean isZero() {
        return (m_internalValue == 0L);
    }

    /**
     * @return true if this object is positive
     */
    public boolean isPositive() {
        return (m_internalValue > 0L);
    }

    /**
     * @return true if this object is negative
     */
    public boolean isNegative() {
        return (m_internalValue < 0L);
    }

    /**
     * @return true if there are no decimals in this Money
     */
    @JsonIgnore
    public boolean isWholeNumberInMajorUnits() {
        return ((m_internalValue % m_amplifier) == 0);
    }

    /**
     * Check for equality of money objects. Note that this equality
     * is based on exact representation in internal storage.
     * @param obj The Money object to be compared
     * @return true if equal
     */
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Money) {
            Money t = (Money) obj;
            // Currencies are compared by identity, which works because each currency has one
            // constant instance.
            return m_internalValue == t.m_internalValue && m_currency == t.m_currency;
        } else {
            return false;
        }
    }

    /**
     * Hash code for Money object uses the internal storage value in the result.
     * @return the hash code for the object
     */
    public int hashCode() {
        // Folds both halves of the long together, consistent with equals, which compares value and
        // currency.
        return (int) m_internalValue ^ (int) (m_internalValue >> 32) ^ m_currency.hashCode();
    }

    /**
     * Return the radix
     * @return The radix of the Money object data type.
     */
    public static int getRadix() {
        return m_radix;
    }

    /**
     * @return the minor units value represented as a String
     */
    public String toString() {
        // Shows only the minor-unit count, e.g. "1235", with no symbol or currency code.
        return Long.toString(getValueInMinorUnits());
    }

    /**
     * @return the display symbol of this money's currency
     */
    public String getCurrencySymbol() {
        return m_currency.getSymbol();
    }

    /**
     * Shift a double value to a long adjusted to the internal precision.
     */
    private static long shiftToLong(double moneyAmount) {
        // Scales major units to the internal precision, e.g. 1.5 becomes 1500000.0 before
        // rounding.
        moneyAmount *= m_amplifier;
        return round(moneyAmount);
    }    

    /**
     * check validity of currency. Must be non-null.
     */
    private static void checkCurrency(Currency theCurrency) {
        if (theCurrency == null) {
            String[] params = {"null"};
            throw new MoneyException(new Message(
                    MessageId.INVALID_CURRENCY, params));
        }
    }

    private void sameCurrency(Money otherAmount) {
        if (otherAmount.m_currency != m_currency) {
            // otherAmount must be non-null, or this throws a NullPointerException.
            String[] params = {m_currency.toString(), otherAmount.m_currency.toString()};
            throw new MoneyException(new Message(MessageId.INVALID_CURRENCY, params));
        }
    }

    /**
     * Method for serializable using manual marshalling characteristics.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Wire format is the 8-byte internal value followed by three single-byte code characters;
        // readObject must read them in the same order.
        out.writeLong(m_internalValue);
        String code = m_currency.getCode();
        // writeByte keeps only the low eight bits of each character, which is enough for the ASCII
        // ISO codes.
        out.writeByte(code.charAt(0));
        out.writeByte(code.charAt(1));
        out.writeByte(code.charAt(2));
    }

    /**
     * Method for serializable using manual marshalling characteristics.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        m_internalValue = in.readLong();
        char array[] = new char[3];
        array[0] = (char) in.readByte();
        array[1] = (char) in.readByte();
        array[2] = (char) in.readByte();
        // The currency is re-resolved by code, so equality by identity still holds after
        // deserialization.
        m_currency = Currency.findCurrency(new String(array));
        if (m_currency == null) {
            throw new IllegalStateException();
        }
    }

    /**
     * Rounds to the nearest long, with halves rounded away from zero.
     */
    private static long round(double val) {
        if (val >= 0.0d) { // 0,0 is positive zero
            // Example: -2.5 becomes -(round(2.5)) = -3, whereas Math.round(-2.5) would give -2.
            return Math.round(val);
        } else
            return -(Math.round(Math.abs(val)));
    }

    /**
     * Convert this money amount to a money amount in another currency
     * @param toCurrency the currency to convert to
     * @return the converted value in toCurrency
     * @throws CurrencyException
     */
    public Money convert(Currency toCurrency) throws CurrencyException {
        // Uses the exchange rate for the current time.
        return convert(toCurrency, new Date());
    }

    /**
     * convert this money amount to a money amount in another currency
     * @param toCurrency the currency to convert to
     * @param when the Date to get the exchange rate for
     * @return the converted value in toCurrency
     * @throws CurrencyException
     * @throws InitializationException if the MoneyExchange has not been initialized
     */
    public Money convert(Currency toCurrency, Date when)
            throws CurrencyException, InitializationException
    {

        // Let's make sure we have an initialized currency exchanger
        if (s_moneyExchange == null) {
            // Checked before the same-currency shortcut, so even a conversion to the same currency
            // fails until setMoneyExchange is called.
            throw new InitializationException(new Message(MessageId.MONEY_EXCHANGE_NOT_INITIALIZED));
        }

        // Get the currency of the this money object
        Currency fromCurrency = getCurrency();

        // If the currencies are the same just return this.
        if (fromCurrency.equals(toCurrency)) {
            // Returns this instance unchanged, with no rounding.
            return this;
        }

        // Get the amount of this money object
        double amount = doubleValue();

        // Get the exchange rate and convert
        double erate = s_moneyExchange.getActualExchangeRate(when, fromCurrency, toCurrency);

        double result = erate * amount;
        // The result keeps full internal precision; it is not rounded to the target currency's
        // decimals.
        return new Money(result, toCurrency);
    }

    /**
     * Rounds the given money to numDecimals decimals.
     * Warning: this method does NOT consult Currency for determining the number of decimals.
     * 
     * @param amount The amount to round to requested decimals
     * @param numDecimals The requested number of decimals to round to
     * @return New Money object properly rounded to requested decimals
     */
    public static Money roundToImpliedDecimals(Money amount, int numDecimals)
    {
        // A negative decimal count leaves the amount unchanged.
        if (numDecimals < 0) 
            return amount;
        
        
        int factor =  m_amplifier;
        for (int i = numDecimals; i > 0; i--) {
            factor /= m_radix;
            // Example: numDecimals 6 reduces the factor to 1 and returns early; 5 stops at 10 and
            // rounds to the nearest ten internal units.
            if (factor < m_radix)
                return amount;            // no rounding needed at or beyond the internal precision
        }
        

        if(amount.m_internalValue % factor == 0)               
            return amount;
        else
            return valueOf(round((double)amount.m_internalValue / factor) * factor, amount.m_currency);
    }
}
