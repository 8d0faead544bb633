/*
 * Collects CAL internal error messages in memory and drops debug and log output.
 */
package com.ebay.kernel.cal.java.test;

import com.ebay.kernel.cal.java.IInternalCalLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InternalCalTestLogger implements IInternalCalLogger {

	/**
	 * Synchronized so several threads can add while another reads the list.
	 */
	public final List<String> m_errors = Collections.synchronizedList(new ArrayList<String>());
	
	public void debug(CharSequence firstArgument, CharSequence ... moreArguments) {
		// not implemented
	}

	/**
	 * Joins the arguments with single spaces, so ("a", "b") gives "a b", then prints it with an
	 * "ERROR:  " prefix and keeps it in m_errors.
	 */
	public void error(CharSequence firstArgument, CharSequence ... moreArguments) {
		StringBuilder buf = new StringBuilder();
		buf.append(firstArgument);
		for ( int i = 0; i < moreArguments.length; i++ ) {
			buf.append(' ');
			buf.append(moreArguments[i]);
		}
		
		String message = buf.toString();
		System.out.println("ERROR:  " + message);
		m_errors.add(message);
	}

	public boolean isDebugEnabled() {
		return false;
	}

	public void log(CharSequence firstArgument, CharSequence ... moreArguments) {
		// not implemented
	}
}
