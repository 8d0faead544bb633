package com.ebay.security;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.resource.ResourceUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

/**
 * The implementation of the Sensitive Parameters Configuration
 * Bean.
 *
 * This config bean is used to configure the sensitive parameters
 * whose values should not be logged.
 */
public class SensitiveParametersConfigBean extends BaseConfigBean
{

    /**
     * Serialization version
     */
    private static final long serialVersionUID = 1463114099774878567L;
    
    /**
     * Use regexp to parse the sensitive parameters and allow 
     * comma and "white-space" among the sensitive parameters.
     */
    private static final String PARAMETERS_SEPARATOR = ",\\s*";

    /**
     * Logger for this class
     */
    private static Logger s_logger =
        Logger.getInstance(SensitiveParametersConfigBean.class);

    /**
     * Constant indicating bean property name
     */
    public static final String SENSITIVE_PARAMETERS = "SensitiveParameters";

    /**
     * Comma separated list of parameters whose values shall not be dumped in logs
     */
    private static String s_sensitiveParameters =
        "Ccnumber, cvvno, ccyear, cardNumber, Cardnumber, cvv2num, CVVNum, CardNum, ccexpirationyear, ccexpirationmonth, cardnumber, ExpDtMon, ExpDtYr, cardIdNumber," +
        "username, address1, address2, city, zip, pass, rpass, password";

    /**
     * Holds the parsed parameter values for faster lookup.
     */
    private static Collection<String> s_sensitiveParamsSet = null;

    /**
     * Holds the list of required parameters.
     */
    private static final String[] s_requiredList = new String[] {
        "Ccnumber", "cvvno", "ccyear",  "cardNumber", "Cardnumber", "cvv2num", "CVVNum", "CardNum",
        "ccexpirationyear", "ccexpirationmonth", "cardnumber", "ExpDtMon", "ExpDtYr", "cardIdNumber",
        "username", "address1", "address2", "city", "zip",
        "rpass", "password", "pass"
     };

    /**
     * Property info for the SensitiveParameters property.
     */
    public static final BeanPropertyInfo PROPERTY_SENSITIVE_PARAMETERS = 
         createBeanPropertyInfo("s_sensitiveParameters", SENSITIVE_PARAMETERS, true);

    /**
     * Bean Category Constants
     */
    private static final String CATEGORY_ID       = "com.ebay.security.SensitiveParameters";
    private static final String CATEGORY_ALIAS    = "ebay.security.SensitiveParameters";
    private static final String CATEGORY_GROUP    = "ebay.security";
    private static final String CATEGORY_DESCRIPTION = "Defines and controls sensitive parameters that need to be masked or encrypted by applications";

    /**
     * The singleton instance
     */
    private static SensitiveParametersConfigBean s_instance = new SensitiveParametersConfigBean();


    /**
     * Gets the singleton instance of SensitiveParametersConfigBean
     *
     * @return the singleton instance of SensitiveParametersConfigBean
     */
    public static SensitiveParametersConfigBean getInstance()
    {
        // s_instance is built during class initialization, after every static declared above it,
        // so the constructor already sees the default list, s_requiredList and
        // PROPERTY_SENSITIVE_PARAMETERS.
        return s_instance;
    }


    /**
     * Only allow getInstance to instantiate me. That makes us a singleton!
     */
    private SensitiveParametersConfigBean()
    {
        // Any failure below is only logged, and getInstance still hands out this instance with
        // whatever state was reached before the failure.
        try
        {
            // Resolves the directory holding this class. When that yields null, no persist file
            // name is passed to the category.
            URL configDirUrl = ResourceUtil.getResource(SensitiveParametersConfigBean.class, ".");
            final String persistString;

            if (configDirUrl == null) {
                persistString = null;
            } else {
                // The file name is resolved relative to that directory URL.
                URL persistUrl = new URL(configDirUrl,"SensitiveParameters.xml");
                persistString = (persistUrl != null) ? persistUrl.getFile() : null;
            }

            // BeanConfigCategoryInfo for the sensitive parameters
            BeanConfigCategoryInfo sensitiveParametersConfigCategory =
                BeanConfigCategoryInfo.createBeanConfigCategoryInfo(CATEGORY_ID, CATEGORY_ALIAS,
                                                                CATEGORY_GROUP, true, true, persistString,
                                                                CATEGORY_DESCRIPTION, true);

            // Add validation of the sensitive parameters property.
            addVetoableChangeListener(new SensitiveParametersVetoableChangeListener());

            // Initialize this bean
            init(sensitiveParametersConfigCategory, true);

            // And then initialize the sensitive parameters set
            // And ensure that the default required parameters are part of the set.
            s_sensitiveParamsSet = extractSensitiveParametersSet();
            // The listener checks required names case-sensitively, so each must appear exactly
            // as spelled in s_requiredList. For example, "cardnumber" alone does not satisfy cardNumber.
            boolean updated = false;
            String newVal = s_sensitiveParameters;
            final Collection<String> configured =
                Arrays.asList(s_sensitiveParameters.trim().split(PARAMETERS_SEPARATOR));
            for (final String param : s_requiredList) {
                if (!configured.contains(param)) {
                   // Appended in the same comma-and-space form that PARAMETERS_SEPARATOR splits
                   // on. For example, "pass, foo" becomes "pass, foo, Ccnumber, ...".
                   newVal += ", " + param;
                   updated = true;
                }
            }

            // Need to update the configured sensitive parameters.
            if (updated) {
               // Goes through the bean property rather than assigning the field, so the vetoable
               // listener registered above validates the value and rebuilds the set.
               changeProperty(PROPERTY_SENSITIVE_PARAMETERS, s_sensitiveParameters, newVal);
            }
        }
        catch (Exception e)
        {
            // Just log the exception in the error log file.
            s_logger.log(LogLevel.ERROR, "Error while creating BeanConfigCategoryInfo for " +
                                         "SensitiveParametersConfigBean", e);
        }
    }


    /**
     * Gets the sensitive parameters configuration.
     *
     * @return string containing a list of comma separated sensitive parameters.
     */
    public String getSensitiveParameters() {
        // Returns the configured text as stored, not lowercased.
        return s_sensitiveParameters;
    }

    /**
     * Extract the sensitive parameters and add them to a collection.
     *
     * @return the collection of set
     */
    private final static Collection<String> extractSensitiveParametersSet() {
        Collection<String> set = new TreeSet<String>();
        // Splits on a comma plus any whitespace after it. Lowercasing makes lookups
        // case-insensitive, and the TreeSet drops duplicates, so "Pass, CVV2num, pass" yields
        // {cvv2num, pass}. Whitespace before a comma stays part of the name.
        set.addAll(Arrays.asList(s_sensitiveParameters.toLowerCase().split(PARAMETERS_SEPARATOR)));
        return set;
    }

    /**
     * Evaluates whether a given parameter name is a sensitive parameter whose values should not be logged.
     *
     * @param param the name of the parameter in question
     * @return true if the parameter is a sensitive parameter
     */
    public boolean isSensitiveParameter(final String param) {
       // A null name is never treated as sensitive.
       if (null == param) return false;
       // Matches regardless of case against the lowercased set.
       return s_sensitiveParamsSet.contains(param.toLowerCase());
    }
    
    /**
     * Implementation of the VetoableListener for the SensitiveParameters property
     */
    protected final class SensitiveParametersVetoableChangeListener implements VetoableChangeListener
    {
        /**
         * @see VetoableChangeListener#vetoableChange(java.beans.PropertyChangeEvent)
         */
        public void vetoableChange( PropertyChangeEvent evt ) throws PropertyVetoException
        {

            // The listener sees changes to any property of this bean. Only SensitiveParameters is
            // checked, and its new value must be a String.
            BeanPropertyInfo info = BaseConfigBean.getBeanPropertyInfo(evt);
            String  name = info.getName();
            String  value = (String)evt.getNewValue();

            // Checks allowed values constraints of the input
            if (name.equalsIgnoreCase(SENSITIVE_PARAMETERS))
            {
                // Verify that the required parameters are within the list of parameters.
                final String[] newValues = value.trim().split(PARAMETERS_SEPARATOR);
                final Collection<String> values = Arrays.asList(newValues);
                // Unlike the lookup set, this check is case-sensitive: every name in
                // s_requiredList must appear exactly as spelled there.
                for (final String requiredParameter : s_requiredList) {
                   if (!values.contains(requiredParameter)) {
                      // A veto leaves s_sensitiveParameters and s_sensitiveParamsSet at their
                      // previous values, since both are assigned only after this check.
                      throw new PropertyVetoException("The required parameter can not be deleted ["+requiredParameter+"]", evt);
                   }
                }

                // OK, update the sensitive parameters.
                s_sensitiveParameters = value.trim();

                // Also update the sensitive collections.
                s_sensitiveParamsSet = extractSensitiveParametersSet();
            }
        }
    }
}
