package com.ebay.af.common.error;

import java.util.regex.Pattern;

/**
 * This class is used to filter out error objects that match a regular expression
 * in the FULL name of the error.  Thus, any exact patterens or wildcards involve
 * namespace as well.  For example, to signal a match of all ids in the system,
 * a pattern of ".*" can be used.
 */
public final class RegExErrorFilter implements ErrorFilter {

    /**
     * Use this pattern to always return true for all errors
     */
    public static final String MATCH_ALL = ".*";

    /**
     * This is a literal dot followed by anything.
     */
    public static final String MATCH_DOT_ANY = "\\..*";

    private Pattern m_pattern;
    
    public RegExErrorFilter(String pattern) {
        // A null pattern throws NullPointerException, and invalid syntax throws
        // PatternSyntaxException at construction.
        m_pattern = Pattern.compile(pattern);
    }

    /**
     * Use this method to check if the error is a match to this pattern.
     */
    public boolean matches(ErrorObject errorObject) {
        
        if (m_pattern != null && errorObject != null) {
            // matches() requires the whole full name to match, not just a substring.
            return m_pattern.matcher(errorObject.getId().getFullName()).matches();
        }

        return false;
    }
    
    /**
     * Returns the compiled pattern.
     */    
    public Pattern getPattern() {
        return m_pattern;
    }
}
