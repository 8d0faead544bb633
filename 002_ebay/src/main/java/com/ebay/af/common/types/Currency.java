/*
 * Defines a fixed set of currency constants, each carrying an ISO 4217 alphabetic code, a numeric
 * code, a display symbol and whether it goes before the amount, a decimal count, a non-negative
 * currency ID and a maximum amount. A static block runs once when the class loads. It reflects
 * over the public Currency fields to index them by alphabetic code and by currency ID, and it
 * fails class initialization if either is duplicated. Lookups then go through the code map, a
 * dense array indexed by ID, or the base enum's own registry keyed by the numeric code. Money
 * relies on the decimal count to scale its six-decimal internal value.
 */
package com.ebay.af.common.types;

import com.ebay.kernel.BaseEnum;
import com.ebay.kernel.collection.IntKeyHashMap;
import com.ebay.kernel.exception.BaseRuntimeException;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * Enumeration of acceptable currencies for eBay transactions.<P>
 * Each currency carries its ISO 4217 alphabetic and numeric codes, the display symbol,
 * whether the symbol is prefixed, the number of decimal positions, a unique
 * eBay currency ID and the maximum amount allowed.
 */

public class Currency extends BaseEnum {

    /**
     * @return true if the symbol is prefixed (as opposed to be postfixed) 
     * in application-to-user communications
     */
    public boolean isSymbolPrefix() {
        return m_prefix;
    }

    /**
     * @return the Currency Code as defined in ISO 4217, eg: USD
     */
    public String getCode() {
        return m_iso_4217_code;
    }

    /**
     * @return the Currency Code as defined in ISO 4217 as an integer, eg: 840 for USD
     */
    public int getIso4217DigitCode() {
        return m_iso_4217_digit;
    }

    /**
     * @return the ISO 4217 numeric code as a three digit string, eg: "840". Padded with 0s to the left, eg: "036" for AUD
     */
    public String getIso4217DigitCodeString() {
        return m_iso_4217_digit_str;
    }

    /**
     * @return the display symbol of the currency as used in application-to-user communication
     */
    public String getSymbol() {
        return m_symbol;
    }

    /**
     * This ID is used throughout our database code
     * 
     * @return a unique currency-wide ID
     */
    public int getCurrencyId() {
        // Doubles as the index into m_currencyArray, so findCurrency(getCurrencyId()) returns this
        // same constant.
        return m_eBayCurrencyId;
    }

    /**
     * @return number of decimal positions for the currency
     */
    public int getDecimals() {
        // Money uses this to derive minor units by dividing its scale of 1,000,000 by 10 once per
        // decimal. USD with 2 gives a factor of 10,000, so an internal 1,500,000 becomes 150 minor
        // units, while JPY with 0 keeps the factor at 1,000,000.
        return m_decimals;
    }

    /**
     * @return the maximum amount allowed for this currency
     */
    public long getMaxAmount() {
        // Returned as a long because several constants exceed the int range, such as GRD at
        // 30000000000.
        return m_maxAmount;
    }

    /**
     * These fields are set only in the constructor and have no setters, so each constant's values
     * stay fixed once the class has loaded.
     */
    private String m_iso_4217_code;
    private int m_iso_4217_digit;
    /**
     * Zero-padded form of the numeric code, built once in the constructor so the getter does no
     * formatting.
     */
    private String m_iso_4217_digit_str;    
    private String m_symbol;
    private int m_decimals;
    private boolean m_prefix;
    /**
     * Never negative, because the constructor rejects negative IDs. The static block uses this
     * value as an index into the lookup array.
     */
    private int m_eBayCurrencyId;
    private long m_maxAmount;
    
    private Currency(String theCurrencyCode, int iso_4217_digit, String theSymbol, int theDecimals, boolean prefixed, int eBayCurrencyId, long maxAmount) {
        // The numeric code becomes the base enum's int key and the alphabetic code its name.
        // findByIso4217DigitCode passes a numeric code back to getEnum, so it relies on this key.
        super(iso_4217_digit, theCurrencyCode);
        m_iso_4217_code = theCurrencyCode;
        m_iso_4217_digit = iso_4217_digit;
        m_symbol = theSymbol;
        m_decimals = theDecimals;
        m_prefix = prefixed;
        // The pattern "000" pads to at least three digits, so 36 becomes "036" and 840 stays
        // "840".
        DecimalFormat fmt = new DecimalFormat("000");
        m_iso_4217_digit_str = fmt.format(iso_4217_digit);        
        // A throw here aborts the constant's static initializer, so class initialization fails
        // rather than leaving a constant with a negative ID.
        if (eBayCurrencyId < 0) {
            throw new IllegalArgumentException("Invalid eBay Currency ID: \"" + eBayCurrencyId + "\". Value cannot be less than zero.");
        }
        m_eBayCurrencyId = eBayCurrencyId;
        m_maxAmount  = maxAmount;
    }
    
    
    
    /**
     * Arguments are alphabetic code, numeric code, symbol, decimals, prefix flag, currency ID and
     * maximum amount. Java runs static initializers in textual order, so every constant must stay
     * above the static block. One declared below it would still be null when the block reads it,
     * and getCode() would throw.
     */
    public static final Currency USD = new Currency("USD", 840, "$", 2, true, 1, 99999999);
    
    public static final Currency CAD = new Currency("CAD", 124, "C $", 2, true, 2, 16000000);    
    
    public static final Currency GBP = new Currency("GBP", 826, "&pound;", 2, true, 3, 10000000);  
    
    public static final Currency DEM = new Currency("DEM", 276, "DM", 2, true, 4, 20000000);
    
    public static final Currency AUD = new Currency("AUD", 36, "AU $", 2, true, 5, 16000000);
    
    /**
     * The literal 1250000000 still fits in an int (limit 2147483647), so it needs no L suffix,
     * unlike BEF's 3500000000L below.
     */
    public static final Currency JPY = new Currency("JPY", 392, "¥", 0, true, 6, 1250000000);
        
    public static final Currency EUR = new Currency("EUR", 978, "&euro;", 2, true, 7, 10000000);
    
    /**
     * A false prefix flag marks the symbol as placed after the amount.
     */
    public static final Currency FRF = new Currency("FRF", 250, "FRF", 2, false, 8, 70000000);
    
    
    /**
     * IDs need not be contiguous. Nothing uses 9, so findCurrency(9) returns null from its empty
     * array slot.
     */
    public static final Currency ATS = new Currency("ATS", 40, "ATS", 2, true, 10, 150000000);
    
    public static final Currency BEF = new Currency("BEF", 56, "BEF", 0, false, 11, 3500000000L);
    
    public static final Currency CHF = new Currency("CHF", 756, "CHF", 2, true, 13, 20000000);
    
    public static final Currency CNY = new Currency("CNY", 156, "RMB", 2, true, 14, 90000000);
    
    public static final Currency CZK = new Currency("CZK", 203, "K\u010d", 2, false, 16, 280000000);
    
    public static final Currency DKK = new Currency("DKK", 208, "DKr", 2, true, 17, 80000000);
    
    public static final Currency ESP = new Currency("ESP", 724, "Ptas", 0, false, 19, 1700000000);
    
    public static final Currency FIM = new Currency("FIM", 246, "FIM", 2, false, 20, 60000000);
    
    public static final Currency GRD = new Currency("GRD", 300, "Dr", 0, false, 21, 30000000000L);
    
    public static final Currency HKD = new Currency("HKD", 344, "HK$", 2, true, 22, 80000000);
    
    public static final Currency HUF = new Currency("HUF", 348, "Ft", 2, false, 23, 23000000000L);
    
    public static final Currency IDR = new Currency("IDR", 360, "Rp", 2, true, 24, 860000000000L);
    
    public static final Currency IEP = new Currency("IEP", 372, "IR\u00a3", 2, true, 25, 68000000);
    
    public static final Currency ILS = new Currency("ILS", 376, "\u20aa", 2, true, 26, 440000000);
    
    public static final Currency ITL = new Currency("ITL", 380, "L.", 0, true, 27, 10000000000L);
    
    public static final Currency NLG = new Currency("NLG", 528, "NLG", 2, true, 31, 25000000);
    
    public static final Currency NOK = new Currency("NOK", 578, "NKr", 2, true, 32, 90000000);
    
    public static final Currency NZD = new Currency("NZD", 554, "NZ$", 2, true, 33, 170000000);
    
    public static final Currency PHP = new Currency("PHP", 608, "Php", 2, true, 34, 5400000000L);
    
    public static final Currency PLN = new Currency("PLN", 985, "z\u0142", 2, false, 35, 390000000);
    
    public static final Currency PTE = new Currency("PTE", 620, "Esc", 0, false, 36, 17000000000L);  
    
    public static final Currency RUR = new Currency("RUR", 810, "\u0440\u0443\u0431", 2, false, 37, 3040000000L);
    
    public static final Currency SEK = new Currency("SEK", 752, "SKr", 2, false, 38, 90000000);
        
    public static final Currency SGD = new Currency("SGD", 702, "S$", 2, true, 39, 20000000);
    
    public static final Currency THB = new Currency("THB", 764, "\u0e3f", 2, true, 40, 4200000000L);
    
    public static final Currency TWD = new Currency("TWD", 901, "NT$", 0, true, 41, 350000000);
    
    public static final Currency ZAR = new Currency("ZAR", 710, "R", 2, true, 43, 752000000);
    
    public static final Currency INR = new Currency("INR", 356, "Rs", 2, true, 44, 4600000000L);
    
    public static final Currency PEN = new Currency("PEN", 604, "S/", 2, true, 45, 360000000);
    
    public static final Currency MYR = new Currency("MYR", 458, "RM", 2, true, 46, 380000000);
    
    public static final Currency VND = new Currency("VND", 704, "\u20ab", 2, false, 47, 1600000000000L);
    
    public static final Currency KRW = new Currency("KRW", 410, "\u20a9", 2, true, 48, 500000000000L);
    
    public static final Currency TRY = new Currency("TRY", 949, "YTL", 2, true, 49, 700000000);
    
    public static final Currency ANG = new Currency("ANG", 532, "NAƒ", 2, true, 50, 27000000);
    public static final Currency AWG = new Currency("AWG", 533, "Afl.", 2, true, 51, 27000000);    
    public static final Currency BMD = new Currency("BMD", 60, "BD$", 2, true, 52, 15000000);    
    public static final Currency CRC = new Currency("CRC", 188, "\u20a1", 2, true, 53, 7800000000L);     
    public static final Currency RON = new Currency("RON", 946, "\u20a1", 2, false, 54, 37000000);
    public static final Currency VEF = new Currency("VEF", 937, "Bs. F", 2, true, 55, 32000000);
    public static final Currency BBD = new Currency("BBD", 52, "Bds$", 2, true, 56, 30000000);    
    public static final Currency BGN = new Currency("BGN", 975, "Lv", 2, true, 57, 18000000);    
    public static final Currency BND = new Currency("BND", 96, "B$", 2, true, 58, 22500000);    
    public static final Currency BSD = new Currency("BSD", 44, "B$", 2, true, 59, 15000000);
    
    public static final Currency COP = new Currency("COP", 170, "Col$", 2, true,  60, 25447500000L); 
    public static final Currency DOP = new Currency("DOP", 214, "RD$", 2, true,  61, 514500000);    
    public static final Currency GTQ = new Currency("GTQ", 320, "Q", 2, true,  62, 112500000);    
    public static final Currency KYD = new Currency("KYD", 136, "CI$", 2, true,  63, 12000000);    
    public static final Currency MVR = new Currency("MVR", 462, "Rf", 2, true,  64, 192000000);   
    public static final Currency QAR = new Currency("QAR", 634, "QR", 2, true,  65, 54000000);
    public static final Currency SAR = new Currency("SAR", 682, "SR", 2, true,  66, 57000000);    
    public static final Currency TTD = new Currency("TTD", 780, "TT$", 2, true,  67, 94500000);
    public static final Currency UAH = new Currency("UAH", 980, "\u20b4", 2, true,  68, 70500000);    
    public static final Currency UYU = new Currency("UYU", 858, "$U", 2, true,  69, 292500000);    
    public static final Currency XCD = new Currency("XCD", 951, "EC$", 2, true,  70, 40500000);    
    public static final Currency XPF = new Currency("XPF", 953, "CFPF", 0, true,  71, 1150500000);
    public static final Currency JMD = new Currency("JMD", 388, "J$", 2, true,  72, 1065000000);
    public static final Currency AZN = new Currency("AZN", 944, "m", 2, true,  73, 11790000);
    
    /**
     * iso4217 is DZD. Algerian Dinar
     */
    public static final Currency DZD = new Currency("DZD", 12, "DA", 2, true,  74, 1130000000000L);
    public static final Currency FJD = new Currency("FJD", 242, "F$", 2, true,  75, 26400000);
    
    // Jordanian Dinar
    public static final Currency JOD = new Currency("JOD", 400, "JD",3 , true,  76, 10657200);                                   
    
    // Kuwaiti Dinar
    public static final Currency KWD = new Currency("KWD", 414, "KD",3 , true,  77, 4158000);

    /**
     * iso4217 is MUR. Mauritian Rupee
     */
    public static final Currency MUR = new Currency("MUR", 480, "MauR", 2, true,  78, 435855000);

    /**
     *  iso4217 is NAD, Namibian dollar 
     */
    public static final Currency NAD = new Currency("NAD", 516, "N$", 2, true,  79, 116724000);

    /**
     * NGN, naira (nigeria)
     */
    public static final Currency NGN = new Currency("NGN", 566, "N", 2, true,  80, 2416350000L);
    
    // Omani Rial
    public static final Currency OMR = new Currency("OMR", 512, "RO",3 , true,  81, 5767500);
    
    // Central African CFA Franc 
    public static final Currency XAF = new Currency("XAF", 950, "CFAF", 0, true,  82, 7526550000L);
    
    /**
     * Brazilian Real
     */
    public static final Currency BRL = new Currency("BRL", 986, "R$", 2, true,  83, 26263500);
    /**
     * Russian ruble
     */
    public static final Currency RUB = new Currency("RUB", 643, "руб", 2, false,  84, 3040000000L);
    
    
    /**
     * Keyed by alphabetic code. Only the static block fills it, and findCurrency(String) reads it.
     */
    private static final HashMap m_ISO_4217_Code_Map = new HashMap();
    /**
     * Keyed by currency ID. The static block uses it to detect duplicate IDs and then to fill
     * m_currencyArray.
     */
    private static final IntKeyHashMap m_ebayCurrencyIdMap = new IntKeyHashMap();
    /**
     * Dense table indexed by currency ID, so findCurrency(int) is just a bounds check plus an
     * array read. Slots for unused IDs hold null.
     */
    private static final Currency[] m_currencyArray;

    
    /**
     * @return the Currency for the given ISO 4217 CurrencyCode, or null if no matching Currency is found
     */
    public static Currency findCurrency (String theCode) {
        // The match is exact and case-sensitive, so "usd" finds nothing. A null code also returns
        // null, since HashMap looks up a null key without throwing.
        return (Currency) m_ISO_4217_Code_Map.get(theCode);
    }
    
    static {
        // initialize m_ISO_4217_Code_Map (mapping between ISO 4217 currency codes and Objects)
        // as well as m_ebayCurrencyIdMap 
        Field [] currencyFields = Currency.class.getFields();
        // Both start at -1, so if no Currency fields are found, maxId stays -1 and the array below
        // gets length 0.
        int currencyId = -1;
        int maxId = -1;

        for (int i=0; i<currencyFields.length; i++) {

            Field currencyField = currencyFields[i];
            // getFields returns only public fields, including inherited ones, so this type test
            // drops every field that is not a Currency. The constants are static, which is why
            // get(null) reads them.
            if (currencyField.getType() == Currency.class) {
                try {
                    Currency aCurrency = (Currency) currencyField.get(null);
                    // put returns the previous mapping, so a non-null result means two constants
                    // share an alphabetic code. The exception then fails class initialization and
                    // the class cannot be used.
                    Object oldCodeVal = m_ISO_4217_Code_Map.put(aCurrency.getCode(), aCurrency);
                    if (oldCodeVal != null) {
                        throw new IllegalArgumentException("Critical Error: more than " +
                            "one Currency Object is defined with the same ISO 4217 Code \"" +
                            aCurrency.getCode() + "\"");
                    }
                    currencyId = aCurrency.getCurrencyId();
                    if (currencyId > -1) {
                        // Tracks the largest ID seen, which sizes the array. With the constants
                        // shown, it ends at 84 from RUB.
                        maxId = (currencyId > maxId) ? currencyId : maxId; // get observed max id

                        // The same duplicate check as above, applied to currency IDs.
                        Object oldEbayCurrencyId = m_ebayCurrencyIdMap.put(currencyId, aCurrency);
                        if (oldEbayCurrencyId != null) {
                            throw new IllegalArgumentException("Critical Error: more than " +
                                    "one Currency Object is defined with the same Currency ID \"" +
                                    currencyId + "\"");

                        }
                    }
                } catch (IllegalAccessException iae) {
                    // A static initializer cannot throw checked exceptions, so the reflective
                    // access failure is wrapped in an unchecked one.
                    throw new BaseRuntimeException(
                            iae.getMessage(),
                            iae
                    );
                }
            }
        }
        
        // The length is maxId + 1, for example 85 for a highest ID of 84, so index 84 is valid.
        m_currencyArray = new Currency[maxId+1];
        for (int i=0; i<m_currencyArray.length; i++) {
            // Gaps in the ID sequence, for example 9, 12 and 15, get null from the map, and
            // findCurrency(int) returns that null as is.
            m_currencyArray[i] = (Currency) m_ebayCurrencyIdMap.get(i);
        }
    }
    
    /**
     * @return the Currency for the given eBayCurrencyId, or null for ids
     * that do not have a corresponding Currency object.
     */
    public static Currency findCurrency(int theCurrencyId) {
        // Negative IDs and IDs past the last slot return null instead of throwing
        // ArrayIndexOutOfBoundsException. IDs inside the range that no constant uses also return
        // null from their empty slot.
        if ((theCurrencyId >= 0) && (theCurrencyId < m_currencyArray.length)) {
            return m_currencyArray[theCurrencyId];
        } else {
            return null;
        }
    }
    
    /**
     * @return the Currency for the given ISO 4217 numeric code
     */
    public static Currency findByIso4217DigitCode(int iso4217Code) {
        // Relies on the base enum registry keyed by the numeric code passed to super in the
        // constructor. The cast expects that registry to hold Currency instances for this class.
        return (Currency) getEnum(Currency.class, iso4217Code);
    }
    
    /**
     * Iterates the base enum's registry for this class. Money's static block walks it to pre-build
     * a zero and a one value for each currency it yields.
     */
    public static ListIterator iterator() {
        return getIterator(Currency.class); 
    }
    

}
