/*
 * Maps type names to TypeConverter instances and routes string and object conversions through
 * them. A static initializer registers scalar and array converters for String, Date and the
 * primitive and wrapper types, keyed by Class.getName(). A name that is not registered falls back
 * to a static getTypeConverter method on the named class, and the result is cached. The convert
 * methods fall back to plain strings when no converter is found.
 */
package com.ebay.kernel.converter;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registry for java type converters
 * 
 */
public final class TypeConverterRegistry {
	
	/**
	 * Keys look like "int", "java.lang.Integer" or "[I" for int[]. The map must stay declared
	 * above the static block, because static initializers run in textual order and registration
	 * would otherwise see a null map.
	 */
	private static final ConcurrentMap<String, TypeConverter<?>> CONVERTERS = 
			new ConcurrentHashMap<String, TypeConverter<?>>(13);
	
	/**
	 * Prevent instantiation
	 */
	private TypeConverterRegistry() {
	}
	
	static {
		// initialize the converters for common java types
		TypeConverterRegistry.addTypeConverter(String.class, new StringTypeConverter());
		TypeConverterRegistry.addTypeConverter(Date.class, new DateTypeConverter());
		// Primitive and wrapper types need separate entries because their names differ, as
		// "boolean" and "java.lang.Boolean" do.
		TypeConverterRegistry.addTypeConverter(boolean.class, new BooleanTypeConverter());
		TypeConverterRegistry.addTypeConverter(Boolean.class, new BooleanTypeConverter());
		TypeConverterRegistry.addTypeConverter(byte.class, new ByteTypeConverter());
		TypeConverterRegistry.addTypeConverter(Byte.class, new ByteTypeConverter());
		TypeConverterRegistry.addTypeConverter(char.class, new CharacterTypeConverter());
		TypeConverterRegistry.addTypeConverter(Character.class, new CharacterTypeConverter());
		TypeConverterRegistry.addTypeConverter(double.class, new DoubleTypeConverter());
		TypeConverterRegistry.addTypeConverter(Double.class, new DoubleTypeConverter());
		TypeConverterRegistry.addTypeConverter(float.class, new FloatTypeConverter());
		TypeConverterRegistry.addTypeConverter(Float.class, new FloatTypeConverter());
		TypeConverterRegistry.addTypeConverter(int.class, new IntegerTypeConverter());
		TypeConverterRegistry.addTypeConverter(Integer.class, new IntegerTypeConverter());
		TypeConverterRegistry.addTypeConverter(long.class, new LongTypeConverter());
		TypeConverterRegistry.addTypeConverter(Long.class, new LongTypeConverter());
		TypeConverterRegistry.addTypeConverter(short.class, new ShortTypeConverter());
		TypeConverterRegistry.addTypeConverter(Short.class, new ShortTypeConverter());

		// add the ARRAY forms
		TypeConverterRegistry.addTypeConverter(String[].class, new ArrayTypeConverter<String[]>(String[].class));
		TypeConverterRegistry.addTypeConverter(Date[].class, new ArrayTypeConverter<Date[]>(Date[].class));
		TypeConverterRegistry.addTypeConverter(boolean[].class, new ArrayTypeConverter<boolean[]>(boolean[].class));
		TypeConverterRegistry.addTypeConverter(Boolean[].class, new ArrayTypeConverter<Boolean[]>(Boolean[].class));
		TypeConverterRegistry.addTypeConverter(byte[].class, new ArrayTypeConverter<byte[]>(byte[].class));
		TypeConverterRegistry.addTypeConverter(Byte[].class, new ArrayTypeConverter<Byte[]>(Byte[].class));
		TypeConverterRegistry.addTypeConverter(char[].class, new ArrayTypeConverter<char[]>(char[].class));
		TypeConverterRegistry.addTypeConverter(Character[].class, new ArrayTypeConverter<Character[]>(Character[].class));
		TypeConverterRegistry.addTypeConverter(double[].class, new ArrayTypeConverter<double[]>(double[].class));
		TypeConverterRegistry.addTypeConverter(Double[].class, new ArrayTypeConverter<Double[]>(Double[].class));
		TypeConverterRegistry.addTypeConverter(float[].class, new ArrayTypeConverter<float[]>(float[].class));
		TypeConverterRegistry.addTypeConverter(Float[].class, new ArrayTypeConverter<Float[]>(Float[].class));
		TypeConverterRegistry.addTypeConverter(int[].class, new ArrayTypeConverter<int[]>(int[].class));
		TypeConverterRegistry.addTypeConverter(Integer[].class, new ArrayTypeConverter<Integer[]>(Integer[].class));
		TypeConverterRegistry.addTypeConverter(long[].class, new ArrayTypeConverter<long[]>(long[].class));
		TypeConverterRegistry.addTypeConverter(Long[].class, new ArrayTypeConverter<Long[]>(Long[].class));
		TypeConverterRegistry.addTypeConverter(short[].class, new ArrayTypeConverter<short[]>(short[].class));
		TypeConverterRegistry.addTypeConverter(Short[].class, new ArrayTypeConverter<Short[]>(Short[].class));
	}
	
	public static void addTypeConverter(Class<?> type, TypeConverter<?> converter) {
		TypeConverterRegistry.addTypeConverter(type.getName(), converter);
	}
	
	public static void addTypeConverter(String type, TypeConverter<?> converter) {
		// putIfAbsent keeps the first registration, so registering a second converter for any name
		// already present, including the built-in ones above, throws instead of replacing it.
		if(TypeConverterRegistry.CONVERTERS.putIfAbsent(type, converter) != null){
			throw new IllegalStateException("An ObjectTypeConverter was already registered for type '" + type + "'.");
		}
	}
	
	public static <T extends TypeConverter<?>> T getTypeConverter(String type) {
		if (TypeConverterRegistry.CONVERTERS.containsKey(type)) {
			@SuppressWarnings("unchecked")
			final T converter = (T)TypeConverterRegistry.CONVERTERS.get(type);
			return converter;
		} else {
			try {
				// The named class must have a public static no-argument getTypeConverter method,
				// and its result is cached so later calls take the map branch. A missing class, a
				// missing method or a null result all end up as IllegalStateException, without the
				// cause.
				final Class<?> typeClass = Class.forName(type);
				final Method method = typeClass.getMethod("getTypeConverter");
				TypeConverter<?> converter = (TypeConverter<?>)method.invoke(null);
				TypeConverterRegistry.CONVERTERS.put(type, converter);
				@SuppressWarnings("unchecked")
				final T convertedType = (T)converter;
				return convertedType;
			} catch (Exception e) {
				throw new IllegalStateException("Failed to find TypeConverter for class: " + type);
			}
		}
	}
		
	public static String convertToString(final Object obj, final String type) {
		TypeConverter<Object> converter = null;
		try {
			converter = TypeConverterRegistry.getTypeConverter(type);
		} catch (Exception findTypeConverterEx) {
			// Handling this as if the exception means that a registered TypeConverter could not be found.
			converter = null;
		}
		// The converter is null here only when the lookup threw. An array of an unregistered type
		// such as Object[]{1, "a"} is then printed element by element as "[1, a]", without the
		// quoting ComplexTypeConverter adds.
		if(converter == null) {
			// Now verify that if this looks like an array (from the object state) it is handled. It won't be a
			// String or other simple data.
			try {
				if(obj != null && obj.getClass().isArray()) {
					final Object[] array = new Object[Array.getLength(obj)];
					for(int i = 0; i < array.length; i++) {
						array[i] = Array.get(obj, i);
					}
					return Arrays.toString(array);
				}
			} catch(Exception ignored) {
				// Fall back to String.valueOf below.
			}
			return String.valueOf(obj);
		}
		// The object must match the type the name resolves to; a String passed with
		// "java.util.Date" fails with ClassCastException inside DateTypeConverter.
		return converter.convertToString(obj);
	}
	
	public static String convertToString(final Object obj) {
		if(obj == null) {
			return null;
		}
		// The lookup uses the runtime class, so a value declared as Object still gets its own
		// converter; null returns null before any lookup.
		return TypeConverterRegistry.convertToString(obj, obj.getClass().getName());
	}
	
	public static Object convertToObject(final String strVal, final String type) {
		TypeConverter<?> converter = null;
		try {
			converter = TypeConverterRegistry.getTypeConverter(type);
		} catch(Exception noConverterEx) {
			converter = null;
		}
		if(converter == null) {
			// An unresolvable type returns the input unchanged; "java.lang.Object", for example,
			// has no getTypeConverter method.
			return strVal;
		}
		// The registered converter decides null handling: with "int", " 42 " gives 42 and "NULL"
		// gives null.
		return converter.convertFromString(strVal);
	}
	
	
}
