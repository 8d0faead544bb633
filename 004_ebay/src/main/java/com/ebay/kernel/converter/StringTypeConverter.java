package com.ebay.kernel.converter;

/**
 * A simple wrapper on top of java String class to convert String to String.
 *
 */
class StringTypeConverter extends TypeConverter<String> {

	@Override
	public String convertFromString(String strVal) {
		// A literal "null" in any case becomes null; every other string is returned unchanged.
		if(StringTypeConverter.NULL.equalsIgnoreCase(strVal)) {
			return null;
		}
		return strVal;
	}

}
