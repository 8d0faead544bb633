package com.ebay.kernel.configuration.validation;

import java.io.Serializable;

/**
 * <p>This class represents an Object that performs validation of some Object's
 * method value before the AttributeContainer actually stores it inside the 
 * class's Hashtable. This class should be defined in a JMX namespace 
 * configuration XML document. The AttributeContainer will call the 
 * {@link Validator#validate(String, Object)} method to determine whether the Object is valid
 * and if valid, the AttributeContainer can store the Object internally.</p>
 * 
 * <p>Concrete subclasses should extend this class and should have a 
 * public constructor taking the categoryId as its single String argument.</p>
 * 
 */
public abstract class Validator implements Serializable {


	// This is the categoryId of the categories that this Validator will
	// act on. It is handed to the class through the constructor.
	private String m_categoryId;

	/**
	 * This serial Version UUID allows this class to be serialized and sent
	 * outside of the JVM among any particular set of virtual machines running
	 * this main class.
	 */
	private static final long serialVersionUID = 6205506279967021506L;

	/**
	 * Constructor that initializes the categoryId.  This categoryId will be
	 * used to know which AttributeDefinitions to perform validations on.
	 * @param theCategoryId - the categoryId of the AttributeDefinitions we
	 * will be Validating against.
	 */
	public Validator(String theCategoryId) {

		// The value is stored unchecked; ValidatorFactory rejects null or empty ids before
		// construction.
		m_categoryId = theCategoryId;
	}
	
    /**
     * Gives subclasses the category they were built for, so validation rules can depend on it.
     */
    protected String getCategoryId()
	{
		return m_categoryId;
	}

    /**
    * This method validates some Attribute against some other Object.  The
    * Object is an Object type in order to allow Implementers to validate
    * against any type specified when interacting with the AttributeContainer.
    * 
    * @param attributeName - the name of the Attribute being validated
    * @param valueToBeValidated - an Object containing the value
    * of the Attribute that we want to set
    * @return a result of Success or Failure.  In the case of failure, the
    * Validation failed for some reason that should be specified in the 
    * ValidationResults and logged.
    * @throws ValidationException - in the event that the Validation
    * should not "fail" but rather wasn't even completed for some reason.
    */
    public abstract ValidationResults validate(String attributeName, 
            Object valueToBeValidated) throws ValidationException;
}
