package com.ebay.kernel.converter;

/**
 * A simple wrapper on top of Byte.class to convert Strings to Bytes.
 */
class ByteTypeConverter extends TypeConverter<Byte> {

	@Override
	public Byte convertFromString(String strVal) {
		// A null input does not match here and fails in Byte.valueOf.
		if(ByteTypeConverter.NULL.equalsIgnoreCase(strVal)) {
			return null;
		}
		return Byte.valueOf(strVal);
	}

}
