package com.ebay.kernel.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

/**
 * Class StackTrace.
 * Utility methods for getting the string representation of stack traces.
 *
 * @see java.sql.SQLException
 */
public class StackTrace
{
	/* Private members */
	private static boolean s_replaceSqlStackTrace = true;


	/**
	 * A private constructor to prevent direct creation of this class.
	 */
	private StackTrace() { }


	/**
	 * Create a string representation of the stack trace of the given Throwable
	 *
	 * @param t the object for which to get the string stack trace.
	 * @return the string representation of the stack trace.
	 */
	public static String getStackTrace(Throwable t) {
		// null yields a placeholder instead of throwing.
		if (t == null) return "<null exception>";
		ByteArrayOutputStream oByteStream = new ByteArrayOutputStream();
		PrintStream oPrintStream = new PrintStream(oByteStream);
		t.printStackTrace(oPrintStream);
		// Converted with the platform default charset, the same one the PrintStream used to write.
		return oByteStream.toString();
	}
	
		
	/**
	 * Create a string representation of the stack trace of the given SQLException.
	 *
	 * If replacement is enabled, the stack trace of the exception is refilled
	 * with the current stack before it is printed.
	 *
	 * @param e the SQLException object for which to get the string stack trace.
	 * @return the string representation of the stack trace.
	 *
	 * @see java.sql.SQLException
	 */
	public static String getStackTrace(SQLException e) {
		if (e == null) return "<null SQLException>";
		/*
		 * Recompile the stack trace of the exception object if requested.
		 */
		if (s_replaceSqlStackTrace) {
			// This permanently overwrites the caller's exception with the current call stack, so
			// the original throw site is lost. Replacement is on unless
			// setReplaceSqlStackTrace(false) has been called.
			e.fillInStackTrace();
		}
		
		ByteArrayOutputStream oByteStream = new ByteArrayOutputStream();
		PrintStream oPrintStream = new PrintStream(oByteStream);
		e.printStackTrace(oPrintStream);
		return oByteStream.toString();
	}
	

	/**
	 * Return a string containing the stack trace at the point this function is
	 * called.
	 */
	public static String getStackTrace()
	{
		/*
		 * Create a throwable and get the stack trace from it.  The implementation
		 * of fillInStackTrace is native but subject to change.
		 */
		Throwable e = new Throwable();
		// The top frames of the result are this method's own, above the caller's.
		e.fillInStackTrace();
		return getStackTrace(e);
	}


	/**
	 * Enable, disable replacement of the given SQLException object's
	 * stack trace with this stack trace instead.
	 */
	public static void setReplaceSqlStackTrace(boolean value)
	{
		// A static, unsynchronized flag that applies to every caller of
		// getStackTrace(SQLException).
		s_replaceSqlStackTrace = value;
	}
}
