package com.ebay.af.common.error;

/**
 * Values are reached by index, then name, then value. This equals overloads rather than overrides
 * Object.equals, so implementations must also override equals(Object) and hashCode to be used in
 * collections.
 */
public interface ErrorArgsInterface 
{
    /**
     * Gets the number of args in this object
     */
    public int size();
    
    /**
     * Gets an indication of whether or not this object contains no arguments
     */
    public boolean isEmpty();
    
    /**
     * Gets the name of the argument (in string form) by index, <b>not</b> the 
     * value.
     * @param index The 0-based index.  If this value is less than zero or
     * greater than or equal to the size of the object, an 
     * IndexOutOfBoundsException is thrown.
     */
    public String getNameByIndex(int index);
    
    /**
     * Gets the value of the argument by its name.  If no argument is found with 
     * the given name, returns null.
     * @param name The name that may or may not be the name of one of the items
     * in this object.
     * @return The value of the argument if it is found, or null if no argument
     * with the given name is found.
     */
    public String getValueByName(String name);
    
    /**
     * Adds all of the arguments of the given object to this object.
     * @param args The new ErrorArgs entries to add. Cannot be null.
     */
    public void add(ErrorArgsInterface args);
    
    
    /**
     * Gets whether or not the two ErrorArgs objects are equal
     */
    public boolean equals(ErrorArgsInterface thatErrorArgs);
    
    
    /**
     * Gives all the error args in the object as a string.
     */
    public String toString();
    
    /**
     * Provides a hash code for this object
     */
    public int hashCode();
    
}
