package com.ebay.kernel.exception;

import com.ebay.kernel.message.Message;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

/**
 * Default base class for runtime exceptions that hooks into all the common
 * exception facilities.
 * <p>
 * This class is the runtime sibling of {@link BaseException}: it extends
 * <code>RuntimeException</code> and offers the same methods. It can be used
 * as is, but it is really designed to be extended.
 * </p>
 * <p>
 * All of its behavior is delegated to a {@link CommonException} instance,
 * which holds the functionality shared by all exceptions on a base class
 * level.
 * </p>
 *
 * @see BaseException
 */

public class BaseRuntimeException extends RuntimeException implements GenericException
   , CommonException.SuperPrintStackTrace {

    /**
     * Every override below forwards here, so this is set by every constructor path; the
     * no-argument and single-argument forms reach it through this(...).
     */
    private CommonException m_common;

    /**
     * Creates an exception without a message or cause.  You are encouraged
     * to create a subclass of this class (eg:
     * <code>public class MyRuntimeException extends BaseRuntimeException {</code>).
     */
    public BaseRuntimeException() {
        // The cast picks the Message overload; a bare null would be ambiguous between the Message
        // and String constructors.
        this((Message) null);
    }

    /**
     * Message constructor for creating a MessageException with the given
     * Message.

     * @param message the Message for this exception
     */
    public BaseRuntimeException(Message message) {
        this(message, null);
    }

    /**
     * Message constructor for wrapping another Throwable (Exception).
     * The Message is stored as the internal detail throwable, and is also
     * written out via printStackTrace.

     * @param message the Message for this exception
     * @param cause the root cause Throwable
     */
    public BaseRuntimeException(Message message, Throwable cause) {
        m_common = new CommonException(this, message, cause);
    }

    /**
     * String constructor for creating a MessageException with the given
     * text as Message.

     * @param stringMessage the text for this exception
     */
    public BaseRuntimeException(String stringMessage) {
        // The cast picks the (String, Throwable) overload over (String, Object[]), which also
        // accepts null.
        this(stringMessage, (Throwable)null);
    }

    /**
     * String constructor for creating a MessageException with the given
     * text as Message.
     * <p>
     *  This is an Extension to the JDK {@link java.text.MessageFormat}.  It
     * will string format the text prior to placing it into the exception.
     * </p>
     *
     * @param stringMessage the text for this exception (a {@link java.text.MessageFormat}.)
     * @param messageArgs the arguments for the text
     */
    public BaseRuntimeException(String stringMessage, Object[] messageArgs) {
        this(stringMessage, messageArgs, null);
    }

    /**
     * String constructor for wrapping another Throwable.
     * The String is stored as the internal detail throwable, and is also written out
     * via printStackTrace().

     * @param stringMessage the text for this message
     * @param cause the cause Throwable
     */
    public BaseRuntimeException(String stringMessage, Throwable cause) {
        m_common = new CommonException(this, stringMessage, cause);
    }

    /**
     * String constructor for wrapping another Throwable, with the given
     * text as Message.
     * <p>
     *  This is an Extension to the JDK {@link java.text.MessageFormat}.  It
     * will string format the text prior to placing it into the exception.
     * </p>
     *
     * @param stringMessage the text for this exception (a {@link java.text.MessageFormat}.)
     * @param messageArgs the arguments for the text
     * @param cause the cause Throwable
     */
    public BaseRuntimeException(String stringMessage, Object[] messageArgs, Throwable cause ) {
        String s;
        // The text is formatted once here, so quotes and braces follow MessageFormat rules: "a
        // {0}" with args {"b"} gives "a b", and a single quote must be doubled to appear.
        s = MessageFormat.format(stringMessage, messageArgs);

        m_common = new CommonException(this, s, cause);
    }


    public ErrorData getErrorData() {
        return m_common.getErrorData();
    }

    public void setErrorData(ErrorData errorData) {
        m_common.setErrorData(errorData);
    }

    /**
     * Overrides Throwable.getCause so callers see the cause held by the delegate, not the one
     * Throwable itself keeps.
     */
    public Throwable getCause() {
        return m_common.getCause();
    }

    public void setCause(Throwable cause) {
        m_common.setCause(cause);
    }

    public String getStackTraceX() {
        return m_common.getStackTraceX();
    }

    public List getErrorDataStack() {
        return m_common.getErrorDataStack();
    }

    public String getMessage() {
        return m_common.getMessage();
    }

    public void printStackTrace() {
        m_common.printStackTrace();
    }

    public void printStackTrace(PrintStream out) {
        m_common.printStackTrace(out);
    }

    public void printStackTrace(PrintWriter out) {
        m_common.printStackTrace(out);
    }

    /**
     * Package-private so the chain printer can pass its visited set along and stop a cause cycle
     * from printing forever.
     */
    void printStackTrace(PrintStream out, Set visited) {
        m_common.printStackTrace(out, visited);
    }

    void printStackTrace(PrintWriter out, Set visited) {
        m_common.printStackTrace(out, visited);
    }

    /**
     * Gives the delegate access to Throwable's own printing, which it cannot reach otherwise
     * because printStackTrace here is overridden to call the delegate.
     */
    public void superPrintStackTrace(PrintStream out) {
        super.printStackTrace(out);
    }

} // BaseRuntimeException
