package com.ebay.kernel.converter;

/**
 * A simple wrapper on top of Double.class to convert Strings to Doubles.
 *
 */
class DoubleTypeConverter extends TypeConverter<Double> {

	@Override
	public Double convertFromString(String strVal) {
		// A null input reaches Double.valueOf, which throws.
		if(DoubleTypeConverter.NULL.equalsIgnoreCase(strVal)) {
			return null;
		}
		return Double.valueOf(strVal);
	}

}
