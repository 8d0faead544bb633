package com.ebay.kernel.converter;

/**
 * An abstract Converter the supports the basic functionality for string to object type
 * conversions and vice versa. This is intended for simple value objects (i.e. String, int,
 * etc). This class includes an abstract method to convert a string to the type this
 * converter supports, and a default implementation of converting an object of that type
 * to a string value.
 *
 */
public abstract class TypeConverter<T> {

	/** Represents the "null" string for conversion. */
	protected static final String NULL = "null";

	/** Represents the "now" string for conversion. */
	protected static final String NOW = "now";

	/**
	 * Converts a string object to the type this converter supports
	 *
	 * @param strVal the string object
	 * @return an object of the type this converter supports
	 */
	public abstract T convertFromString(String strVal);

	/**
	 * Returns the String representation of the passed object.
	 * @param obj The object to convert.
	 * @return The string representation of the passed object.
	 */
	public String convertToString(final T obj) {
		// A null object gives the string "null", not null.
		return String.valueOf(obj);
	}

}
