package com.ebay.kernel.converter;

/**
 * A simple wrapper on top of Integer.class to convert Strings to Integers.
 *
 */
class IntegerTypeConverter extends TypeConverter<Integer> {

	@Override
	public Integer convertFromString(String strVal) {
		// Unlike the other number converters, null and blank input give null here.
		if (strVal == null || IntegerTypeConverter.NULL.equalsIgnoreCase(strVal)) {
			return null;
		}
		String trimmed = strVal.trim();
		if (trimmed.isEmpty()) {
			return null;
		}
		try {
			// Surrounding spaces are trimmed before parsing, so " 7 " becomes 7.
			return Integer.valueOf(trimmed);
		} catch (Exception intEx) {
			throw new IllegalArgumentException("Could not resolve the integer value of " + trimmed, intEx);
		}
	}

}
