package com.ebay.kernel.configuration.rt;

/**
 * This interface is used to resolve variables in Configuration XML documents
 * during any State in the Initialization process of a DAO. Classes that
 * implement this interface will be used to resolved Variables within the XML
 * configuration elements. For example, if an XML document was parsed, and one
 * of the elements was {@code <Class name = "$(PersistDriver)">}, then the
 * VariableResolver would be used to resolve the Variable called PersistDriver,
 * and the actual name of the class would then be used to load the appropriate
 * driver.
 * 
 */
public interface VariableResolver  {

    /** <p>The {@code get} method will attempt to resolve the given
     * Variable against whatever internal mapping structure and
     * implementation is used by the implementing Class.
     * 
     * @param variableName - the Variable whose value the caller wants to
     * resolve.
     * @return the String == the actual value of the variable given as the single
     *         method parameter.
     */
    public String get(String variableName);

}
