package com.ebay.af.common.error;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A holder class for simple string arguments. 
 */
public class ErrorUnnamedArgs
    implements ErrorArgsInterface, Serializable
{
    /**
     * This is only the starting capacity; the list grows as needed.
     */
    private static final int INITIAL_CAPACITY = 3;
    
    /** 
     * Synthetic names for the first ten arguments.
     */
    private static final String ONE_CHARACTER_NUMERIC_NAMES = "0123456789";
    
    /**
     * A list of a all string values in this object.  The synthetic name by
     * which they can be referred can be based on their index into the
     * list.
     */
    private ArrayList<String> m_values =
        new ArrayList<String>(INITIAL_CAPACITY);

    private static final long serialVersionUID = -7855963389280776880L;
    
    /**
     * Constructs a <code>ErrorUnnamedArgs</code> object without any 
     * parameters.
     */
    public ErrorUnnamedArgs() {}

    /**
     * Constructs a <code>ErrorUnnamedArgs</code> object from an array of strings.
     * 
     * @param values An array of unnamed strings.
     */
    public ErrorUnnamedArgs(String[] values) {
        // A null array throws NullPointerException when its length is read.
        add(values);
    }
    
    /**
     * Gets the number of args in this object
     */
    public int size() {
        return m_values.size();
    }

    /**
     * Gets an indication of whether or not this object contains no arguments
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Gets the name of the argument (in string form) by index, <b>not</b> the 
     * value.  For instances of this object, these "names" are simply a zero-
     * based string representation of its index.  For example, the string "0"
     * refers to the first argument (at index 0).
     * @param index The 0-based index.  If this value is less than zero or
     * greater than or equal to the size of the object, an 
     * IndexOutOfBoundsException is thrown.
     */
    public String getNameByIndex(int index) {

        // Names exist only for 0 to size()-1.
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("There is no argument with "
                                                + "index " + index);
        }
        
        // Since the entire name is simply a number representing the index, we
        // are giving the representation in string form.
        return getSyntheticName(index);
    }

    /**
     * Creates a copy of the values stored in this object and returns them in
     * an array.
     */
    public String[] getValues() {

        // A new array is returned, so callers cannot change m_values through it.
        int size = size();
        String[] values = new String[size];

        for (int i = 0; i < size; i++) {
            values[i] = m_values.get(i);
        }

        return values;
    }

    /**
     * Gets the value of the argument by its name.  If no argument is found with 
     * the given name, returns null.
     * @param name The name that may or may not be the name of one of the 
     * arguments in this object.
     * @return The value of the argument if it is found, or null if no argument
     * with the given name is found.
     * @throws NullPointerException if the passed in argument is null
     */
    public String getValueByName(String name) {
        
        if (name == null) {
            throw new NullPointerException("The argument name must be "
                                            + "non-null");
        }
        
        int index;
        
        // parseInt also accepts forms such as "01" or "+1", which both resolve to index 1.
        try {
            // Our pseudo-names are based on the integer indexes, so if parsing
            // fails, we know there's no match.  Otherwise, we look up based
            // on the index. (If it doesn't parse as an integer, it can't be
            // the name of any parameter in this object since they are all
            // integers.)
            index = Integer.parseInt(name);
        } catch (NumberFormatException e) {
            // If the name wasn't parse-able as the name of an argument, there
            // can be no such argument.
            return null;
        }
        
        // Negative numbers and numbers at or past size() name no argument.
        if (index < 0 || index >= size()) {
            // These cannot be the name of an argument.
            return null;
        }
        
        return m_values.get(index);
    }

    /**
     * Gets whether or not the two ErrorArgs objects are equal
     */
    public boolean equals(ErrorArgsInterface thatErrorArgs) {
        
        if (thatErrorArgs == null) {
            return false;
        }
        
        // Different sizes can never be equal, so this check runs before any value comparison.
        int size = size();
        int thatSize = thatErrorArgs.size();
        if (thatSize != size) {
            return false;
        }
        
        // Only the exact class takes the fast path; subclasses and other implementations are
        // compared through getValueByName.
        if (thatErrorArgs.getClass() == this.getClass()) {
            
            ErrorUnnamedArgs thatArgs = (ErrorUnnamedArgs)thatErrorArgs;

            // Since we know that this is the exact same implementation (from the
            // types above), we can safely assume that the names are the same so
            // we only need to compare the values.
            for (int i = 0; i < size; i++) {
                // Neither side holds nulls, because add rejects them, so this equals call cannot
                // throw.
                if (!thatArgs.m_values.get(i).equals(m_values.get(i))) {
                    return false;
                }
            }
            
        } else {
            
            // This is a different type of object, so we need to check it in
            // a generic way.
            for (int i = 0; i < size; i++) {

                // Since this is unnamed args, what we're really looking to
                // see whether this object and that one have the same values
                // in the same order. If the two objects are of a different 
                // kind then we do not know if they are named or unnamed
                // arguments. So looking at values is the "best" way to
                // compare them.
                
                String name = getSyntheticName(i);
                // The other object must answer to the synthetic names "0", "1", and so on. If it
                // uses different names, the lookup returns null and the objects are unequal.
                String value = thatErrorArgs.getValueByName(name);
                if (value == null || !value.equals(m_values.get(i))) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Gets the whether or not this object is equal to some other object.
     */
    @Override
    public boolean equals(Object object) {
        
        if (object instanceof ErrorArgsInterface) {
            
            return equals((ErrorArgsInterface)object);
        }
        
        return false;
    }
    
    /**
     * Gets a hash code for this object
     */
    @Override
    public int hashCode() {
        
        // XOR ignores order and cancels duplicates: ["a","b"] and ["b","a"] hash the same, and
        // ["a","a"] hashes to 0. It is still consistent with equals, which requires equal values
        // in equal positions.
        int hash = 0;
        int size = size();
        
        for (int i = 0; i < size; i++) {
            
            hash ^= m_values.get(i).hashCode();
        }
        
        return hash;
    }

    /**
     * Adds an argument to this object; its synthetic name is its index.
     * @throws NullPointerException if an attempt is made to add a null value
     */
    public void add(String value)
    {
        // Rejecting null here is what lets equals and toString use values without null checks.
        if (value == null) {
            throw new NullPointerException("Argument value added to "
                                            + "UnnamedErrorArgs can't be null");
        }
        
        m_values.add(value);
    }

    /**
     * Adds multiple arguments to this object, in array order.
     * @param values The array of values to add.  If one of the elements of this
     *               array is null, a NullPointerException is thrown; the
     *               elements before it will have been added.
     */
    public void add(String [] values) {

        // Add all the values. If one is a null value, the add() method will 
        // throw a NullPointerException, so we leave that functionality up to
        // the add() method (rather than duplicating it here.
        for (int i = 0; i < values.length; i++) {
            // Values before a null element stay added; the method does not roll back.
            add(values[i]);
        }
    }

    /**
     * Appends the values of all arguments of the given object to this object.
     */
    public void add(ErrorArgsInterface args) {

        // The size is read once before the loop, so adding this object to itself appends each
        // value once instead of looping forever. A null value from args throws
        // NullPointerException in add.
        int size = args.size();

        for (int i = 0; i < size; i++) {
            String name = args.getNameByIndex(i);
            String value = args.getValueByName(name);
            add(value);
        }
    }

    /**
     * Outputs all the error properties in the object in the form
     * "{ 0 : value1, 1 : value2 }".
     */
    @Override
    public String toString() {

        int size = size();
        // The capacity is a guess: 4 characters for the braces plus about 30 per entry. The
        // builder grows if it is exceeded.
        StringBuilder sb = new StringBuilder(4+size*30);
        
        sb.append("{ ");
        
        for (int i = 0; i < size; i++) {
            
            // The separator goes before every entry except the first, so an empty object prints "{
            // }".
            if (i != 0) {
                sb.append(", ");
            }
            
            String name = getNameByIndex(i);
            String value = getValueByName(name);
            sb.append(name);
            sb.append(" : ");
            sb.append(value);
        }
        
        sb.append(" }");

        return sb.toString();
    }

    /**
     * Gets a synthetic name of an argument based on its index.
     * 
     * @param index 
     *            The index of the argument.
     * @return the synthetic name of an argument
     */
    private static String getSyntheticName(int index)
    {
        // Indexes 0 to 9 take a one-character slice of the table and larger ones use
        // Integer.toString. Both give the same text; for example, 3 gives "3" and 12 gives "12".
        if (index < ONE_CHARACTER_NUMERIC_NAMES.length()) {
            return ONE_CHARACTER_NUMERIC_NAMES.substring(index, index+1);
        }
        
        return Integer.toString(index);
    }
}
