package com.ebay.af.common;

import com.ebay.kernel.util.Z;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * defaultUserPrefs is built while it is still null, so it must get a non-empty time zone name; an
 * empty one would read defaultUserPrefs.getTimeZone() and throw NullPointerException.
 */
public class UserPreferences implements Serializable {

	  /** The default user preferences to use if nothing else has been set */
	  public static final UserPreferences defaultUserPrefs = new UserPreferences(
	                                                           "US",
	                                                           Locale.US,
	                                                           "America/Los_Angeles",
	                                                           "PST",
	                                                           "PDT");

	  /** Preference adapter */
	  private static Adapter s_adapter = null;

	  /**
	   * All fields are mutable through setters, including those of the shared defaultUserPrefs
	   * instance.
	   */
	  private String m_country;
	  private Locale      m_language;
	  private TimeZone    m_timeZone;
	  private String      m_timeZoneNameStd;
	  private String      m_timeZoneNameSummer;

	  private static final long serialVersionUID = 4362601792219607303L;

	  /**
	   * Constructor
	   * 
	   * @param country  2-letter country code
	   * @param localeName  2-letter language code and optionally underscore and 2-letter country code
	   * @param timeZoneName  TimeZone name
	   * @param timeZoneNameStd  TimeZone standard time name
	   * @param timeZoneNameSummer  TimeZone summer time name
	   */
	  public UserPreferences(String country,
	                         String localeName,
	                         String timeZoneName,
	                         String timeZoneNameStd,
	                         String timeZoneNameSummer)
	  {
	    // A null or empty localeName falls back to the default locale. A name longer than two
	    // characters is split by position, skipping the separator: "en_GB" gives language "en" and
	    // country "GB".
	    this(country,
	         convertLocaleNameToLocale(localeName),
	         timeZoneName,
	         timeZoneNameStd,
	         timeZoneNameSummer);
	  }

	  /**
	   * Constructor
	   * 
	   * @param localeName  2-letter language code and optionally underscore and 2-letter country code
	   * @param timeZoneName  TimeZone name
	   * @param timeZoneNameStd  TimeZone standard time name
	   * @param timeZoneNameSummer  TimeZone summer time name
	   * @deprecated - use String language_country constructor which includes country code argument
	   */
	  @Deprecated
	  public UserPreferences(String localeName,
	                         String timeZoneName,
	                         String timeZoneNameStd,
	                         String timeZoneNameSummer)
	  {
	    // The country ends up null on this path.
	    this(convertLocaleNameToLocale(localeName),
	         timeZoneName,
	         timeZoneNameStd,
	         timeZoneNameSummer);
	  }

	  /**
	   * Convert locale name to Locale object instance
	   * 
	   * @param localeName the input locale name
	   * @return the locale object
	   */
	  private static Locale convertLocaleNameToLocale(String localeName)
	  {
	    // localeName can be language-only or language_country
	    return (localeName != null && localeName.length() > 0) ?
	            (localeName.length() > 2) ? new Locale(localeName.substring(0,2),localeName.substring(3)) :
	                                        new Locale(localeName,"") :
	           defaultUserPrefs.getLanguage();
	  }

	  /**
	   * Constructor
	   * 
	   * @param country  2-letter country code
	   * @param locale   Locale object
	   * @param timeZoneName  TimeZone name
	   * @param timeZoneNameStd  TimeZone standard time name
	   * @param timeZoneNameSummer  TimeZone summer time name
	   */
	  public UserPreferences(String country,
	                         Locale        locale,
	                         String        timeZoneName,
	                         String        timeZoneNameStd,
	                         String        timeZoneNameSummer)
	  {
	    m_country            = country;
	    // Country and locale are stored as given, and null is allowed. An unrecognized non-empty
	    // time zone name is not rejected here: TimeZone.getTimeZone returns GMT for it.
	    m_language           = locale;

	    // Use the default time zone if the name param is null or empty
	    m_timeZone           = (timeZoneName != null && timeZoneName.length() > 0) ?
	                            TimeZone.getTimeZone(timeZoneName) : defaultUserPrefs.getTimeZone();

	    // These display names are stored as passed; they are not derived from or checked against
	    // m_timeZone.
	    m_timeZoneNameStd    = timeZoneNameStd;
	    m_timeZoneNameSummer = timeZoneNameSummer;
	  }

	  /**
	   * Constructor
	   * 
	   * @param locale   Locale object
	   * @param timeZoneName  TimeZone name
	   * @param timeZoneNameStd  TimeZone standard time name
	   * @param timeZoneNameSummer  TimeZone summer time name
	   * @deprecated - use Locale constructor which includes country code argument
	   */
	  @Deprecated
	  public UserPreferences(Locale        locale,
	                         String        timeZoneName,
	                         String        timeZoneNameStd,
	                         String        timeZoneNameSummer)
	  {
	    // Country is left null; getCountry returns null for instances built this way.
	    this(null,locale,timeZoneName,timeZoneNameStd,timeZoneNameSummer);
	  }

	  /**
	   * Constructor - initializes instance to defaultUserPrefs
	   */
	  public UserPreferences()
	  {
	    // The values are copied from defaultUserPrefs once, at construction. Later setter calls on
	    // the default do not reach this instance, though the Locale and TimeZone objects are
	    // shared.
	    m_country            = defaultUserPrefs.getCountry();
	    m_language           = defaultUserPrefs.getLanguage();
	    m_timeZone           = defaultUserPrefs.getTimeZone();
	    m_timeZoneNameStd    = defaultUserPrefs.getTimeZoneNameStd();
	    m_timeZoneNameSummer = defaultUserPrefs.getTimeZoneNameSummer();
	  }

	  /**
	   *  Get 2-letter country code
	   */
	  public String getCountry() {
		    return m_country;
		  }
	  
	  /**
	   * Set 2-letter country code
	   */
	  public void setCountry(String country) {
	    m_country = country;
	  }
	  
	  /**
	   * Get Locale
	   */
	  public Locale getLanguage() {
	    return m_language;
	  }

	  /**
	   * Set Locale
	   */
	  public void setLanguage(Locale language) {
	    m_language = language;
	  }

	  /**
	   * Get TimeZone
	   */
	  public TimeZone getTimeZone() {
	    return m_timeZone;
	  }

	  /**
	   * Set TimeZone
	   */
	  public void setTimeZone(TimeZone timeZone) {
	    m_timeZone = timeZone;
	  }

	  /**
	   * Get TimeZone standard time name
	   */
	  public String getTimeZoneNameStd() {
	    return m_timeZoneNameStd;
	  }

	  /**
	   * Set TimeZone standard time name
	   */
	  public void setTimeZoneNameStd(String value) {
	    m_timeZoneNameStd = value;
	  }

	  /**
	   * Get TimeZone summer time name
	   */
	  public String getTimeZoneNameSummer() {
	    return m_timeZoneNameSummer;
	  }

	  /**
	   * Set TimeZone summer time name
	   */
	  public void setTimeZoneNameSummer(String value) {
	    m_timeZoneNameSummer = value;
	  }

	  /**
	   * Set preferences adapter
	   */
	  public static void setAdapter(Adapter adapter) {
	    // A single adapter serves every caller of getInstance. Setting a new one replaces the old,
	    // and null restores the default-only behaviour.
	    s_adapter = adapter;
	  }

	  /**
	   * Get adapter
	   */
	  public static Adapter getAdapter() {
	    return s_adapter;
	  }

	  /**
	   * Get current user preferences.
	   * The following logic determine which preferences are returned:
	   *   (1) If the adapter has been set and returns a non-null value,
	   *       that value is returned;
	   *   (2) else the default preferences are returned.
	   */
	  public static UserPreferences getInstance() {
	    // The adapter is asked again on every call; nothing is cached here.
	    if (s_adapter != null) {
	      UserPreferences prefs = s_adapter.getUserPreferences();
	      if (prefs != null)
	        return prefs;
	    }

	    // This returns the shared default instance, not a copy, so calling a setter on the result
	    // changes the defaults for all callers.
	    return defaultUserPrefs;
	  }

	  /**
	   * Get instance as string
	   * 
	   * @return instance as string
	   */
	  public String toString()
	  {
	    String s = Z.fmt("Country",m_country);
	    s += Z.fmt("Locale",m_language);
	    s += Z.fmt("Time zone",m_timeZone);
	    s += Z.fmt("Time zone name std",m_timeZoneNameStd);
	    s += Z.fmt("Time zone name summer",m_timeZoneNameSummer);
	    // This reports class-wide state, so two instances with equal fields can print differently
	    // after setAdapter.
	    s += Z.fmt("Has adapter",s_adapter != null);
	    return s;
	  }

	   /**
	    * User preferences adapter interface.
	    * Adapter instance is called by the UserPreferences whenever
	    * user preferences are needed. 
	    */
	   public interface Adapter {
	      /**
	       * Gets the current user preferences. If null is returned, the default
	       * preferences are used.
	       */
	     public UserPreferences getUserPreferences();
	   }
}
