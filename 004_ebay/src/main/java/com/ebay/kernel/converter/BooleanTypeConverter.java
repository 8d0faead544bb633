package com.ebay.kernel.converter;

/**
 * A simple wrapper on top of Boolean.class to convert Strings to Booleans.
 *
 */
class BooleanTypeConverter extends TypeConverter<Boolean> {

	@Override
	public Boolean convertFromString(String strVal) {
		// "null" is matched ignoring case, so "NULL" also gives null; a null input gives
		// Boolean.FALSE.
		if(BooleanTypeConverter.NULL.equalsIgnoreCase(strVal)) {
			return null;
		}
		return Boolean.valueOf(strVal);
	}

}
