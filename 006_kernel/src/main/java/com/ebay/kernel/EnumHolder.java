package com.ebay.kernel;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Serializable, so fields of implementations must be serializable or transient.
 */
public interface EnumHolder extends Serializable {

	/**
	 * Iterates over all enums in the holder 
	 */
	public Iterator iterator();

	/**
	 * Returns the number of enums in the holder
	 */
	public int size(); 

	/**
	 * Cleans up the enum holder.
	 */
	public void clear();
}
