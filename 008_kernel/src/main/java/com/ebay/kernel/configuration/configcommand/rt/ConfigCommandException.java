package com.ebay.kernel.configuration.configcommand.rt;

import com.ebay.kernel.exception.BaseException;
import com.ebay.kernel.message.Message;

/**
 * Thrown when a configuration command cannot be found, loaded or run. Its message
 * (formatted from this package's MessageText) goes into the command's line of the
 * response file.
 */
public class ConfigCommandException extends BaseException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong
	 */
	public ConfigCommandException(Message message)
	{
		super(message);
	}

	/**
	 * @param message what went wrong
	 * @param cause the exception that made the command fail
	 */
	public ConfigCommandException(Message message, Throwable cause)
	{
		// Keeps the underlying failure as cause, while only the message goes to the response file.
		super(message, cause);
	}
}
