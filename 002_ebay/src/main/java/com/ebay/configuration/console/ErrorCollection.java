/*
 * Accumulates error messages in insertion order; getErrors and errorIterator expose the backing
 * list itself, so removals made through them change this collection.
 */
package com.ebay.configuration.console;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ErrorCollection
{
    final ArrayList<String> myErrorList = new ArrayList<String>();
    
    public void addError(String msg)
    {
        myErrorList.add(msg);
    }
    public boolean hasErrors()
    {
        return !myErrorList.isEmpty();
    }
    public Collection<String> getErrors()
    {
        return myErrorList;
    }
    public Iterator<String> errorIterator()
    {
    	return myErrorList.iterator();
    }
}
