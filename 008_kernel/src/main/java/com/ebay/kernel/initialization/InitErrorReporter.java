/*
 * Records an initialization failure in the shared ConfigurationContext by clearing its
 * init-success flag and storing a prefixed message. Only the first reported message is stored. The
 * exception variants build that detail from the caller's text and the throwable's message, then
 * also print it to stdout and dump the stack trace.
 */
package com.ebay.kernel.initialization;

import com.ebay.kernel.configuration.ConfigurationContext;
import com.ebay.kernel.configuration.ConfigurationException;

public class InitErrorReporter {

	private static final String INIT_ERROR_MSG = "Failed due to init. Refer to Console or stdout.log for failure details:  ";

    public static void reportDetailedError(String detail) {
        try {

            // Mark initialization as failed in the configuration context
            ConfigurationContext configContext;
            configContext = ConfigurationContext.getInstance();
            configContext.setInitSuccess(false);

            // always take the first failure message
            if (configContext.getInitErrMsg() != null) {
                // Later failures still clear the flag above, but leave the stored message
                // unchanged.
                return;
			}
            configContext.setInitErrMsg(INIT_ERROR_MSG + detail);
        }  catch (ConfigurationException confException) {
            confException.printStackTrace();
        }
    }

	public static void reportException(Throwable t) {
        reportExceptionWithDetails("",t);
    }

    public static void reportExceptionWithDetails(String details,
                        Throwable t) {
        // A throwable with a null message adds the text "null" here.
        reportDetailedError(details + "  " + t.getMessage());
        System.out.println("Error initialization failed:" +
                        details + " " + t.getMessage());
        t.printStackTrace();
    }
}
