/*
 * Converts configuration values between strings and typed objects, keyed by the fully qualified
 * class name of the target type. A static registry is seeded with converters for String, Boolean,
 * Integer, Long, Float, Double, Date, Character and String[]. Other types can be registered once
 * through addTypeConverter, or are found on first use by reflection and then cached.
 * convertToObject and convertToString look up a converter and fall back to the raw string or
 * String.valueOf when the type name is null or empty.
 */
package com.ebay.kernel.configuration;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ObjectTypeConverter {

    /**
     * Keys are Class.getName values, so the array entry is keyed by the JVM array name of String[]
     * rather than "String[]". The concurrent map lets threads look up and lazily add converters
     * without locking.
     */
    private static final Map<String, ObjectTypeConverter> s_converters = new ConcurrentHashMap<String, ObjectTypeConverter>(13);

    static {
        s_converters.put(String.class.getName(), new StringTypeConvertor());
        s_converters.put(Boolean.class.getName(), new BooleanTypeConvertor());
        s_converters.put(Integer.class.getName(), new IntegerTypeConvertor());
        s_converters.put(Long.class.getName(), new LongTypeConvertor());
        s_converters.put(Float.class.getName(), new FloatTypeConvertor());
        s_converters.put(Double.class.getName(), new DoubleTypeConvertor());
        s_converters.put(Date.class.getName(), new DateTypeConvertor());
        s_converters.put(Character.class.getName(), new CharacterTypeConvertor());
        s_converters.put(String[].class.getName(), new StringArrayTypeConvertor());
    }

    public static void addTypeConverter(String type, ObjectTypeConverter converter){
        // Each type name can be registered only once, and the built-in names count, so a second
        // registration throws instead of replacing the converter.
        if(s_converters.containsKey(type)) throw new RuntimeException("assertion failed, type '"+type+"' already added");
        s_converters.put(type, converter);
    }

    public static ObjectTypeConverter getTypeConverter(String type){
        if(type == null || type.length() == 0) return null;
        // plain lookup first; containsKey only when the lookup misses
        ObjectTypeConverter converter = s_converters.get(type);
        if(converter == null && !s_converters.containsKey(type) ) {
            // For a name that is not registered, the converter is found by reflection; if that
            // fails, the caller gets a RuntimeException rather than null.
            converter = findTypeConverter(type);
        }
        return converter;
    }

    public static String convertToString(Object obj, String type){
        ObjectTypeConverter converter = getTypeConverter(type);
        // Reached for a null or empty type name; String.valueOf turns a null object into the text
        // "null".
        if(converter == null) return String.valueOf(obj);
        return converter.getStringValue(obj);
    }

    public static Object convertToObject(String strVal, String type){
        ObjectTypeConverter converter = getTypeConverter(type);
        // With no converter, the input string is handed back unchanged.
        if(converter == null) return strVal;
        return converter.convert(strVal);
    }

    abstract public Object convert(String strVal);
    
    public String getStringValue(Object obj){
        return String.valueOf(obj);
    }

    private static ObjectTypeConverter findTypeConverter(String type) {
        try{
            Class clz = Class.forName(type);
            // The named class must have a public static no-argument getTypeConverter method, since
            // it is invoked with a null target. The result is cached so reflection runs once per
            // type. A missing class or method, or a wrong return type, is wrapped in one
            // RuntimeException.
            Method method = clz.getMethod("getTypeConverter");
            ObjectTypeConverter converter = (ObjectTypeConverter)method.invoke(null);
            s_converters.put(type, converter);
            return converter;
        } catch (Exception e){
            throw new RuntimeException("Fail to find TypeConverter for "+type+" due to "+e.toString());        
        }
    }

    static class StringTypeConvertor extends ObjectTypeConverter {
        public Object convert(String strVal){
            if("null".equalsIgnoreCase(strVal)) return null;
            return strVal;
        }
    }

    static class StringArrayTypeConvertor extends ObjectTypeConverter{
        public Object convert(String strVal) {
            if("null".equalsIgnoreCase(strVal)) return null;
            // StringTokenizer skips empty tokens, so "a, b,,c" yields {"a","b","c"} after
            // trimming.
            StringTokenizer st = new StringTokenizer(strVal,",");
            String[] values = new String[st.countTokens()];
            int index = 0;
            while(st.hasMoreTokens()) {
                values[index++] = st.nextToken().trim();
            }
            return values;
        }
        
        public String getStringValue(Object obj){
            if(obj == null) return String.valueOf(obj);
            String[] values = (String[])obj;
            StringBuffer sb = new StringBuffer();
            // Joins with bare commas, so {"a","b"} becomes "a,b", which convert turns back into
            // the same array.
            for(int i=0; i<values.length; i++){
                sb.append(values[i]);
                if(i+1 != values.length) sb.append(",");
            }
            return sb.toString();
        }
    }

    static class BooleanTypeConvertor extends ObjectTypeConverter {
        public Object convert(String strVal){
            if("null".equalsIgnoreCase(strVal)) return null;
            // Boolean.valueOf gives true only for "true" in any case; "yes" or "1" become false.
            return(Boolean.valueOf(strVal));
        }
    }

    static class IntegerTypeConvertor extends ObjectTypeConverter {
        public Object convert(String strVal){
            if("null".equalsIgnoreCase(strVal)) return null;
            // Text that is not a number throws NumberFormatException here, as in the Long, Float
            // and Double converters.
            return(Integer.valueOf(strVal));
        }
    }

    static class CharacterTypeConvertor extends ObjectTypeConverter {
        public Object convert(String strVal){
            // Only the first character is kept, so "abc" becomes 'a'.
            if("null".equalsIgnoreCase(strVal) || strVal == null || strVal.length()<1) return null;
            return new Character(strVal.charAt(0));
        }
    }

    static class LongTypeConvertor extends ObjectTypeConverter {
        public Object convert(String strVal){
            if("null".equalsIgnoreCase(strVal)) return null;
            return(Long.valueOf(strVal));
        }
    }

    static class FloatTypeConvertor extends ObjectTypeConverter {
        public Object convert(String strVal){
            if("null".equalsIgnoreCase(strVal)) return null;
            return(Float.valueOf(strVal));
        }
    }

    static class DoubleTypeConvertor extends ObjectTypeConverter {
        public Object convert(String strVal){
            if("null".equalsIgnoreCase(strVal)) return null;
            return(Double.valueOf(strVal));
        }
    }

    static class DateTypeConvertor extends ObjectTypeConverter {
        public Object convert(String strVal){
            // Null, empty or "NOW" in any case all mean the current time.
            if(strVal == null || strVal.length() == 0 || strVal.equalsIgnoreCase("NOW")) return new Date();
            try{
                // DateFormat.getInstance expects the short date-and-time style of the default
                // locale. Text that does not parse prints a stack trace and yields null.
                return DateFormat.getInstance().parse(strVal);
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
        public String getStringValue(Object obj){
            // Formats in the same style that convert parses, so the output reads back, though that
            // style has no seconds.
            return DateFormat.getInstance().format(obj);
        }
    }
}
