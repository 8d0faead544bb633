package com.ebay.kernel.exception;

import com.ebay.kernel.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The functionality shared by the kernel exceptions ({@link BaseException} and
 * {@link BaseRuntimeException}). Each of them holds one instance and forwards
 * its message, cause, error data and stack trace printing here.
 * <p>
 * The message is either plain text or a {@link Message}, which is turned into
 * text (through its message bundle) each time it is asked for.
 * </p>
 */
public class CommonException implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String ENCODING = "UTF-8";

    /**
     * Implemented by the exceptions that own a <code>CommonException</code>, so it
     * can reach <code>Throwable.printStackTrace</code>, which they override to
     * call the <code>CommonException</code>.
     */
    public interface SuperPrintStackTrace {
        public void superPrintStackTrace(PrintStream out);
    }

    /** The exception this instance works for. */
    private final Throwable m_owner;
    /**
     * Each constructor sets exactly one of m_message and m_stringMessage; the other is always
     * null.
     */
    private final Message m_message;
    private final String m_stringMessage;
    private Throwable m_cause;
    private ErrorData m_errorData;

    /**
     * @param owner the exception this instance works for
     * @param message its message; may be null
     * @param cause its cause; may be null
     */
    public CommonException(Throwable owner, Message message, Throwable cause) {
        m_owner = owner;
        m_message = message;
        m_stringMessage = null;
        m_cause = cause;
    }

    /**
     * @param owner the exception this instance works for
     * @param message its message text; may be null
     * @param cause its cause; may be null
     */
    public CommonException(Throwable owner, String message, Throwable cause) {
        m_owner = owner;
        m_message = null;
        m_stringMessage = message;
        m_cause = cause;
    }

    public ErrorData getErrorData() {
        return m_errorData;
    }

    public void setErrorData(ErrorData errorData) {
        m_errorData = errorData;
    }

    public Throwable getCause() {
        return m_cause;
    }

    public void setCause(Throwable cause) {
        m_cause = cause;
    }

    /**
     * @return the text of the Message, or the text given, or null if there is none
     */
    public String getMessage() {
        if (m_message != null) {
            // toString is called on every getMessage, so the text is not cached.
            return m_message.toString();
        }
        return m_stringMessage;
    }

    /**
     * @return the error data of the owner, followed by the error data stack of its
     *         cause if that is a kernel exception; null entries are left out
     */
    public List getErrorDataStack() {
        List stack = new ArrayList();
        if (m_errorData != null) {
            stack.add(m_errorData);
        }
        // The owner check keeps an exception that is its own cause from adding its stack again and
        // again.
        if (m_cause instanceof GenericException && m_cause != m_owner) {
            stack.addAll(((GenericException) m_cause).getErrorDataStack());
        }
        return stack;
    }

    /**
     * @return what printStackTrace prints: the owner's class and message, its
     *         frames and its causes
     */
    public String getStackTraceX() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream out) {
        // Each top-level print starts with an empty visited set.
        printStackTrace(out, new HashSet());
    }

    public void printStackTrace(PrintWriter out) {
        printStackTrace(out, new HashSet());
    }

    /**
     * Prints the owner's stack trace with its causes. The owner is added to
     * <code>visited</code>, the set of throwables already printed by
     * {@link ExceptionUtilities#printRecursiveStackTrace}.
     */
    public void printStackTrace(PrintStream out, Set visited) {
        if (visited != null) {
            // The owner is recorded before anything is printed, so a chain printer sharing this
            // set can skip it later.
            visited.add(m_owner);
        }
        // Throwable's printing reads the owner's getMessage and getCause overrides, so it shows
        // the delegate's message and cause.
        if (m_owner instanceof SuperPrintStackTrace) {
            // Throwable's own printing: the owner's toString (with getMessage), its
            // frames, then each cause (from getCause) as "Caused by:".
            ((SuperPrintStackTrace) m_owner).superPrintStackTrace(out);
        } else {
            // Other owners get the same layout by hand: toString, one "\tat" line per frame, then
            // the cause.
            out.println(m_owner);
            StackTraceElement[] trace = m_owner.getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                out.println("\tat " + trace[i]);
            }
            // An owner that is its own cause would otherwise print itself without end.
            if (m_cause != null && m_cause != m_owner) {
                out.print("Caused by: ");
                m_cause.printStackTrace(out);
            }
        }
    }

    /**
     * @see #printStackTrace(PrintStream, Set)
     */
    public void printStackTrace(PrintWriter out, Set visited) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // The printing is written for PrintStream only, so it goes into bytes first. UTF-8 is
            // used on both sides so the text comes back unchanged.
            PrintStream ps = new PrintStream(bytes, true, ENCODING);
            printStackTrace(ps, visited);
            ps.flush();
            out.print(bytes.toString(ENCODING));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
        out.flush();
    }
}
