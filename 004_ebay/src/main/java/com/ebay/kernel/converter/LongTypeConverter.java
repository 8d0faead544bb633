package com.ebay.kernel.converter;

/**
 * A simple wrapper on top of Long.class to convert Strings to Longs.
 *
 */
class LongTypeConverter extends TypeConverter<Long> {

	@Override
	public Long convertFromString(String strVal) {
		// A null input reaches Long.valueOf, which throws.
		if(LongTypeConverter.NULL.equalsIgnoreCase(strVal)) {
			return null;
		}
		return Long.valueOf(strVal);
	}

}
