package com.ebay.kernel.converter;

/**
 * A simple wrapper on top of Short.class to convert Strings to Shorts.
 */
class ShortTypeConverter extends TypeConverter<Short> {

	@Override
	public Short convertFromString(String strVal) {
		// A null input reaches Short.valueOf, which throws.
		if(ShortTypeConverter.NULL.equalsIgnoreCase(strVal)) {
			return null;
		}
		return Short.valueOf(strVal);
	}

}
