package com.ebay.configuration.console;

public interface MessageId
{
	/**
	 * Message ids are prefixed with this package name plus a dot, e.g.
	 * "com.ebay.configuration.console.PermissionDenied".
	 */
	public static final String PACKAGE =  MessageId.class.getPackage().getName() + ".";
	
	/** Indicates that the caller on the thread was not authorized for the action. */
	public static final String PERMISSION_DENIED = PACKAGE + "PermissionDenied";

	/** Command does not exist */ 
	public static final String COMMAND_NOT_FOUND = PACKAGE + "CommandNotFound";
	
	/** Invalid argument specified on the request */ 
	public static final String INVALID_ARGUMENT = PACKAGE + "InvalidArgument";

	/** An audit message */
	public static final String AUDIT = PACKAGE + "Audit";

	/** Directory path not valid */
	public static final String NOT_A_DIRECTORY = PACKAGE + "NotADirectory";
	
	/** Triage */
	public static final String CONFIGURATION_EXCEPTION = PACKAGE + "ConfigurationExceptionOccurred";
	public static final String APPLICATION_DOWN = PACKAGE + "ApplicationDown";
	public static final String APPLICATION_OUTAGE = PACKAGE + "ApplicationOutage";


}
