package com.ebay.kernel.converter;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An abstract Converter the supports the basic functionality for complex types.
 *
 * @param <T> The type this converter supports.
 */
abstract class ComplexTypeConverter<T> extends TypeConverter<T> {

	/** The date format pattern to be used to interact with date data. */
	private static final String DATE_FORMATTER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	/** The string representation of false. Used for case insensitive comparison. */
	private static final String FALSE = Boolean.FALSE.toString();

	/** The string representation of true. Used for case insensitive comparison. */
	private static final String TRUE = Boolean.TRUE.toString();

	/**
	 * @return The standard date formatter to use for date parsing.
	 */
	public static DateFormat getDateFormat() {
		// A new instance is returned each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(ComplexTypeConverter.DATE_FORMATTER_PATTERN);
	}

	/**
	 * Creates the string representation of the provided object.
	 *
	 * @param obj The object for whom a string representation is being retrieved.
	 * @return The string representation of the provided object.
	 */
	@Override
	public final String convertToString(final T obj) {
		if(obj == null) {
			return null;
		}
		// Arrays, primitive ones included, are boxed element by element into a list so that
		// getStringValue can format them.
		if(obj.getClass().isArray()) {
			final List<Object> list = new ArrayList<>();
			for(int i = 0; i < Array.getLength(obj); i++) {
				list.add(Array.get(obj, i));
			}
			return ComplexTypeConverter.getStringValue(list);
		}
		return super.convertToString(obj);
	}

	/**
	 * Converts the passed string to a primitive object array.
	 *
	 * @param rawStringVal The string representation to convert.
	 * @return The list of parsed primitive values, or null if the string is null or blank.
	 *
	 * @throws IllegalArgumentException if the string is not a valid array representation.
	 */
	static Object[] convertToArray(final String rawStringVal) {
		if(rawStringVal == null) {
			return null;
		}

		// Surrounding whitespace is ignored, so "  [1]  " parses the same as "[1]".
		final String trimmedVal = rawStringVal.trim();
		if(trimmedVal.isEmpty()) {
			return null;
		}

		final int indexOfOpenBracket = trimmedVal.indexOf('[');

		// indexOf gives -1 when there is no '[', and a positive index when text comes before it;
		// both are rejected.
		if(indexOfOpenBracket != 0) {
			throw new IllegalArgumentException(String.format(
					"Cannot convert '%s' to an array. The value must begin with a '%s'", trimmedVal, '['));
		}

		// The text after the closing ']' is never examined, so "[1] x" parses as [1].
		return ComplexTypeConverter.conversionHelper(trimmedVal);
	}

	/** The '[' character denotes the beginning of an array. */
	private static final char OPEN_BRACKET = '[';

	/** The ']' character denotes the end of an array. */
	private static final char CLOSE_BRACKET = ']';

	/** The ',' character denotes the end of an element. */
	private static final char COMMA = ',';

	/**
	 * A helper method that converts the passed string into the list it represents.
	 *
	 * @param rawStringVal The string to parse, starting with the opening '['.
	 * @return The values represented by the passed raw string.
	 *
	 * @throws IllegalArgumentException if the string is not a valid array representation.
	 */
	private static Object[] conversionHelper(final String rawStringVal) {
		// Create return list
		final List<Object> arrayList = new ArrayList<>();

		// Create append buffer.
		final String baseString = rawStringVal.substring(1);
		// Positions in this array line up with positions in baseString, which
		// getNextNonStringElement relies on.
		final char[] baseStringCharArray = baseString.toCharArray();
		StringBuilder strBuilder = new StringBuilder();

		// Define state keeping variables.
		boolean lastCharWasEscapeChar = false;
		// True only inside a quoted string element; all other characters are then taken literally.
		boolean isReadingElement = false;
		// Starts true so the first element needs no leading ','; a second element without a ',' in
		// between is handled by the else branch.
		boolean isReadyForNextElement = true;

		// Scans the characters after the opening '[':
		// - a '"' starts a string element when one is expected, ends the current string element, or is kept
		//   literally when escaped with '\\';
		// - a '\\' inside a string element escapes the next '"' or '\\';
		// - a ',' outside a string element makes the parser ready for the next element;
		// - spaces outside a string element are skipped;
		// - a ']' outside a string element ends the array;
		// - any other character outside a string element starts a non-string element, which is read up to the
		//   next ',' or ']' and converted by convertNonStringElement.
		int consumedCharacters = 1;
		// The step is variable because a non-string element is consumed in one go.
		for(int pos = 0; pos < baseStringCharArray.length; pos += consumedCharacters) {
			final char character = baseStringCharArray[pos];
			consumedCharacters = 1;
			// A closing quote adds the element; for "ab" the list gets ab.
			if(character == '"' && !lastCharWasEscapeChar && isReadingElement) {
				arrayList.add(strBuilder.toString());
				strBuilder = new StringBuilder();
				isReadingElement = false;
			} else if(character == '"' && lastCharWasEscapeChar && isReadingElement) {
				strBuilder.append(character);
				lastCharWasEscapeChar = false;
			} else if (character == '"' && isReadyForNextElement) {
				isReadingElement = true;
				isReadyForNextElement = false;
			} else if(character == '\\' && !lastCharWasEscapeChar && isReadingElement) {
				lastCharWasEscapeChar = true;
			} else if(character == '\\' && lastCharWasEscapeChar && isReadingElement) {
				lastCharWasEscapeChar = false;
				strBuilder.append('\\');
			} else if(character == ComplexTypeConverter.COMMA && !isReadingElement && !isReadyForNextElement) {
				isReadyForNextElement = true;
			} else if(character == ' ' && !isReadingElement) {
				// Spaces between elements are skipped.
			} else if(isReadingElement) {
				strBuilder.append(character);
			} else if(character == ComplexTypeConverter.CLOSE_BRACKET) {
				// Reaching ']' outside a string element is the only normal exit, so "[1, 2" throws
				// below.
				return arrayList.toArray();
			} else {
				// A non-string element starts here; read it up to the next ',' or ']' and convert it.
				final String fullNextElem = ComplexTypeConverter.getNextNonStringElement(baseString, pos);
				// For "[12, 3]" at "12" this is 2, so the loop moves to the ','.
				consumedCharacters = fullNextElem.length();
				isReadyForNextElement = false;
				arrayList.add(ComplexTypeConverter.convertNonStringElement(fullNextElem));
			}
		}

		// Also reached for a ']' inside an unterminated string, such as "[\"a]".
		throw new IllegalArgumentException("Invalid input string.");
	}

	/**
	 * Gets the raw string value of the next non-string element in the array. This call will handle the presence
	 * of a ',' symbol indicating the maximum length before a next element has to be defined, or the ending
	 * ']' symbol if the current element is the end of the array.
	 *
	 * @param baseString The string representation that contains the raw string value of the next non-string element.
	 * @param currentPos The position to start interrogating the base string.
	 *
	 * @return The raw string value of the next non-string element
	 *
	 * @throws IllegalArgumentException If the baseline data contains neither a ',' nor a ']' character after
	 * the current position.
	 */
	private static String getNextNonStringElement(final String baseString, final int currentPos) {
		// indexOf returns -1 when the character is not found.
		final int indexOfNextComma = baseString.indexOf(ComplexTypeConverter.COMMA, currentPos);
		// A ']' inside a later quoted string also counts here, so the element may be cut at it.
		final int indexOfNextCloseBrace = baseString.indexOf(ComplexTypeConverter.CLOSE_BRACKET, currentPos);
		int nextElemStart = -1;
		if(indexOfNextComma == -1) {
			nextElemStart = indexOfNextCloseBrace;
		} else if(indexOfNextCloseBrace == -1) {
			nextElemStart = indexOfNextComma;
		} else {
			// The nearer delimiter wins: in "5, 6]" the ',' at 1 ends the element.
			nextElemStart = Math.min(indexOfNextComma, indexOfNextCloseBrace);
		}
		if(nextElemStart == -1) {
			throw new IllegalArgumentException("Missing closing ']'.");
		}
		// The result can hold trailing spaces, such as "5 " in "[5 ,6]"; convertNonStringElement
		// trims them.
		return baseString.substring(currentPos, nextElemStart);
	}

	/**
	 * Attempts to convert the passed string to its appropriate non-string element.
	 *
	 * @param element The raw string value of the element, as parsed by the array parser.
	 * @return The element indicated by the passed raw string value.
	 *
	 * @throws IllegalArgumentException If the element is neither null, a boolean, "now", a number nor a date.
	 */
	private static Object convertNonStringElement(final String element) {

		// After trimming, an element that was all spaces becomes "", which is neither a number nor
		// a date and throws.
		final String trimmedElem = element.trim(); // The element can be inside of 'space's.

		if(ComplexTypeConverter.NULL.equalsIgnoreCase(trimmedElem)) { // Simple case (ignoring case), it could be null.
			return null;
		} else if(ComplexTypeConverter.FALSE.equalsIgnoreCase(trimmedElem)) { // Second-simplest case (ignoring case)
			return Boolean.FALSE;
		} else if(ComplexTypeConverter.TRUE.equalsIgnoreCase(trimmedElem)) { // Third-simplest case (ignoring case)
			return Boolean.TRUE;
		} else if(ComplexTypeConverter.NOW.equalsIgnoreCase(trimmedElem)) { // Fourth-simplest case (again, we only
																			// care about this for Dates.)
			return new Date();
		}

		// Otherwise it must be a number or a date.
		try { // Try BigDecimal precision, because that's "best".
			// Numbers are checked before dates, so "2020" is always parsed as a number.
			return new BigDecimal(trimmedElem);
		} catch(Exception notANumberEx) {
			try {
				// Dates must match the pattern yyyy-MM-dd'T'HH:mm:ss.SSSXXX; any other form is
				// rejected.
				return ComplexTypeConverter.getDateFormat().parse(trimmedElem);
			} catch (ParseException notADateEx) {

				// Neither a primitive nor a date.
				throw new IllegalArgumentException("Invalid input string.", notADateEx);
			}
		}
	}

	/**
	 * Creates the string representation of the passed object list.
	 *
	 * @param list The list of objects to parse into a string representation.
	 * @return The string representation of the list.
	 */
	private static String getStringValue(final List<Object> list) {
		// Create buffer.
		final StringBuilder blder = new StringBuilder();
		// One formatter is shared by the whole list, so every date is written in the same pattern
		// that parsing expects.
		final DateFormat dateFormat = ComplexTypeConverter.getDateFormat();
		int pos = 0;

		// Append the start bracket to the buffer.
		blder.append(ComplexTypeConverter.OPEN_BRACKET);
		for(Object entry:list) {
			// Characters are quoted like strings, so a char array prints as ["a", "b"].
			if(entry instanceof String || entry instanceof Character) {
				blder.append("\"");
				// Backslashes are doubled before quotes are escaped; the other order would double
				// the backslash added in front of each quote.
				blder.append(entry.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\""));
				blder.append("\"");
			} else if(entry instanceof Number) { // Both ints or floats/doubles.
				blder.append(entry.toString());
			} else if(entry instanceof Boolean) {
				blder.append(((Boolean)entry).toString());
			} else if(entry instanceof Date) { // Dates are the only special case after this point.
				blder.append(dateFormat.format(entry));
			} else { // Null or an unsupported type.
				blder.append(ComplexTypeConverter.NULL);
			}
			pos++;
			// A separator goes between elements but not after the last one, giving [1, 2].
			if(pos != list.size()) {
				blder.append(ComplexTypeConverter.COMMA).append(' ');
			}
		}

		// Append the terminating bracket to the buffer.
		blder.append(ComplexTypeConverter.CLOSE_BRACKET);

		return blder.toString();
	}
}
