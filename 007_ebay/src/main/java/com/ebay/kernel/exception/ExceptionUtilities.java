package com.ebay.kernel.exception;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of common functions for dealing with exceptions
 */

public final class ExceptionUtilities {

    /** Prevents instantiation */
    private ExceptionUtilities() {
    }

    /**
     * Prints out all the details of a chained Exception/Throwable tree in one
     * place.  The chained exception (if any) is printed first, recursively,
     * followed by the given Throwable itself.
     * @param t the Throwable being printed.
     * @param ps the print stream to print to.
     * @param visited the Throwables already printed; may be null
     */
    public static void printRecursiveStackTrace(Throwable t, PrintStream ps, Set visited) {
        // Callers may pass null at the top level; one set is then shared by the whole recursion.
        if (visited == null) {
            visited = new HashSet();
        }
        // Marked before the cause is looked up, so a throwable that returns itself as its cause is
        // not chosen again.
        visited.add(t);
        // Causes are printed first, deepest first, so the outermost throwable prints last.
        Throwable chained_t = getChainedException(t, visited);
        if (chained_t != null) {
            // The base exception classes take the visited set so their own printing keeps the same
            // cycle guard.
            if (chained_t instanceof BaseException) {
                ((BaseException) chained_t).printStackTrace(ps, visited);
            } else if (chained_t instanceof BaseRuntimeException) {
                ((BaseRuntimeException) chained_t).printStackTrace(ps, visited);
            } else {
                ExceptionUtilities.printRecursiveStackTrace(chained_t, ps, visited);
            }
        }
        // Plain printStackTrace on the JDK may also print the cause chain, so causes can show up
        // twice.
        t.printStackTrace(ps);
    }

    /**
     * Best effort: returns the first unvisited, non-null Throwable that any public no-argument
     * method returns, or null. The order of getMethods is not fixed, so with several such methods
     * the choice can vary.
     */
    private static Throwable getChainedException(Throwable t, Set visited) {
        Throwable result = null;
        try {
            // Look through the public methods for one that takes no parameters
            // and returns a Throwable.  This is assumed to be 'the one' that
            // knows how to get the cause.
            Method[] meths = t.getClass().getMethods();
            for (int i = 0; i < meths.length; i++) {
                Method m = meths[i];
                if (m.getParameterTypes().length <= 0) {
                    Class c = m.getReturnType();
                    if (Throwable.class.isAssignableFrom(c)) {

                        // Ignore fillInStackTrace
                        if (!m.getName().equals("fillInStackTrace")) {

                            // Ok, it's worth a shot now go for the cause.
                            Throwable r = null;
                            try {
                                // Any getter that fails is skipped and the next candidate is
                                // tried.
                                r = (Throwable) m.invoke(t, null);
                            } catch (Exception e) {
                                ; //ignore.
                            }
                            if (r != null && // it's got some value and
                                !visited.contains(r)) { // haven't seen it, advance
                                result = r;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Issue doing reflection stuff.
            // This method in general is meant to be 'best effort', so...
            // just swallow exception.
            ;
        }
        return result;
    }
}
