package com.ebay.kernel.exception;

import com.ebay.kernel.message.Message;

import java.io.PrintStream;
import java.util.List;
import java.util.Set;

/**
 * Default base class for checked exceptions that hooks into all the common
 * exception facilities. It can be used as is, but it is really designed to be
 * extended.
 * <p>
 * This class is the checked sibling of {@link BaseRuntimeException}. Its
 * behavior is delegated to a {@link CommonException} instance: the message is
 * plain text or a {@link Message}, which is formatted through its message
 * bundle when asked for.
 * </p>
 *
 * @see BaseRuntimeException
 */
public class BaseException extends Exception implements GenericException,
        CommonException.SuperPrintStackTrace {

    private static final long serialVersionUID = 1L;

    /**
     * The constructors never pass the message or cause to Throwable, so Throwable's own fields
     * stay null. getCause and getMessage are overridden so that Throwable.toString and
     * printStackTrace read the delegate's values.
     */
    private final CommonException m_common;

    /**
     * @param message the Message for this exception
     */
    public BaseException(Message message) {
        this(message, null);
    }

    /**
     * @param message the Message for this exception
     * @param cause the root cause Throwable
     */
    public BaseException(Message message, Throwable cause) {
        m_common = new CommonException(this, message, cause);
    }

    /**
     * @param stringMessage the text for this exception
     */
    public BaseException(String stringMessage) {
        // The cast selects the String constructor; a bare null would be ambiguous between the
        // Message and String overloads.
        this(stringMessage, (Throwable) null);
    }

    /**
     * @param stringMessage the text for this exception
     * @param cause the cause Throwable
     */
    public BaseException(String stringMessage, Throwable cause) {
        m_common = new CommonException(this, stringMessage, cause);
    }

    /**
     * Overrides Throwable.getCause so callers see the cause held by the delegate.
     */
    @Override
    public Throwable getCause() {
        return m_common.getCause();
    }

    @Override
    public String getMessage() {
        return m_common.getMessage();
    }

    public String getStackTraceX() {
        return m_common.getStackTraceX();
    }

    public List getErrorDataStack() {
        return m_common.getErrorDataStack();
    }

    /**
     * Package-private so the chain printer ({@link ExceptionUtilities}) can pass
     * its visited set along.
     */
    void printStackTrace(PrintStream out, Set visited) {
        // visited holds the throwables already printed in the chain, so the delegate can add this
        // one before printing.
        m_common.printStackTrace(out, visited);
    }

    /**
     * Gives the delegate access to Throwable's own printing.
     */
    public void superPrintStackTrace(PrintStream out) {
        // super resolves to Throwable's printing, so the delegate can call this without coming
        // back into itself.
        super.printStackTrace(out);
    }
}
