package com.ebay.kernel.converter;

/**
 * A simple wrapper on top of Character.class to convert Strings to Characters.
 */
class CharacterTypeConverter extends TypeConverter<Character> {

	@Override
	public Character convertFromString(final String strVal) {
		// The NULL check runs first and equalsIgnoreCase(null) is false, so a null input reaches
		// the null check without throwing.
		if(CharacterTypeConverter.NULL.equalsIgnoreCase(strVal) || strVal == null || strVal.length() < 1) {
			return null;
		}
		return strVal.charAt(0);
	}

}
