/*
 * Converts strings to java.util.Date with the default locale's date-time format; null, empty or
 * "now" in any case gives the current time.
 */
package com.ebay.kernel.converter;

import java.text.DateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple wrapper on top of java Date class to convert String to a Date.
 *
 */
class DateTypeConverter extends TypeConverter<Date> {

	private final static Logger LOGGER =
			LoggerFactory.getLogger(DateTypeConverter.class);

	@Override
	public Date convertFromString(String strVal) {
		if (strVal == null || strVal.length() == 0 ||
				DateTypeConverter.NOW.equalsIgnoreCase(strVal)) {
			return (new Date());
		}
		try{
			return DateFormat.getDateTimeInstance().parse(strVal);
		} catch(Exception e) {
			// Parse failures are logged and return null, so a caller cannot tell bad input from a
			// missing value.
			DateTypeConverter.LOGGER.error("Failed to covert {} to Date", strVal, e);
		}
		return null;
	}

	@Override
	public String convertToString(Date obj) {
		return DateFormat.getDateTimeInstance().format(obj);
	}

}
