package com.ebay.kernel.configuration.validation;

/**
 * This class represents the Results of Validating some Object (presumably some
 * Attribute from a JMX Server) against some numerical, String, or other format.
 * Because there are different causes for possible failures, the encapsulated
 * message provides some sort of description of why it failed.
 * 
 *
 */
public class ValidationResults {

    /**
     * This boolean variable indicates whether the validation of some object
     * returned true or false. In this sense, "success" can be interpreted as
     * "retVal == true" of the validate(object) method.
     */
    private boolean m_success;

    /** The message returned from the validate(object) method. */
    private String m_message;

    /**
     * Null unless the three-argument constructor was used.
     */
    private Exception m_causedByException;
    
    /**
     * This costructor creates a new ValidationResults class and provides the
     * necessary information describing the success of some Validation attempt.
     * 
     * @param success
     *            a boolean value representing success assuming that success is
     *            represented by returning true from a method. Returning false
     *            from a method would be considered a failure.
     */
    public ValidationResults(boolean success) {
        // An empty message, not null, so getMessage() can be appended without a null check.
        this(success, "");
    }

    /**
     * This costructor creates a new ValidationResults class and provides the
     * necessary information describing the success of some Validation attempt.
     * 
     * @param success
     *            a boolean value representing success assuming that success is
     *            represented by returning true from a method. Returning false
     *            from a method would be considered a failure.
     * @param message
     *            a String representing a possible message that was explicitly
     *            returned from a method. If the validation failed, then the
     *            methodName and message should contain some additional
     *            information as to why the validation failed.
     */
    public ValidationResults(boolean success, String message) {
        m_success = success;
        m_message = message;
    }

    /**
     * This costructor creates a new ValidationResults class and provides the
     * necessary information describing the success of some Validation attempt.
     * 
     * @param success
     *            a boolean value representing success assuming that success is
     *            represented by returning true from a method. Returning false
     *            from a method would be considered a failure.
     * @param message
     *            a String representing a possible message that was explicitly
     *            returned from a method. If the validation failed, then the
     *            methodName and message should contain some additional
     *            information as to why the validation failed.
     * @param causedByException
     *            an Exception that occurred within the given method for
     *            verification. It may be some Object type that also represents
     *            an error condition rather than a thrown Exception.
     */
    public ValidationResults(boolean success, String message, Exception causedByException) {
        // Delegating keeps success and message set the same way as in the other constructors.
        this(success, message);
        m_causedByException = causedByException;
    }

    /**
     * This method indicates if the validation was successful or not. In other
     * words, if this method returns true, then the method representing the
     * Validation returned true. If it returns false, then the Validation
     * method either didn't return true explicitly (meaning it doesn't signify a
     * success), or if it threw an Exception whenever it was called.
     * 
     * @return true if the validate(object) method returned true explicitly.
     */
    public boolean success() {
        return m_success;
    }

    /**
     * This method indicates if the validation failed. It is the inverse of
     * {@link #success()}.
     * 
     * @return true if the validation did not succeed.
     */
    public boolean failed() {
        // Always the exact inverse of success(), so a result is never both or neither.
        return !m_success;
    }

    /**
     * This method call indicates if the validation was successful or not. This
     * can be an explicit message returned by the validation methods such as
     * Exception messages or something that was thrown by the method itself.
     * This only exists to give a possible explanation of why the validation
     * failed.
     * 
     * @return the message explicitly returned from a Validation method, if any.
     */
    public String getMessage() {
        // May be null if null was passed in explicitly.
        return m_message;
    }

    /**
     * This class method indicates if the validation encountered an Exception
     * that was not explicitly returned from the validation. In other words, if
     * the validation encountered a problem calling the method as if there was
     * an Exception thrown during the execution, it would be captured and logged
     * as a component of this class.
     * 
     * @return the Exception thrown as the ValidationResults, if any.
     */
    public Exception getCausedByException() {
        // May be null; ValidationSupport uses this to decide whether to append " due to …".
        return m_causedByException;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nValidationResults:\n");
        sb.append("m_success").append(" = ").append(m_success);
        sb.append("\nm_message").append(" = ").append(m_message);
        // A null cause prints as "null".
        sb.append("\nm_causedByException").append(" = ").append(m_causedByException);
        return sb.toString();
    }
}
