package com.ebay.kernel.converter;

/**
 * A simple wrapper on top of Float.class to convert Strings to Floats.
 *
 */
class FloatTypeConverter extends TypeConverter<Float> {

	@Override
	public Float convertFromString(String strVal) {
		// A null input reaches Float.valueOf, which throws.
		if(FloatTypeConverter.NULL.equalsIgnoreCase(strVal)) {
			return null;
		}
		return Float.valueOf(strVal);
	}

}
