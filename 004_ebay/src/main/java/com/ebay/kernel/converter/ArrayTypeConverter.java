package com.ebay.kernel.converter;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A Converter that supports the basic functionality for an array type.
 *
 * @param <T> The array type this converter supports.
 */
final class ArrayTypeConverter<T> extends ComplexTypeConverter<T> {

	/** All supported array component types. */
	private static final Set<Class<?>> supportedComponentTypes = new HashSet<Class<?>>(Arrays.asList(
			String.class,
			Date.class,
			boolean.class, Boolean.class,
			byte.class, Byte.class,
			short.class, Short.class,
			float.class, Float.class,
			int.class, Integer.class,
			long.class, Long.class,
			double.class, Double.class,
			char.class, Character.class));

	/** The {@code Class<?>} instance indicating the exact array component type. */
	private final Class<?> componentType;

	/**
	 * Creates a new ArrayTypeConverter instance for the passed array type.
	 *
	 * @param arrayType The type of the array that is to be supported.
	 */
	ArrayTypeConverter(final Class<T> arrayType) {
		// A null type is rejected up front so that isArray below cannot throw a
		// NullPointerException.
		if(arrayType == null) {
			throw new IllegalArgumentException("Cannot create an array type converter for a null type.");
		}
		if(!arrayType.isArray()) {
			throw new IllegalArgumentException("Cannot create an array type converter for a non-array type.");
		}

		// For int[] this is int.class and for Integer[] it is Integer.class, so primitive and
		// boxed arrays stay distinct throughout.
		this.componentType = arrayType.getComponentType();

		// Only the component types handled by the branches in convertFromString are accepted, so
		// every element converts through a known branch.
		if(!ArrayTypeConverter.supportedComponentTypes.contains(this.componentType)) {
			throw new IllegalArgumentException("Cannot create an array type converter for the unsupported component type " + arrayType + ".");
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.ebay.kernel.converter.TypeConverter#convertFromString(java.lang.String)
	 */
	@Override
	public T convertFromString(String strVal) {
		// Parse the string to an object array for manipulation.
		final Object[] array = ArrayTypeConverter.convertToArray(strVal);
		// A null or blank input string gives a null array rather than an empty one.
		if(array == null) {
			return null;
		}

		// Create the runtime type object array to store the data while simultaneously converting its elements
		// to the appropriate type (using generic object references.)
		@SuppressWarnings("unchecked") // The array is created with the component type of T.
		final T convertedArray = (T)Array.newInstance(this.componentType, array.length);
		for(int index = 0; index < Array.getLength(convertedArray); index++) {
			try {

				// Get the appropriate object for the runtime type that has been determined.
				Object valueToSet = null;
				// For a primitive array, Array.set with null throws, and the catch turns that into
				// an IllegalArgumentException.
				if(array[index] == null) { // Start with null values, because they are valid values for any type.
					valueToSet = null;
				} else if(String.class.equals(this.componentType)) {
					valueToSet = array[index]; // String elements are passed through as parsed.
				} else if(Character.class.equals(this.componentType) || char.class.equals(this.componentType)) {
					// Only the first character is kept, so "ab" becomes 'a'; an empty string
					// throws and is reported as an illegal element.
					valueToSet = ((String)array[index]).charAt(0);
				} else if(Boolean.class.equals(this.componentType) || boolean.class.equals(this.componentType)) {
					valueToSet = array[index]; // Booleans were already converted by
											   // ArrayTypeConverter.convertToArray(strVal).
				} else if(Byte.class.equals(this.componentType) || byte.class.equals(this.componentType)) {
					// BigDecimal narrowing drops fractions and wraps on overflow, so 300 becomes
					// byte 44 and 1.9 becomes 1.
					valueToSet = ((BigDecimal)array[index]).byteValue();
				} else if(Short.class.equals(this.componentType) || short.class.equals(this.componentType)) {
					valueToSet = ((BigDecimal)array[index]).shortValue();
				} else if(Float.class.equals(this.componentType) || float.class.equals(this.componentType)) {
					// Precision can be lost here: 0.1 becomes the nearest float, not exactly 0.1.
					valueToSet = ((BigDecimal)array[index]).floatValue();
				} else if(Integer.class.equals(this.componentType) || int.class.equals(this.componentType)) {
					valueToSet = ((BigDecimal)array[index]).intValue();
				} else if(Long.class.equals(this.componentType) || long.class.equals(this.componentType)) {
					valueToSet = ((BigDecimal)array[index]).longValue();
				} else if(Double.class.equals(this.componentType) || double.class.equals(this.componentType)) {
					valueToSet = ((BigDecimal)array[index]).doubleValue();
				} else if(Date.class.equals(this.componentType)) {
					valueToSet = array[index]; // Date elements are passed through as parsed.
				}

				// Now place the value in the array that is to be returned. At the conclusion of this loop, the runtime
				// type of convertedArray will contain the appropriate data as the generic type of T.
				Array.set(convertedArray, index, valueToSet);
			} catch(Exception illegalElemEx) { // Given to simplify runtime type checking on each element.
				// Any ClassCastException or similar for a mismatched element, such as true in an
				// int array, surfaces here with the element and the type named.
				throw new IllegalArgumentException(
						String.format("Found illegal element '%s' for type: '%s'",
								array[index], this.componentType.getName()));
			}
		}

		// An input of "[]" yields an empty array of the component type, not null.
		return convertedArray;
	}

}
