/*
 * Packs one to three values into a new Object array, boxing each primitive into its wrapper so
 * callers can pass mixed primitive and reference arguments wherever an Object[] is expected. Every
 * overload named with builds its array with an initializer in parameter order, so index 0 holds
 * x0, and returns it without keeping a reference, so each call yields a fresh array the caller
 * owns. The compiler picks the overload from the static argument types, and that choice decides
 * which wrapper class ends up in each slot. The private helper getBoolean is the only shared step:
 * booleans in the first two positions go through it, while a boolean in the third position is
 * boxed with its own constructor.
 */
package com.ebay.kernel.message;

import com.ebay.kernel.CodeGenerated;

/**
 * Convenience methods to package primitive args into an Object array.
 * 
 */
public class Args implements CodeGenerated {
    // boolean
    public static Object[] with(boolean x0) {
        // A single boolean comes back as the shared Boolean.TRUE or Boolean.FALSE from getBoolean,
        // so with(true)[0] == Boolean.TRUE holds. A Boolean object does not reach this overload.
        // with(Boolean.FALSE) binds to with(Object) because the compiler first tries overloads
        // that need no unboxing, and that object is stored as given.
        Object[] answer = {getBoolean(x0)};
        return answer;
    }

    /**
     * Both booleans go through getBoolean, so with(false, true) yields {Boolean.FALSE,
     * Boolean.TRUE}: two shared constants, not new objects. The result always has exactly two
     * slots.
     */
    public static Object[] with(boolean x0, boolean x1) {
        Object[] answer = {getBoolean(x0), getBoolean(x1)};
        return answer;
    }

    /**
     * Unlike the first two slots, the third boolean is boxed with new Boolean, so slot 2 is a
     * distinct object on every call. with(true, true, true)[2].equals(Boolean.TRUE) is true, but
     * == against Boolean.TRUE is false. Compare boolean slots with equals() when their position
     * may vary.
     */
    public static Object[] with(boolean x0, boolean x1, boolean x2) {
        Object[] answer = {getBoolean(x0), getBoolean(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, boolean x1, byte x2) {
        Object[] answer = {getBoolean(x0), getBoolean(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, boolean x1, char x2) {
        Object[] answer = {getBoolean(x0), getBoolean(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, boolean x1, int x2) {
        Object[] answer = {getBoolean(x0), getBoolean(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, boolean x1, long x2) {
        Object[] answer = {getBoolean(x0), getBoolean(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, boolean x1, float x2) {
        Object[] answer = {getBoolean(x0), getBoolean(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, boolean x1, double x2) {
        Object[] answer = {getBoolean(x0), getBoolean(x1), new Double(x2)};
        return answer;
    }

    /**
     * Both booleans here come through getBoolean, so no new Boolean is created. with(true, false,
     * null) returns {Boolean.TRUE, Boolean.FALSE, null}, with the null kept as the last element.
     */
    public static Object[] with(boolean x0, boolean x1, Object x2) {
        Object[] answer = {getBoolean(x0), getBoolean(x1), x2};
        return answer;
    }

    /**
     * The byte parameter binds only when the argument's static type is byte. with(true, 7) passes
     * an int literal and resolves to with(boolean, int), giving an Integer, whereas with(true,
     * (byte) 7) gives {Boolean.TRUE, Byte 7}. Byte values span -128 to 127 and are boxed
     * unchanged.
     */
    public static Object[] with(boolean x0, byte x1) {
        Object[] answer = {getBoolean(x0), new Byte(x1)};
        return answer;
    }

    public static Object[] with(boolean x0, byte x1, boolean x2) {
        Object[] answer = {getBoolean(x0), new Byte(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, byte x1, byte x2) {
        Object[] answer = {getBoolean(x0), new Byte(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, byte x1, char x2) {
        Object[] answer = {getBoolean(x0), new Byte(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, byte x1, int x2) {
        Object[] answer = {getBoolean(x0), new Byte(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, byte x1, long x2) {
        Object[] answer = {getBoolean(x0), new Byte(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, byte x1, float x2) {
        Object[] answer = {getBoolean(x0), new Byte(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, byte x1, double x2) {
        Object[] answer = {getBoolean(x0), new Byte(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, byte x1, Object x2) {
        Object[] answer = {getBoolean(x0), new Byte(x1), x2};
        return answer;
    }

    /**
     * A char argument such as 'x' picks this overload and is boxed as a Character, not widened to
     * int, because an exact char match exists. with(false, 'x') yields {Boolean.FALSE, Character
     * 'x'}. A char arithmetic result such as 'a' + 1 has static type int, so it lands in
     * with(boolean, int) instead.
     */
    public static Object[] with(boolean x0, char x1) {
        Object[] answer = {getBoolean(x0), new Character(x1)};
        return answer;
    }

    public static Object[] with(boolean x0, char x1, boolean x2) {
        Object[] answer = {getBoolean(x0), new Character(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, char x1, byte x2) {
        Object[] answer = {getBoolean(x0), new Character(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, char x1, char x2) {
        Object[] answer = {getBoolean(x0), new Character(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, char x1, int x2) {
        Object[] answer = {getBoolean(x0), new Character(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, char x1, long x2) {
        Object[] answer = {getBoolean(x0), new Character(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, char x1, float x2) {
        Object[] answer = {getBoolean(x0), new Character(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, char x1, double x2) {
        Object[] answer = {getBoolean(x0), new Character(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, char x1, Object x2) {
        Object[] answer = {getBoolean(x0), new Character(x1), x2};
        return answer;
    }

    /**
     * Arguments of type short have no overload of their own and widen to int, the most specific
     * primitive that accepts them, so with(true, (short) 3) returns {Boolean.TRUE, Integer 3}. The
     * Integer is made with new Integer, so two calls with the same number give equal but not
     * identical objects.
     */
    public static Object[] with(boolean x0, int x1) {
        Object[] answer = {getBoolean(x0), new Integer(x1)};
        return answer;
    }

    public static Object[] with(boolean x0, int x1, boolean x2) {
        Object[] answer = {getBoolean(x0), new Integer(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, int x1, byte x2) {
        Object[] answer = {getBoolean(x0), new Integer(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, int x1, char x2) {
        Object[] answer = {getBoolean(x0), new Integer(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, int x1, int x2) {
        Object[] answer = {getBoolean(x0), new Integer(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, int x1, long x2) {
        Object[] answer = {getBoolean(x0), new Integer(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, int x1, float x2) {
        Object[] answer = {getBoolean(x0), new Integer(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, int x1, double x2) {
        Object[] answer = {getBoolean(x0), new Integer(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, int x1, Object x2) {
        Object[] answer = {getBoolean(x0), new Integer(x1), x2};
        return answer;
    }

    /**
     * An int literal never reaches this overload because with(boolean, int) matches first. A long
     * needs an L suffix or a long-typed variable: with(true, 10L) gives {Boolean.TRUE, Long 10}.
     * Long.MIN_VALUE and Long.MAX_VALUE are boxed exactly, with no narrowing.
     */
    public static Object[] with(boolean x0, long x1) {
        Object[] answer = {getBoolean(x0), new Long(x1)};
        return answer;
    }

    public static Object[] with(boolean x0, long x1, boolean x2) {
        Object[] answer = {getBoolean(x0), new Long(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, long x1, byte x2) {
        Object[] answer = {getBoolean(x0), new Long(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, long x1, char x2) {
        Object[] answer = {getBoolean(x0), new Long(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, long x1, int x2) {
        Object[] answer = {getBoolean(x0), new Long(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, long x1, long x2) {
        Object[] answer = {getBoolean(x0), new Long(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, long x1, float x2) {
        Object[] answer = {getBoolean(x0), new Long(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, long x1, double x2) {
        Object[] answer = {getBoolean(x0), new Long(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, long x1, Object x2) {
        Object[] answer = {getBoolean(x0), new Long(x1), x2};
        return answer;
    }

    /**
     * Only float-typed values bind here. with(true, 2.5f) returns {Boolean.TRUE, Float 2.5}, while
     * an unsuffixed 2.5 is a double and goes to with(boolean, double). The float is not widened,
     * and a Float 2.5 is not equals() to a Double 2.5.
     */
    public static Object[] with(boolean x0, float x1) {
        Object[] answer = {getBoolean(x0), new Float(x1)};
        return answer;
    }

    public static Object[] with(boolean x0, float x1, boolean x2) {
        Object[] answer = {getBoolean(x0), new Float(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, float x1, byte x2) {
        Object[] answer = {getBoolean(x0), new Float(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, float x1, char x2) {
        Object[] answer = {getBoolean(x0), new Float(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, float x1, int x2) {
        Object[] answer = {getBoolean(x0), new Float(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, float x1, long x2) {
        Object[] answer = {getBoolean(x0), new Float(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, float x1, float x2) {
        Object[] answer = {getBoolean(x0), new Float(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, float x1, double x2) {
        Object[] answer = {getBoolean(x0), new Float(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, float x1, Object x2) {
        Object[] answer = {getBoolean(x0), new Float(x1), x2};
        return answer;
    }

    /**
     * Every narrower primitive has its own overload, so only double-typed arguments reach this
     * one; with(false, 0.1) returns {Boolean.FALSE, Double 0.1}. Double.equals treats two boxed
     * NaN values as equal, and 0.0 and -0.0 as unequal, which matters if these arrays are
     * compared.
     */
    public static Object[] with(boolean x0, double x1) {
        Object[] answer = {getBoolean(x0), new Double(x1)};
        return answer;
    }

    public static Object[] with(boolean x0, double x1, boolean x2) {
        Object[] answer = {getBoolean(x0), new Double(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, double x1, byte x2) {
        Object[] answer = {getBoolean(x0), new Double(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, double x1, char x2) {
        Object[] answer = {getBoolean(x0), new Double(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, double x1, int x2) {
        Object[] answer = {getBoolean(x0), new Double(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, double x1, long x2) {
        Object[] answer = {getBoolean(x0), new Double(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, double x1, float x2) {
        Object[] answer = {getBoolean(x0), new Double(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, double x1, double x2) {
        Object[] answer = {getBoolean(x0), new Double(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, double x1, Object x2) {
        Object[] answer = {getBoolean(x0), new Double(x1), x2};
        return answer;
    }

    /**
     * The second value is stored by reference, not copied, so later changes to a mutable argument
     * show through the returned array. null is accepted and stored as a null element: with(true,
     * null) returns {Boolean.TRUE, null}. Wrapper objects such as an Integer land here unchanged
     * rather than being unboxed and reboxed.
     */
    public static Object[] with(boolean x0, Object x1) {
        Object[] answer = {getBoolean(x0), x1};
        return answer;
    }

    public static Object[] with(boolean x0, Object x1, boolean x2) {
        Object[] answer = {getBoolean(x0), x1, new Boolean(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, Object x1, byte x2) {
        Object[] answer = {getBoolean(x0), x1, new Byte(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, Object x1, char x2) {
        Object[] answer = {getBoolean(x0), x1, new Character(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, Object x1, int x2) {
        Object[] answer = {getBoolean(x0), x1, new Integer(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, Object x1, long x2) {
        Object[] answer = {getBoolean(x0), x1, new Long(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, Object x1, float x2) {
        Object[] answer = {getBoolean(x0), x1, new Float(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, Object x1, double x2) {
        Object[] answer = {getBoolean(x0), x1, new Double(x2)};
        return answer;
    }

    public static Object[] with(boolean x0, Object x1, Object x2) {
        Object[] answer = {getBoolean(x0), x1, x2};
        return answer;
    }

    // byte
    public static Object[] with(byte x0) {
        // A byte variable or cast picks this overload and becomes a Byte: with((byte) -1) returns
        // {Byte -1}. A plain literal as in with(1) has type int and resolves to with(int). The
        // slot's wrapper class follows the argument's static type, not its value.
        Object[] answer = {new Byte(x0)};
        return answer;
    }

    /**
     * The boolean in the second position goes through getBoolean just as a first-position one
     * does, so with((byte) 0, true)[1] is the shared Boolean.TRUE. The Byte in slot 0 is a new
     * object on each call.
     */
    public static Object[] with(byte x0, boolean x1) {
        Object[] answer = {new Byte(x0), getBoolean(x1)};
        return answer;
    }

    /**
     * Slot 1 is the shared constant from getBoolean, but slot 2 is a fresh Boolean. So with((byte)
     * 0, true, true) has two elements that are equals() to each other yet not ==.
     */
    public static Object[] with(byte x0, boolean x1, boolean x2) {
        Object[] answer = {new Byte(x0), getBoolean(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(byte x0, boolean x1, byte x2) {
        Object[] answer = {new Byte(x0), getBoolean(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(byte x0, boolean x1, char x2) {
        Object[] answer = {new Byte(x0), getBoolean(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(byte x0, boolean x1, int x2) {
        Object[] answer = {new Byte(x0), getBoolean(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(byte x0, boolean x1, long x2) {
        Object[] answer = {new Byte(x0), getBoolean(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(byte x0, boolean x1, float x2) {
        Object[] answer = {new Byte(x0), getBoolean(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(byte x0, boolean x1, double x2) {
        Object[] answer = {new Byte(x0), getBoolean(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(byte x0, boolean x1, Object x2) {
        Object[] answer = {new Byte(x0), getBoolean(x1), x2};
        return answer;
    }

    /**
     * Two byte values box to two separate Byte objects: with((byte) 1, (byte) 2) returns {Byte 1,
     * Byte 2}. Adding two bytes gives an int in Java, so passing such a sum without a cast selects
     * an int overload instead.
     */
    public static Object[] with(byte x0, byte x1) {
        Object[] answer = {new Byte(x0), new Byte(x1)};
        return answer;
    }

    public static Object[] with(byte x0, byte x1, boolean x2) {
        Object[] answer = {new Byte(x0), new Byte(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(byte x0, byte x1, byte x2) {
        Object[] answer = {new Byte(x0), new Byte(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(byte x0, byte x1, char x2) {
        Object[] answer = {new Byte(x0), new Byte(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(byte x0, byte x1, int x2) {
        Object[] answer = {new Byte(x0), new Byte(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(byte x0, byte x1, long x2) {
        Object[] answer = {new Byte(x0), new Byte(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(byte x0, byte x1, float x2) {
        Object[] answer = {new Byte(x0), new Byte(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(byte x0, byte x1, double x2) {
        Object[] answer = {new Byte(x0), new Byte(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(byte x0, byte x1, Object x2) {
        Object[] answer = {new Byte(x0), new Byte(x1), x2};
        return answer;
    }

    /**
     * Neither type widens to the other. A byte and a char together can bind here or to overloads
     * that widen both, such as with(int, int), and this exact match is the most specific.
     * with((byte) 65, 'A') returns {Byte 65, Character 'A'}: two different wrapper classes for the
     * same numeric value.
     */
    public static Object[] with(byte x0, char x1) {
        Object[] answer = {new Byte(x0), new Character(x1)};
        return answer;
    }

    public static Object[] with(byte x0, char x1, boolean x2) {
        Object[] answer = {new Byte(x0), new Character(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(byte x0, char x1, byte x2) {
        Object[] answer = {new Byte(x0), new Character(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(byte x0, char x1, char x2) {
        Object[] answer = {new Byte(x0), new Character(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(byte x0, char x1, int x2) {
        Object[] answer = {new Byte(x0), new Character(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(byte x0, char x1, long x2) {
        Object[] answer = {new Byte(x0), new Character(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(byte x0, char x1, float x2) {
        Object[] answer = {new Byte(x0), new Character(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(byte x0, char x1, double x2) {
        Object[] answer = {new Byte(x0), new Character(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(byte x0, char x1, Object x2) {
        Object[] answer = {new Byte(x0), new Character(x1), x2};
        return answer;
    }

    /**
     * with((byte) 3, 300) returns {Byte 3, Integer 300}. A short in the second position widens to
     * int and binds here. A short in the first position does not, because short does not widen to
     * byte, so it goes to with(int, int).
     */
    public static Object[] with(byte x0, int x1) {
        Object[] answer = {new Byte(x0), new Integer(x1)};
        return answer;
    }

    public static Object[] with(byte x0, int x1, boolean x2) {
        Object[] answer = {new Byte(x0), new Integer(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(byte x0, int x1, byte x2) {
        Object[] answer = {new Byte(x0), new Integer(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(byte x0, int x1, char x2) {
        Object[] answer = {new Byte(x0), new Integer(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(byte x0, int x1, int x2) {
        Object[] answer = {new Byte(x0), new Integer(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(byte x0, int x1, long x2) {
        Object[] answer = {new Byte(x0), new Integer(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(byte x0, int x1, float x2) {
        Object[] answer = {new Byte(x0), new Integer(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(byte x0, int x1, double x2) {
        Object[] answer = {new Byte(x0), new Integer(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(byte x0, int x1, Object x2) {
        Object[] answer = {new Byte(x0), new Integer(x1), x2};
        return answer;
    }

    /**
     * The long keeps its full 64-bit value in a Long: with((byte) 0, 1L << 40) returns {Byte 0,
     * Long 1099511627776}. Without the L suffix, 1 << 40 is an int shift that yields 256, because
     * the shift distance is masked to 5 bits, and the call resolves to with(byte, int).
     */
    public static Object[] with(byte x0, long x1) {
        Object[] answer = {new Byte(x0), new Long(x1)};
        return answer;
    }

    public static Object[] with(byte x0, long x1, boolean x2) {
        Object[] answer = {new Byte(x0), new Long(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(byte x0, long x1, byte x2) {
        Object[] answer = {new Byte(x0), new Long(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(byte x0, long x1, char x2) {
        Object[] answer = {new Byte(x0), new Long(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(byte x0, long x1, int x2) {
        Object[] answer = {new Byte(x0), new Long(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(byte x0, long x1, long x2) {
        Object[] answer = {new Byte(x0), new Long(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(byte x0, long x1, float x2) {
        Object[] answer = {new Byte(x0), new Long(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(byte x0, long x1, double x2) {
        Object[] answer = {new Byte(x0), new Long(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(byte x0, long x1, Object x2) {
        Object[] answer = {new Byte(x0), new Long(x1), x2};
        return answer;
    }

    /**
     * Float boxing keeps the exact float value, including infinities: with((byte) 1, 1f / 0f)
     * returns {Byte 1, Float Infinity}. A long argument would also widen to float, but with(byte,
     * long) is a closer match, so longs never reach here.
     */
    public static Object[] with(byte x0, float x1) {
        Object[] answer = {new Byte(x0), new Float(x1)};
        return answer;
    }

    public static Object[] with(byte x0, float x1, boolean x2) {
        Object[] answer = {new Byte(x0), new Float(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(byte x0, float x1, byte x2) {
        Object[] answer = {new Byte(x0), new Float(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(byte x0, float x1, char x2) {
        Object[] answer = {new Byte(x0), new Float(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(byte x0, float x1, int x2) {
        Object[] answer = {new Byte(x0), new Float(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(byte x0, float x1, long x2) {
        Object[] answer = {new Byte(x0), new Float(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(byte x0, float x1, float x2) {
        Object[] answer = {new Byte(x0), new Float(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(byte x0, float x1, double x2) {
        Object[] answer = {new Byte(x0), new Float(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(byte x0, float x1, Object x2) {
        Object[] answer = {new Byte(x0), new Float(x1), x2};
        return answer;
    }

    /**
     * with((byte) 2, 1.0 / 3) returns {Byte 2, Double 0.3333333333333333}; the value is boxed
     * unrounded. Float arguments have their own overload and are not widened to double here.
     */
    public static Object[] with(byte x0, double x1) {
        Object[] answer = {new Byte(x0), new Double(x1)};
        return answer;
    }

    public static Object[] with(byte x0, double x1, boolean x2) {
        Object[] answer = {new Byte(x0), new Double(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(byte x0, double x1, byte x2) {
        Object[] answer = {new Byte(x0), new Double(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(byte x0, double x1, char x2) {
        Object[] answer = {new Byte(x0), new Double(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(byte x0, double x1, int x2) {
        Object[] answer = {new Byte(x0), new Double(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(byte x0, double x1, long x2) {
        Object[] answer = {new Byte(x0), new Double(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(byte x0, double x1, float x2) {
        Object[] answer = {new Byte(x0), new Double(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(byte x0, double x1, double x2) {
        Object[] answer = {new Byte(x0), new Double(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(byte x0, double x1, Object x2) {
        Object[] answer = {new Byte(x0), new Double(x1), x2};
        return answer;
    }

    /**
     * The Object slot holds whatever reference is passed, including an array. with((byte) 1, new
     * int[] {4, 5}) gives a two-element result whose second element is the int array itself, not
     * its contents spread out.
     */
    public static Object[] with(byte x0, Object x1) {
        Object[] answer = {new Byte(x0), x1};
        return answer;
    }

    public static Object[] with(byte x0, Object x1, boolean x2) {
        Object[] answer = {new Byte(x0), x1, new Boolean(x2)};
        return answer;
    }

    public static Object[] with(byte x0, Object x1, byte x2) {
        Object[] answer = {new Byte(x0), x1, new Byte(x2)};
        return answer;
    }

    public static Object[] with(byte x0, Object x1, char x2) {
        Object[] answer = {new Byte(x0), x1, new Character(x2)};
        return answer;
    }

    public static Object[] with(byte x0, Object x1, int x2) {
        Object[] answer = {new Byte(x0), x1, new Integer(x2)};
        return answer;
    }

    public static Object[] with(byte x0, Object x1, long x2) {
        Object[] answer = {new Byte(x0), x1, new Long(x2)};
        return answer;
    }

    public static Object[] with(byte x0, Object x1, float x2) {
        Object[] answer = {new Byte(x0), x1, new Float(x2)};
        return answer;
    }

    public static Object[] with(byte x0, Object x1, double x2) {
        Object[] answer = {new Byte(x0), x1, new Double(x2)};
        return answer;
    }

    public static Object[] with(byte x0, Object x1, Object x2) {
        Object[] answer = {new Byte(x0), x1, x2};
        return answer;
    }

    // char
    public static Object[] with(char x0) {
        // A char becomes a Character holding the same code unit: with('A') returns {Character
        // 'A'}. An int such as 65 would select with(int) and produce an Integer, so callers must
        // pass a char-typed value to get a Character.
        Object[] answer = {new Character(x0)};
        return answer;
    }

    /**
     * with('y', false) returns {Character 'y', Boolean.FALSE}. The boolean is the shared constant
     * from getBoolean; the Character is newly allocated.
     */
    public static Object[] with(char x0, boolean x1) {
        Object[] answer = {new Character(x0), getBoolean(x1)};
        return answer;
    }

    public static Object[] with(char x0, boolean x1, boolean x2) {
        Object[] answer = {new Character(x0), getBoolean(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(char x0, boolean x1, byte x2) {
        Object[] answer = {new Character(x0), getBoolean(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(char x0, boolean x1, char x2) {
        Object[] answer = {new Character(x0), getBoolean(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(char x0, boolean x1, int x2) {
        Object[] answer = {new Character(x0), getBoolean(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(char x0, boolean x1, long x2) {
        Object[] answer = {new Character(x0), getBoolean(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(char x0, boolean x1, float x2) {
        Object[] answer = {new Character(x0), getBoolean(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(char x0, boolean x1, double x2) {
        Object[] answer = {new Character(x0), getBoolean(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(char x0, boolean x1, Object x2) {
        Object[] answer = {new Character(x0), getBoolean(x1), x2};
        return answer;
    }

    /**
     * A byte in the second position needs a byte-typed argument. with('a', (byte) 10) returns
     * {Character 'a', Byte 10}, while with('a', 10) resolves to with(char, int).
     */
    public static Object[] with(char x0, byte x1) {
        Object[] answer = {new Character(x0), new Byte(x1)};
        return answer;
    }

    public static Object[] with(char x0, byte x1, boolean x2) {
        Object[] answer = {new Character(x0), new Byte(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(char x0, byte x1, byte x2) {
        Object[] answer = {new Character(x0), new Byte(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(char x0, byte x1, char x2) {
        Object[] answer = {new Character(x0), new Byte(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(char x0, byte x1, int x2) {
        Object[] answer = {new Character(x0), new Byte(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(char x0, byte x1, long x2) {
        Object[] answer = {new Character(x0), new Byte(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(char x0, byte x1, float x2) {
        Object[] answer = {new Character(x0), new Byte(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(char x0, byte x1, double x2) {
        Object[] answer = {new Character(x0), new Byte(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(char x0, byte x1, Object x2) {
        Object[] answer = {new Character(x0), new Byte(x1), x2};
        return answer;
    }

    /**
     * Two chars stay two Characters and are not joined: with('o', 'k') returns {Character 'o',
     * Character 'k'}, not a String. Each call allocates new Character objects, so compare elements
     * with equals().
     */
    public static Object[] with(char x0, char x1) {
        Object[] answer = {new Character(x0), new Character(x1)};
        return answer;
    }

    public static Object[] with(char x0, char x1, boolean x2) {
        Object[] answer = {new Character(x0), new Character(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(char x0, char x1, byte x2) {
        Object[] answer = {new Character(x0), new Character(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(char x0, char x1, char x2) {
        Object[] answer = {new Character(x0), new Character(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(char x0, char x1, int x2) {
        Object[] answer = {new Character(x0), new Character(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(char x0, char x1, long x2) {
        Object[] answer = {new Character(x0), new Character(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(char x0, char x1, float x2) {
        Object[] answer = {new Character(x0), new Character(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(char x0, char x1, double x2) {
        Object[] answer = {new Character(x0), new Character(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(char x0, char x1, Object x2) {
        Object[] answer = {new Character(x0), new Character(x1), x2};
        return answer;
    }

    /**
     * The char and the int keep distinct types even when numerically equal. with('A', 65) returns
     * {Character 'A', Integer 65}, and Character.equals is false when given that Integer.
     */
    public static Object[] with(char x0, int x1) {
        Object[] answer = {new Character(x0), new Integer(x1)};
        return answer;
    }

    public static Object[] with(char x0, int x1, boolean x2) {
        Object[] answer = {new Character(x0), new Integer(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(char x0, int x1, byte x2) {
        Object[] answer = {new Character(x0), new Integer(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(char x0, int x1, char x2) {
        Object[] answer = {new Character(x0), new Integer(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(char x0, int x1, int x2) {
        Object[] answer = {new Character(x0), new Integer(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(char x0, int x1, long x2) {
        Object[] answer = {new Character(x0), new Integer(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(char x0, int x1, float x2) {
        Object[] answer = {new Character(x0), new Integer(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(char x0, int x1, double x2) {
        Object[] answer = {new Character(x0), new Integer(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(char x0, int x1, Object x2) {
        Object[] answer = {new Character(x0), new Integer(x1), x2};
        return answer;
    }

    /**
     * with('n', 5L) returns {Character 'n', Long 5}. Passing an int instead resolves to with(char,
     * int) and puts an Integer in slot 1, since the wrapper type follows the static type at the
     * call site.
     */
    public static Object[] with(char x0, long x1) {
        Object[] answer = {new Character(x0), new Long(x1)};
        return answer;
    }

    public static Object[] with(char x0, long x1, boolean x2) {
        Object[] answer = {new Character(x0), new Long(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(char x0, long x1, byte x2) {
        Object[] answer = {new Character(x0), new Long(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(char x0, long x1, char x2) {
        Object[] answer = {new Character(x0), new Long(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(char x0, long x1, int x2) {
        Object[] answer = {new Character(x0), new Long(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(char x0, long x1, long x2) {
        Object[] answer = {new Character(x0), new Long(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(char x0, long x1, float x2) {
        Object[] answer = {new Character(x0), new Long(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(char x0, long x1, double x2) {
        Object[] answer = {new Character(x0), new Long(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(char x0, long x1, Object x2) {
        Object[] answer = {new Character(x0), new Long(x1), x2};
        return answer;
    }

    /**
     * with('f', 0.5f) returns {Character 'f', Float 0.5}. The Float keeps the sign of zero, so a
     * -0.0f argument stays -0.0 and is not equals() to a boxed 0.0f.
     */
    public static Object[] with(char x0, float x1) {
        Object[] answer = {new Character(x0), new Float(x1)};
        return answer;
    }

    public static Object[] with(char x0, float x1, boolean x2) {
        Object[] answer = {new Character(x0), new Float(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(char x0, float x1, byte x2) {
        Object[] answer = {new Character(x0), new Float(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(char x0, float x1, char x2) {
        Object[] answer = {new Character(x0), new Float(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(char x0, float x1, int x2) {
        Object[] answer = {new Character(x0), new Float(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(char x0, float x1, long x2) {
        Object[] answer = {new Character(x0), new Float(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(char x0, float x1, float x2) {
        Object[] answer = {new Character(x0), new Float(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(char x0, float x1, double x2) {
        Object[] answer = {new Character(x0), new Float(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(char x0, float x1, Object x2) {
        Object[] answer = {new Character(x0), new Float(x1), x2};
        return answer;
    }

    /**
     * with('d', Math.PI) returns {Character 'd', Double 3.141592653589793}; the double is boxed
     * unchanged, with no rounding.
     */
    public static Object[] with(char x0, double x1) {
        Object[] answer = {new Character(x0), new Double(x1)};
        return answer;
    }

    public static Object[] with(char x0, double x1, boolean x2) {
        Object[] answer = {new Character(x0), new Double(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(char x0, double x1, byte x2) {
        Object[] answer = {new Character(x0), new Double(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(char x0, double x1, char x2) {
        Object[] answer = {new Character(x0), new Double(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(char x0, double x1, int x2) {
        Object[] answer = {new Character(x0), new Double(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(char x0, double x1, long x2) {
        Object[] answer = {new Character(x0), new Double(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(char x0, double x1, float x2) {
        Object[] answer = {new Character(x0), new Double(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(char x0, double x1, double x2) {
        Object[] answer = {new Character(x0), new Double(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(char x0, double x1, Object x2) {
        Object[] answer = {new Character(x0), new Double(x1), x2};
        return answer;
    }

    /**
     * A String in the second slot is stored as the same reference: with('#', "id") returns
     * {Character '#', "id"}. A Character object in the first position would not reach this
     * overload, because only with(Object, Object) takes two references.
     */
    public static Object[] with(char x0, Object x1) {
        Object[] answer = {new Character(x0), x1};
        return answer;
    }

    public static Object[] with(char x0, Object x1, boolean x2) {
        Object[] answer = {new Character(x0), x1, new Boolean(x2)};
        return answer;
    }

    public static Object[] with(char x0, Object x1, byte x2) {
        Object[] answer = {new Character(x0), x1, new Byte(x2)};
        return answer;
    }

    public static Object[] with(char x0, Object x1, char x2) {
        Object[] answer = {new Character(x0), x1, new Character(x2)};
        return answer;
    }

    public static Object[] with(char x0, Object x1, int x2) {
        Object[] answer = {new Character(x0), x1, new Integer(x2)};
        return answer;
    }

    public static Object[] with(char x0, Object x1, long x2) {
        Object[] answer = {new Character(x0), x1, new Long(x2)};
        return answer;
    }

    public static Object[] with(char x0, Object x1, float x2) {
        Object[] answer = {new Character(x0), x1, new Float(x2)};
        return answer;
    }

    public static Object[] with(char x0, Object x1, double x2) {
        Object[] answer = {new Character(x0), x1, new Double(x2)};
        return answer;
    }

    public static Object[] with(char x0, Object x1, Object x2) {
        Object[] answer = {new Character(x0), x1, x2};
        return answer;
    }

    // int
    public static Object[] with(int x0) {
        // int literals default here, so with(42) returns {Integer 42}. Each call creates a new
        // Integer, so with(42)[0] == with(42)[0] is false while equals() is true. Short-typed
        // arguments also land here through widening.
        Object[] answer = {new Integer(x0)};
        return answer;
    }

    /**
     * with(0, true) returns {Integer 0, Boolean.TRUE}. Zero is boxed like any other int, and the
     * boolean is the shared constant from getBoolean.
     */
    public static Object[] with(int x0, boolean x1) {
        Object[] answer = {new Integer(x0), getBoolean(x1)};
        return answer;
    }

    public static Object[] with(int x0, boolean x1, boolean x2) {
        Object[] answer = {new Integer(x0), getBoolean(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(int x0, boolean x1, byte x2) {
        Object[] answer = {new Integer(x0), getBoolean(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(int x0, boolean x1, char x2) {
        Object[] answer = {new Integer(x0), getBoolean(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(int x0, boolean x1, int x2) {
        Object[] answer = {new Integer(x0), getBoolean(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(int x0, boolean x1, long x2) {
        Object[] answer = {new Integer(x0), getBoolean(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(int x0, boolean x1, float x2) {
        Object[] answer = {new Integer(x0), getBoolean(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(int x0, boolean x1, double x2) {
        Object[] answer = {new Integer(x0), getBoolean(x1), new Double(x2)};
        return answer;
    }

    /**
     * with(0, false, list) returns {Integer 0, Boolean.FALSE, list}. The list reference is shared
     * with the caller, not copied.
     */
    public static Object[] with(int x0, boolean x1, Object x2) {
        Object[] answer = {new Integer(x0), getBoolean(x1), x2};
        return answer;
    }

    /**
     * with(1, (byte) -128) returns {Integer 1, Byte -128}, the lowest byte value. Without the
     * cast, the literal -128 is an int and with(int, int) is chosen.
     */
    public static Object[] with(int x0, byte x1) {
        Object[] answer = {new Integer(x0), new Byte(x1)};
        return answer;
    }

    public static Object[] with(int x0, byte x1, boolean x2) {
        Object[] answer = {new Integer(x0), new Byte(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(int x0, byte x1, byte x2) {
        Object[] answer = {new Integer(x0), new Byte(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(int x0, byte x1, char x2) {
        Object[] answer = {new Integer(x0), new Byte(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(int x0, byte x1, int x2) {
        Object[] answer = {new Integer(x0), new Byte(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(int x0, byte x1, long x2) {
        Object[] answer = {new Integer(x0), new Byte(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(int x0, byte x1, float x2) {
        Object[] answer = {new Integer(x0), new Byte(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(int x0, byte x1, double x2) {
        Object[] answer = {new Integer(x0), new Byte(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(int x0, byte x1, Object x2) {
        Object[] answer = {new Integer(x0), new Byte(x1), x2};
        return answer;
    }

    /**
     * with(7, '7') returns {Integer 7, Character '7'}. The digit character keeps its char type and
     * is not converted to a numeric value.
     */
    public static Object[] with(int x0, char x1) {
        Object[] answer = {new Integer(x0), new Character(x1)};
        return answer;
    }

    public static Object[] with(int x0, char x1, boolean x2) {
        Object[] answer = {new Integer(x0), new Character(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(int x0, char x1, byte x2) {
        Object[] answer = {new Integer(x0), new Character(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(int x0, char x1, char x2) {
        Object[] answer = {new Integer(x0), new Character(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(int x0, char x1, int x2) {
        Object[] answer = {new Integer(x0), new Character(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(int x0, char x1, long x2) {
        Object[] answer = {new Integer(x0), new Character(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(int x0, char x1, float x2) {
        Object[] answer = {new Integer(x0), new Character(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(int x0, char x1, double x2) {
        Object[] answer = {new Integer(x0), new Character(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(int x0, char x1, Object x2) {
        Object[] answer = {new Integer(x0), new Character(x1), x2};
        return answer;
    }

    /**
     * with(Integer.MAX_VALUE, -1) returns {Integer 2147483647, Integer -1}. No arithmetic is done
     * on the values, so nothing can overflow here. Integer objects passed as arguments skip this
     * overload, go to with(Object, Object) and keep the caller's references.
     */
    public static Object[] with(int x0, int x1) {
        Object[] answer = {new Integer(x0), new Integer(x1)};
        return answer;
    }

    public static Object[] with(int x0, int x1, boolean x2) {
        Object[] answer = {new Integer(x0), new Integer(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(int x0, int x1, byte x2) {
        Object[] answer = {new Integer(x0), new Integer(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(int x0, int x1, char x2) {
        Object[] answer = {new Integer(x0), new Integer(x1), new Character(x2)};
        return answer;
    }

    /**
     * with(1, 2, 3) returns {Integer 1, Integer 2, Integer 3}. Three is the largest argument count
     * any overload here accepts, so a fourth value cannot be packed by these methods.
     */
    public static Object[] with(int x0, int x1, int x2) {
        Object[] answer = {new Integer(x0), new Integer(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(int x0, int x1, long x2) {
        Object[] answer = {new Integer(x0), new Integer(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(int x0, int x1, float x2) {
        Object[] answer = {new Integer(x0), new Integer(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(int x0, int x1, double x2) {
        Object[] answer = {new Integer(x0), new Integer(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(int x0, int x1, Object x2) {
        Object[] answer = {new Integer(x0), new Integer(x1), x2};
        return answer;
    }

    /**
     * with(1, 1L) returns {Integer 1, Long 1}. Integer.equals and Long.equals compare the class as
     * well as the value, so these two elements are not equals() to each other.
     */
    public static Object[] with(int x0, long x1) {
        Object[] answer = {new Integer(x0), new Long(x1)};
        return answer;
    }

    public static Object[] with(int x0, long x1, boolean x2) {
        Object[] answer = {new Integer(x0), new Long(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(int x0, long x1, byte x2) {
        Object[] answer = {new Integer(x0), new Long(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(int x0, long x1, char x2) {
        Object[] answer = {new Integer(x0), new Long(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(int x0, long x1, int x2) {
        Object[] answer = {new Integer(x0), new Long(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(int x0, long x1, long x2) {
        Object[] answer = {new Integer(x0), new Long(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(int x0, long x1, float x2) {
        Object[] answer = {new Integer(x0), new Long(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(int x0, long x1, double x2) {
        Object[] answer = {new Integer(x0), new Long(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(int x0, long x1, Object x2) {
        Object[] answer = {new Integer(x0), new Long(x1), x2};
        return answer;
    }

    /**
     * with(16777217, 16777217f) returns {Integer 16777217, Float 1.6777216E7}. The int is boxed
     * exactly, but the compiler already rounds the float literal to 16777216, because a float
     * carries only 24 bits of precision.
     */
    public static Object[] with(int x0, float x1) {
        Object[] answer = {new Integer(x0), new Float(x1)};
        return answer;
    }

    public static Object[] with(int x0, float x1, boolean x2) {
        Object[] answer = {new Integer(x0), new Float(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(int x0, float x1, byte x2) {
        Object[] answer = {new Integer(x0), new Float(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(int x0, float x1, char x2) {
        Object[] answer = {new Integer(x0), new Float(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(int x0, float x1, int x2) {
        Object[] answer = {new Integer(x0), new Float(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(int x0, float x1, long x2) {
        Object[] answer = {new Integer(x0), new Float(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(int x0, float x1, float x2) {
        Object[] answer = {new Integer(x0), new Float(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(int x0, float x1, double x2) {
        Object[] answer = {new Integer(x0), new Float(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(int x0, float x1, Object x2) {
        Object[] answer = {new Integer(x0), new Float(x1), x2};
        return answer;
    }

    /**
     * with(3, 3.0) returns {Integer 3, Double 3.0}: equal numbers in boxes of different classes. A
     * call like with(3.0, 3) picks with(double, int) instead and still keeps the int as an
     * Integer.
     */
    public static Object[] with(int x0, double x1) {
        Object[] answer = {new Integer(x0), new Double(x1)};
        return answer;
    }

    public static Object[] with(int x0, double x1, boolean x2) {
        Object[] answer = {new Integer(x0), new Double(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(int x0, double x1, byte x2) {
        Object[] answer = {new Integer(x0), new Double(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(int x0, double x1, char x2) {
        Object[] answer = {new Integer(x0), new Double(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(int x0, double x1, int x2) {
        Object[] answer = {new Integer(x0), new Double(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(int x0, double x1, long x2) {
        Object[] answer = {new Integer(x0), new Double(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(int x0, double x1, float x2) {
        Object[] answer = {new Integer(x0), new Double(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(int x0, double x1, double x2) {
        Object[] answer = {new Integer(x0), new Double(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(int x0, double x1, Object x2) {
        Object[] answer = {new Integer(x0), new Double(x1), x2};
        return answer;
    }

    /**
     * with(5, null) returns {Integer 5, null}. A null literal in the second slot makes several
     * overloads applicable, such as with(int, Object) and with(long, Object), and for an int first
     * argument the compiler picks this one as the most specific.
     */
    public static Object[] with(int x0, Object x1) {
        Object[] answer = {new Integer(x0), x1};
        return answer;
    }

    public static Object[] with(int x0, Object x1, boolean x2) {
        Object[] answer = {new Integer(x0), x1, new Boolean(x2)};
        return answer;
    }

    public static Object[] with(int x0, Object x1, byte x2) {
        Object[] answer = {new Integer(x0), x1, new Byte(x2)};
        return answer;
    }

    public static Object[] with(int x0, Object x1, char x2) {
        Object[] answer = {new Integer(x0), x1, new Character(x2)};
        return answer;
    }

    public static Object[] with(int x0, Object x1, int x2) {
        Object[] answer = {new Integer(x0), x1, new Integer(x2)};
        return answer;
    }

    public static Object[] with(int x0, Object x1, long x2) {
        Object[] answer = {new Integer(x0), x1, new Long(x2)};
        return answer;
    }

    public static Object[] with(int x0, Object x1, float x2) {
        Object[] answer = {new Integer(x0), x1, new Float(x2)};
        return answer;
    }

    public static Object[] with(int x0, Object x1, double x2) {
        Object[] answer = {new Integer(x0), x1, new Double(x2)};
        return answer;
    }

    public static Object[] with(int x0, Object x1, Object x2) {
        Object[] answer = {new Integer(x0), x1, x2};
        return answer;
    }

    // long
    public static Object[] with(long x0) {
        // Only long-typed arguments reach here: with(5L) returns {Long 5}. with(5) would produce
        // an Integer instead, which matters to code that casts this element to Long.
        Object[] answer = {new Long(x0)};
        return answer;
    }

    /**
     * with(-1L, false) returns {Long -1, Boolean.FALSE}. The boolean comes from getBoolean and is
     * identical to Boolean.FALSE.
     */
    public static Object[] with(long x0, boolean x1) {
        Object[] answer = {new Long(x0), getBoolean(x1)};
        return answer;
    }

    public static Object[] with(long x0, boolean x1, boolean x2) {
        Object[] answer = {new Long(x0), getBoolean(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(long x0, boolean x1, byte x2) {
        Object[] answer = {new Long(x0), getBoolean(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(long x0, boolean x1, char x2) {
        Object[] answer = {new Long(x0), getBoolean(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(long x0, boolean x1, int x2) {
        Object[] answer = {new Long(x0), getBoolean(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(long x0, boolean x1, long x2) {
        Object[] answer = {new Long(x0), getBoolean(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(long x0, boolean x1, float x2) {
        Object[] answer = {new Long(x0), getBoolean(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(long x0, boolean x1, double x2) {
        Object[] answer = {new Long(x0), getBoolean(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(long x0, boolean x1, Object x2) {
        Object[] answer = {new Long(x0), getBoolean(x1), x2};
        return answer;
    }

    /**
     * with(100L, (byte) 100) returns {Long 100, Byte 100}. The long is not narrowed and the byte
     * is not widened, so each keeps its own wrapper class.
     */
    public static Object[] with(long x0, byte x1) {
        Object[] answer = {new Long(x0), new Byte(x1)};
        return answer;
    }

    public static Object[] with(long x0, byte x1, boolean x2) {
        Object[] answer = {new Long(x0), new Byte(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(long x0, byte x1, byte x2) {
        Object[] answer = {new Long(x0), new Byte(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(long x0, byte x1, char x2) {
        Object[] answer = {new Long(x0), new Byte(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(long x0, byte x1, int x2) {
        Object[] answer = {new Long(x0), new Byte(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(long x0, byte x1, long x2) {
        Object[] answer = {new Long(x0), new Byte(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(long x0, byte x1, float x2) {
        Object[] answer = {new Long(x0), new Byte(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(long x0, byte x1, double x2) {
        Object[] answer = {new Long(x0), new Byte(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(long x0, byte x1, Object x2) {
        Object[] answer = {new Long(x0), new Byte(x1), x2};
        return answer;
    }

    /**
     * with(0L, '0') returns {Long 0, Character '0'}; the digit character is not turned into a
     * number.
     */
    public static Object[] with(long x0, char x1) {
        Object[] answer = {new Long(x0), new Character(x1)};
        return answer;
    }

    public static Object[] with(long x0, char x1, boolean x2) {
        Object[] answer = {new Long(x0), new Character(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(long x0, char x1, byte x2) {
        Object[] answer = {new Long(x0), new Character(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(long x0, char x1, char x2) {
        Object[] answer = {new Long(x0), new Character(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(long x0, char x1, int x2) {
        Object[] answer = {new Long(x0), new Character(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(long x0, char x1, long x2) {
        Object[] answer = {new Long(x0), new Character(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(long x0, char x1, float x2) {
        Object[] answer = {new Long(x0), new Character(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(long x0, char x1, double x2) {
        Object[] answer = {new Long(x0), new Character(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(long x0, char x1, Object x2) {
        Object[] answer = {new Long(x0), new Character(x1), x2};
        return answer;
    }

    /**
     * with(1L << 32, 1 << 31) returns {Long 4294967296, Integer -2147483648}. The int shift
     * overflows into the sign bit before the call, while the long shift keeps the full value.
     */
    public static Object[] with(long x0, int x1) {
        Object[] answer = {new Long(x0), new Integer(x1)};
        return answer;
    }

    public static Object[] with(long x0, int x1, boolean x2) {
        Object[] answer = {new Long(x0), new Integer(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(long x0, int x1, byte x2) {
        Object[] answer = {new Long(x0), new Integer(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(long x0, int x1, char x2) {
        Object[] answer = {new Long(x0), new Integer(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(long x0, int x1, int x2) {
        Object[] answer = {new Long(x0), new Integer(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(long x0, int x1, long x2) {
        Object[] answer = {new Long(x0), new Integer(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(long x0, int x1, float x2) {
        Object[] answer = {new Long(x0), new Integer(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(long x0, int x1, double x2) {
        Object[] answer = {new Long(x0), new Integer(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(long x0, int x1, Object x2) {
        Object[] answer = {new Long(x0), new Integer(x1), x2};
        return answer;
    }

    /**
     * with(Long.MAX_VALUE, Long.MIN_VALUE) returns both extremes, boxed exactly. A pair of ints
     * never arrives here, since with(int, int) is more specific.
     */
    public static Object[] with(long x0, long x1) {
        Object[] answer = {new Long(x0), new Long(x1)};
        return answer;
    }

    public static Object[] with(long x0, long x1, boolean x2) {
        Object[] answer = {new Long(x0), new Long(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(long x0, long x1, byte x2) {
        Object[] answer = {new Long(x0), new Long(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(long x0, long x1, char x2) {
        Object[] answer = {new Long(x0), new Long(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(long x0, long x1, int x2) {
        Object[] answer = {new Long(x0), new Long(x1), new Integer(x2)};
        return answer;
    }

    /**
     * with(1L, 2L, 3L) returns three new Long objects in argument order. Mixing in a plain int
     * literal, as in with(1L, 2, 3L), selects with(long, int, long) and slot 1 becomes an Integer.
     */
    public static Object[] with(long x0, long x1, long x2) {
        Object[] answer = {new Long(x0), new Long(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(long x0, long x1, float x2) {
        Object[] answer = {new Long(x0), new Long(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(long x0, long x1, double x2) {
        Object[] answer = {new Long(x0), new Long(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(long x0, long x1, Object x2) {
        Object[] answer = {new Long(x0), new Long(x1), x2};
        return answer;
    }

    /**
     * with(123456789L, 123456789f) returns {Long 123456789, Float 1.23456792E8}. The long stays
     * exact, while the compiler has already rounded the float literal to the nearest float.
     */
    public static Object[] with(long x0, float x1) {
        Object[] answer = {new Long(x0), new Float(x1)};
        return answer;
    }

    public static Object[] with(long x0, float x1, boolean x2) {
        Object[] answer = {new Long(x0), new Float(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(long x0, float x1, byte x2) {
        Object[] answer = {new Long(x0), new Float(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(long x0, float x1, char x2) {
        Object[] answer = {new Long(x0), new Float(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(long x0, float x1, int x2) {
        Object[] answer = {new Long(x0), new Float(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(long x0, float x1, long x2) {
        Object[] answer = {new Long(x0), new Float(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(long x0, float x1, float x2) {
        Object[] answer = {new Long(x0), new Float(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(long x0, float x1, double x2) {
        Object[] answer = {new Long(x0), new Float(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(long x0, float x1, Object x2) {
        Object[] answer = {new Long(x0), new Float(x1), x2};
        return answer;
    }

    /**
     * with(2L, 0.5) returns {Long 2, Double 0.5}. Only a double reaches slot 1 here, since floats
     * have with(long, float).
     */
    public static Object[] with(long x0, double x1) {
        Object[] answer = {new Long(x0), new Double(x1)};
        return answer;
    }

    public static Object[] with(long x0, double x1, boolean x2) {
        Object[] answer = {new Long(x0), new Double(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(long x0, double x1, byte x2) {
        Object[] answer = {new Long(x0), new Double(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(long x0, double x1, char x2) {
        Object[] answer = {new Long(x0), new Double(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(long x0, double x1, int x2) {
        Object[] answer = {new Long(x0), new Double(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(long x0, double x1, long x2) {
        Object[] answer = {new Long(x0), new Double(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(long x0, double x1, float x2) {
        Object[] answer = {new Long(x0), new Double(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(long x0, double x1, double x2) {
        Object[] answer = {new Long(x0), new Double(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(long x0, double x1, Object x2) {
        Object[] answer = {new Long(x0), new Double(x1), x2};
        return answer;
    }

    /**
     * with(7L, list) stores the list reference itself, so items added to the list afterwards are
     * visible to whoever reads the array. A null argument is stored as a null element.
     */
    public static Object[] with(long x0, Object x1) {
        Object[] answer = {new Long(x0), x1};
        return answer;
    }

    public static Object[] with(long x0, Object x1, boolean x2) {
        Object[] answer = {new Long(x0), x1, new Boolean(x2)};
        return answer;
    }

    public static Object[] with(long x0, Object x1, byte x2) {
        Object[] answer = {new Long(x0), x1, new Byte(x2)};
        return answer;
    }

    public static Object[] with(long x0, Object x1, char x2) {
        Object[] answer = {new Long(x0), x1, new Character(x2)};
        return answer;
    }

    public static Object[] with(long x0, Object x1, int x2) {
        Object[] answer = {new Long(x0), x1, new Integer(x2)};
        return answer;
    }

    public static Object[] with(long x0, Object x1, long x2) {
        Object[] answer = {new Long(x0), x1, new Long(x2)};
        return answer;
    }

    public static Object[] with(long x0, Object x1, float x2) {
        Object[] answer = {new Long(x0), x1, new Float(x2)};
        return answer;
    }

    public static Object[] with(long x0, Object x1, double x2) {
        Object[] answer = {new Long(x0), x1, new Double(x2)};
        return answer;
    }

    public static Object[] with(long x0, Object x1, Object x2) {
        Object[] answer = {new Long(x0), x1, x2};
        return answer;
    }

    // float
    public static Object[] with(float x0) {
        // Needs a float-typed argument such as 1.5f: with(1.5f) returns {Float 1.5}. Float.NaN is
        // boxed as NaN, and Float.equals treats two NaN boxes as equal, unlike the primitive ==
        // comparison.
        Object[] answer = {new Float(x0)};
        return answer;
    }

    /**
     * with(0f, true) returns {Float 0.0, Boolean.TRUE}. A long first argument could widen to
     * float, but with(long, boolean) exists, so longs never arrive here.
     */
    public static Object[] with(float x0, boolean x1) {
        Object[] answer = {new Float(x0), getBoolean(x1)};
        return answer;
    }

    public static Object[] with(float x0, boolean x1, boolean x2) {
        Object[] answer = {new Float(x0), getBoolean(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(float x0, boolean x1, byte x2) {
        Object[] answer = {new Float(x0), getBoolean(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(float x0, boolean x1, char x2) {
        Object[] answer = {new Float(x0), getBoolean(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(float x0, boolean x1, int x2) {
        Object[] answer = {new Float(x0), getBoolean(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(float x0, boolean x1, long x2) {
        Object[] answer = {new Float(x0), getBoolean(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(float x0, boolean x1, float x2) {
        Object[] answer = {new Float(x0), getBoolean(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(float x0, boolean x1, double x2) {
        Object[] answer = {new Float(x0), getBoolean(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(float x0, boolean x1, Object x2) {
        Object[] answer = {new Float(x0), getBoolean(x1), x2};
        return answer;
    }

    /**
     * with(-0f, (byte) 0) returns {Float -0.0, Byte 0}. The negative zero survives boxing, so this
     * Float is not equals() to one built from 0f.
     */
    public static Object[] with(float x0, byte x1) {
        Object[] answer = {new Float(x0), new Byte(x1)};
        return answer;
    }

    public static Object[] with(float x0, byte x1, boolean x2) {
        Object[] answer = {new Float(x0), new Byte(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(float x0, byte x1, byte x2) {
        Object[] answer = {new Float(x0), new Byte(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(float x0, byte x1, char x2) {
        Object[] answer = {new Float(x0), new Byte(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(float x0, byte x1, int x2) {
        Object[] answer = {new Float(x0), new Byte(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(float x0, byte x1, long x2) {
        Object[] answer = {new Float(x0), new Byte(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(float x0, byte x1, float x2) {
        Object[] answer = {new Float(x0), new Byte(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(float x0, byte x1, double x2) {
        Object[] answer = {new Float(x0), new Byte(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(float x0, byte x1, Object x2) {
        Object[] answer = {new Float(x0), new Byte(x1), x2};
        return answer;
    }

    /**
     * with(9.5f, 'c') returns {Float 9.5, Character 'c'}. The char keeps its own type and is not
     * widened to float, because an exact char overload exists.
     */
    public static Object[] with(float x0, char x1) {
        Object[] answer = {new Float(x0), new Character(x1)};
        return answer;
    }

    public static Object[] with(float x0, char x1, boolean x2) {
        Object[] answer = {new Float(x0), new Character(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(float x0, char x1, byte x2) {
        Object[] answer = {new Float(x0), new Character(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(float x0, char x1, char x2) {
        Object[] answer = {new Float(x0), new Character(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(float x0, char x1, int x2) {
        Object[] answer = {new Float(x0), new Character(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(float x0, char x1, long x2) {
        Object[] answer = {new Float(x0), new Character(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(float x0, char x1, float x2) {
        Object[] answer = {new Float(x0), new Character(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(float x0, char x1, double x2) {
        Object[] answer = {new Float(x0), new Character(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(float x0, char x1, Object x2) {
        Object[] answer = {new Float(x0), new Character(x1), x2};
        return answer;
    }

    /**
     * with(0.1f, 1) returns {Float 0.1, Integer 1}. The Float holds the float nearest 0.1, which
     * reads 0.1 through Float.toString but 0.10000000149011612 once widened to double.
     */
    public static Object[] with(float x0, int x1) {
        Object[] answer = {new Float(x0), new Integer(x1)};
        return answer;
    }

    public static Object[] with(float x0, int x1, boolean x2) {
        Object[] answer = {new Float(x0), new Integer(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(float x0, int x1, byte x2) {
        Object[] answer = {new Float(x0), new Integer(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(float x0, int x1, char x2) {
        Object[] answer = {new Float(x0), new Integer(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(float x0, int x1, int x2) {
        Object[] answer = {new Float(x0), new Integer(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(float x0, int x1, long x2) {
        Object[] answer = {new Float(x0), new Integer(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(float x0, int x1, float x2) {
        Object[] answer = {new Float(x0), new Integer(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(float x0, int x1, double x2) {
        Object[] answer = {new Float(x0), new Integer(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(float x0, int x1, Object x2) {
        Object[] answer = {new Float(x0), new Integer(x1), x2};
        return answer;
    }

    /**
     * with(1e10f, 10000000000L) returns {Float 1.0E10, Long 10000000000}. The two elements differ
     * in class, so code that reads slot 1 must expect a Long.
     */
    public static Object[] with(float x0, long x1) {
        Object[] answer = {new Float(x0), new Long(x1)};
        return answer;
    }

    public static Object[] with(float x0, long x1, boolean x2) {
        Object[] answer = {new Float(x0), new Long(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(float x0, long x1, byte x2) {
        Object[] answer = {new Float(x0), new Long(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(float x0, long x1, char x2) {
        Object[] answer = {new Float(x0), new Long(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(float x0, long x1, int x2) {
        Object[] answer = {new Float(x0), new Long(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(float x0, long x1, long x2) {
        Object[] answer = {new Float(x0), new Long(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(float x0, long x1, float x2) {
        Object[] answer = {new Float(x0), new Long(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(float x0, long x1, double x2) {
        Object[] answer = {new Float(x0), new Long(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(float x0, long x1, Object x2) {
        Object[] answer = {new Float(x0), new Long(x1), x2};
        return answer;
    }

    /**
     * with(1f, Float.POSITIVE_INFINITY) returns {Float 1.0, Float Infinity}. Infinities and NaN
     * are stored as given, since the values are never checked.
     */
    public static Object[] with(float x0, float x1) {
        Object[] answer = {new Float(x0), new Float(x1)};
        return answer;
    }

    public static Object[] with(float x0, float x1, boolean x2) {
        Object[] answer = {new Float(x0), new Float(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(float x0, float x1, byte x2) {
        Object[] answer = {new Float(x0), new Float(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(float x0, float x1, char x2) {
        Object[] answer = {new Float(x0), new Float(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(float x0, float x1, int x2) {
        Object[] answer = {new Float(x0), new Float(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(float x0, float x1, long x2) {
        Object[] answer = {new Float(x0), new Float(x1), new Long(x2)};
        return answer;
    }

    /**
     * with(1f, 2f, Float.NaN) returns {Float 1.0, Float 2.0, Float NaN}; no value is checked or
     * normalized before boxing.
     */
    public static Object[] with(float x0, float x1, float x2) {
        Object[] answer = {new Float(x0), new Float(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(float x0, float x1, double x2) {
        Object[] answer = {new Float(x0), new Float(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(float x0, float x1, Object x2) {
        Object[] answer = {new Float(x0), new Float(x1), x2};
        return answer;
    }

    /**
     * with(0.1f, 0.1) returns {Float 0.1, Double 0.1}, yet the stored numbers differ. 0.1f widened
     * is 0.10000000149011612 while the double is 0.1, because each slot keeps its argument's own
     * precision.
     */
    public static Object[] with(float x0, double x1) {
        Object[] answer = {new Float(x0), new Double(x1)};
        return answer;
    }

    public static Object[] with(float x0, double x1, boolean x2) {
        Object[] answer = {new Float(x0), new Double(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(float x0, double x1, byte x2) {
        Object[] answer = {new Float(x0), new Double(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(float x0, double x1, char x2) {
        Object[] answer = {new Float(x0), new Double(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(float x0, double x1, int x2) {
        Object[] answer = {new Float(x0), new Double(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(float x0, double x1, long x2) {
        Object[] answer = {new Float(x0), new Double(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(float x0, double x1, float x2) {
        Object[] answer = {new Float(x0), new Double(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(float x0, double x1, double x2) {
        Object[] answer = {new Float(x0), new Double(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(float x0, double x1, Object x2) {
        Object[] answer = {new Float(x0), new Double(x1), x2};
        return answer;
    }

    /**
     * with(2.5f, new Object[] {"a"}) keeps the inner array as one element. The result has two
     * elements, the second an Object[], since nested arrays are not flattened.
     */
    public static Object[] with(float x0, Object x1) {
        Object[] answer = {new Float(x0), x1};
        return answer;
    }

    public static Object[] with(float x0, Object x1, boolean x2) {
        Object[] answer = {new Float(x0), x1, new Boolean(x2)};
        return answer;
    }

    public static Object[] with(float x0, Object x1, byte x2) {
        Object[] answer = {new Float(x0), x1, new Byte(x2)};
        return answer;
    }

    public static Object[] with(float x0, Object x1, char x2) {
        Object[] answer = {new Float(x0), x1, new Character(x2)};
        return answer;
    }

    public static Object[] with(float x0, Object x1, int x2) {
        Object[] answer = {new Float(x0), x1, new Integer(x2)};
        return answer;
    }

    public static Object[] with(float x0, Object x1, long x2) {
        Object[] answer = {new Float(x0), x1, new Long(x2)};
        return answer;
    }

    public static Object[] with(float x0, Object x1, float x2) {
        Object[] answer = {new Float(x0), x1, new Float(x2)};
        return answer;
    }

    public static Object[] with(float x0, Object x1, double x2) {
        Object[] answer = {new Float(x0), x1, new Double(x2)};
        return answer;
    }

    public static Object[] with(float x0, Object x1, Object x2) {
        Object[] answer = {new Float(x0), x1, x2};
        return answer;
    }

    // double
    public static Object[] with(double x0) {
        // Unsuffixed decimal literals are double, so with(2.5) lands here and returns {Double
        // 2.5}. Each call boxes with new Double, so results from separate calls are equal but not
        // identical.
        Object[] answer = {new Double(x0)};
        return answer;
    }

    /**
     * with(1e-3, false) returns {Double 0.001, Boolean.FALSE}. A boolean in either of the first
     * two slots is always one of the shared constants, whatever the other argument's type.
     */
    public static Object[] with(double x0, boolean x1) {
        Object[] answer = {new Double(x0), getBoolean(x1)};
        return answer;
    }

    public static Object[] with(double x0, boolean x1, boolean x2) {
        Object[] answer = {new Double(x0), getBoolean(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(double x0, boolean x1, byte x2) {
        Object[] answer = {new Double(x0), getBoolean(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(double x0, boolean x1, char x2) {
        Object[] answer = {new Double(x0), getBoolean(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(double x0, boolean x1, int x2) {
        Object[] answer = {new Double(x0), getBoolean(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(double x0, boolean x1, long x2) {
        Object[] answer = {new Double(x0), getBoolean(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(double x0, boolean x1, float x2) {
        Object[] answer = {new Double(x0), getBoolean(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(double x0, boolean x1, double x2) {
        Object[] answer = {new Double(x0), getBoolean(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(double x0, boolean x1, Object x2) {
        Object[] answer = {new Double(x0), getBoolean(x1), x2};
        return answer;
    }

    /**
     * with(Double.NaN, (byte) 1) returns {Double NaN, Byte 1}; NaN passes through unchanged.
     */
    public static Object[] with(double x0, byte x1) {
        Object[] answer = {new Double(x0), new Byte(x1)};
        return answer;
    }

    public static Object[] with(double x0, byte x1, boolean x2) {
        Object[] answer = {new Double(x0), new Byte(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(double x0, byte x1, byte x2) {
        Object[] answer = {new Double(x0), new Byte(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(double x0, byte x1, char x2) {
        Object[] answer = {new Double(x0), new Byte(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(double x0, byte x1, int x2) {
        Object[] answer = {new Double(x0), new Byte(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(double x0, byte x1, long x2) {
        Object[] answer = {new Double(x0), new Byte(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(double x0, byte x1, float x2) {
        Object[] answer = {new Double(x0), new Byte(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(double x0, byte x1, double x2) {
        Object[] answer = {new Double(x0), new Byte(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(double x0, byte x1, Object x2) {
        Object[] answer = {new Double(x0), new Byte(x1), x2};
        return answer;
    }

    /**
     * with(1.0, ' ') returns {Double 1.0, Character ' '}; whitespace characters are boxed like any
     * other char.
     */
    public static Object[] with(double x0, char x1) {
        Object[] answer = {new Double(x0), new Character(x1)};
        return answer;
    }

    public static Object[] with(double x0, char x1, boolean x2) {
        Object[] answer = {new Double(x0), new Character(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(double x0, char x1, byte x2) {
        Object[] answer = {new Double(x0), new Character(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(double x0, char x1, char x2) {
        Object[] answer = {new Double(x0), new Character(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(double x0, char x1, int x2) {
        Object[] answer = {new Double(x0), new Character(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(double x0, char x1, long x2) {
        Object[] answer = {new Double(x0), new Character(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(double x0, char x1, float x2) {
        Object[] answer = {new Double(x0), new Character(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(double x0, char x1, double x2) {
        Object[] answer = {new Double(x0), new Character(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(double x0, char x1, Object x2) {
        Object[] answer = {new Double(x0), new Character(x1), x2};
        return answer;
    }

    /**
     * with(0.5, 2) returns {Double 0.5, Integer 2}. With the types reversed, with(2, 0.5) resolves
     * to with(int, double), and the element order still follows the arguments.
     */
    public static Object[] with(double x0, int x1) {
        Object[] answer = {new Double(x0), new Integer(x1)};
        return answer;
    }

    public static Object[] with(double x0, int x1, boolean x2) {
        Object[] answer = {new Double(x0), new Integer(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(double x0, int x1, byte x2) {
        Object[] answer = {new Double(x0), new Integer(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(double x0, int x1, char x2) {
        Object[] answer = {new Double(x0), new Integer(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(double x0, int x1, int x2) {
        Object[] answer = {new Double(x0), new Integer(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(double x0, int x1, long x2) {
        Object[] answer = {new Double(x0), new Integer(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(double x0, int x1, float x2) {
        Object[] answer = {new Double(x0), new Integer(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(double x0, int x1, double x2) {
        Object[] answer = {new Double(x0), new Integer(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(double x0, int x1, Object x2) {
        Object[] answer = {new Double(x0), new Integer(x1), x2};
        return answer;
    }

    /**
     * with(1.0E19, Long.MAX_VALUE) keeps both values. The Long is exact at 9223372036854775807,
     * whereas converting that value to double would round it to 9.223372036854776E18.
     */
    public static Object[] with(double x0, long x1) {
        Object[] answer = {new Double(x0), new Long(x1)};
        return answer;
    }

    public static Object[] with(double x0, long x1, boolean x2) {
        Object[] answer = {new Double(x0), new Long(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(double x0, long x1, byte x2) {
        Object[] answer = {new Double(x0), new Long(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(double x0, long x1, char x2) {
        Object[] answer = {new Double(x0), new Long(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(double x0, long x1, int x2) {
        Object[] answer = {new Double(x0), new Long(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(double x0, long x1, long x2) {
        Object[] answer = {new Double(x0), new Long(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(double x0, long x1, float x2) {
        Object[] answer = {new Double(x0), new Long(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(double x0, long x1, double x2) {
        Object[] answer = {new Double(x0), new Long(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(double x0, long x1, Object x2) {
        Object[] answer = {new Double(x0), new Long(x1), x2};
        return answer;
    }

    /**
     * with(1.0, 1.0f) returns {Double 1.0, Float 1.0}. Double.equals returns false when given that
     * Float, so comparing these slots numerically needs an explicit conversion.
     */
    public static Object[] with(double x0, float x1) {
        Object[] answer = {new Double(x0), new Float(x1)};
        return answer;
    }

    public static Object[] with(double x0, float x1, boolean x2) {
        Object[] answer = {new Double(x0), new Float(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(double x0, float x1, byte x2) {
        Object[] answer = {new Double(x0), new Float(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(double x0, float x1, char x2) {
        Object[] answer = {new Double(x0), new Float(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(double x0, float x1, int x2) {
        Object[] answer = {new Double(x0), new Float(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(double x0, float x1, long x2) {
        Object[] answer = {new Double(x0), new Float(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(double x0, float x1, float x2) {
        Object[] answer = {new Double(x0), new Float(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(double x0, float x1, double x2) {
        Object[] answer = {new Double(x0), new Float(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(double x0, float x1, Object x2) {
        Object[] answer = {new Double(x0), new Float(x1), x2};
        return answer;
    }

    /**
     * with(0.1 + 0.2, 0.3) returns {Double 0.30000000000000004, Double 0.3}. The caller computes
     * the sum before boxing, and it is stored exactly as computed.
     */
    public static Object[] with(double x0, double x1) {
        Object[] answer = {new Double(x0), new Double(x1)};
        return answer;
    }

    public static Object[] with(double x0, double x1, boolean x2) {
        Object[] answer = {new Double(x0), new Double(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(double x0, double x1, byte x2) {
        Object[] answer = {new Double(x0), new Double(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(double x0, double x1, char x2) {
        Object[] answer = {new Double(x0), new Double(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(double x0, double x1, int x2) {
        Object[] answer = {new Double(x0), new Double(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(double x0, double x1, long x2) {
        Object[] answer = {new Double(x0), new Double(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(double x0, double x1, float x2) {
        Object[] answer = {new Double(x0), new Double(x1), new Float(x2)};
        return answer;
    }

    /**
     * with(1.0, 2.0, 3.0) returns three Double objects. Each argument keeps its position, so index
     * 2 holds the last one.
     */
    public static Object[] with(double x0, double x1, double x2) {
        Object[] answer = {new Double(x0), new Double(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(double x0, double x1, Object x2) {
        Object[] answer = {new Double(x0), new Double(x1), x2};
        return answer;
    }

    /**
     * with(3.0, "m") returns {Double 3.0, "m"}. A Double object as first argument would not come
     * here; with(Object, Object) takes it, because the compiler prefers overloads that need no
     * unboxing.
     */
    public static Object[] with(double x0, Object x1) {
        Object[] answer = {new Double(x0), x1};
        return answer;
    }

    public static Object[] with(double x0, Object x1, boolean x2) {
        Object[] answer = {new Double(x0), x1, new Boolean(x2)};
        return answer;
    }

    public static Object[] with(double x0, Object x1, byte x2) {
        Object[] answer = {new Double(x0), x1, new Byte(x2)};
        return answer;
    }

    public static Object[] with(double x0, Object x1, char x2) {
        Object[] answer = {new Double(x0), x1, new Character(x2)};
        return answer;
    }

    public static Object[] with(double x0, Object x1, int x2) {
        Object[] answer = {new Double(x0), x1, new Integer(x2)};
        return answer;
    }

    public static Object[] with(double x0, Object x1, long x2) {
        Object[] answer = {new Double(x0), x1, new Long(x2)};
        return answer;
    }

    public static Object[] with(double x0, Object x1, float x2) {
        Object[] answer = {new Double(x0), x1, new Float(x2)};
        return answer;
    }

    public static Object[] with(double x0, Object x1, double x2) {
        Object[] answer = {new Double(x0), x1, new Double(x2)};
        return answer;
    }

    public static Object[] with(double x0, Object x1, Object x2) {
        Object[] answer = {new Double(x0), x1, x2};
        return answer;
    }

    // Object
    public static Object[] with(Object x0) {
        // The argument is stored as the sole element, so with(null) returns {null}, a one-element
        // array rather than a null array. An Object[] argument is also stored as one element:
        // with(arr) returns an array that wraps arr.
        Object[] answer = {x0};
        return answer;
    }

    /**
     * with("flag", true) returns {"flag", Boolean.TRUE}. The String reference is kept, and the
     * boolean is the shared constant from getBoolean.
     */
    public static Object[] with(Object x0, boolean x1) {
        Object[] answer = {x0, getBoolean(x1)};
        return answer;
    }

    public static Object[] with(Object x0, boolean x1, boolean x2) {
        Object[] answer = {x0, getBoolean(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(Object x0, boolean x1, byte x2) {
        Object[] answer = {x0, getBoolean(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(Object x0, boolean x1, char x2) {
        Object[] answer = {x0, getBoolean(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(Object x0, boolean x1, int x2) {
        Object[] answer = {x0, getBoolean(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(Object x0, boolean x1, long x2) {
        Object[] answer = {x0, getBoolean(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(Object x0, boolean x1, float x2) {
        Object[] answer = {x0, getBoolean(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(Object x0, boolean x1, double x2) {
        Object[] answer = {x0, getBoolean(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(Object x0, boolean x1, Object x2) {
        Object[] answer = {x0, getBoolean(x1), x2};
        return answer;
    }

    /**
     * with(name, (byte) 5) returns {name, Byte 5}. A Byte object in the second position would bind
     * to with(Object, Object) instead and be stored as that same object.
     */
    public static Object[] with(Object x0, byte x1) {
        Object[] answer = {x0, new Byte(x1)};
        return answer;
    }

    public static Object[] with(Object x0, byte x1, boolean x2) {
        Object[] answer = {x0, new Byte(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(Object x0, byte x1, byte x2) {
        Object[] answer = {x0, new Byte(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(Object x0, byte x1, char x2) {
        Object[] answer = {x0, new Byte(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(Object x0, byte x1, int x2) {
        Object[] answer = {x0, new Byte(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(Object x0, byte x1, long x2) {
        Object[] answer = {x0, new Byte(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(Object x0, byte x1, float x2) {
        Object[] answer = {x0, new Byte(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(Object x0, byte x1, double x2) {
        Object[] answer = {x0, new Byte(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(Object x0, byte x1, Object x2) {
        Object[] answer = {x0, new Byte(x1), x2};
        return answer;
    }

    /**
     * with(null, 'z') returns {null, Character 'z'}. A null first argument is allowed and simply
     * fills slot 0.
     */
    public static Object[] with(Object x0, char x1) {
        Object[] answer = {x0, new Character(x1)};
        return answer;
    }

    public static Object[] with(Object x0, char x1, boolean x2) {
        Object[] answer = {x0, new Character(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(Object x0, char x1, byte x2) {
        Object[] answer = {x0, new Character(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(Object x0, char x1, char x2) {
        Object[] answer = {x0, new Character(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(Object x0, char x1, int x2) {
        Object[] answer = {x0, new Character(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(Object x0, char x1, long x2) {
        Object[] answer = {x0, new Character(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(Object x0, char x1, float x2) {
        Object[] answer = {x0, new Character(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(Object x0, char x1, double x2) {
        Object[] answer = {x0, new Character(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(Object x0, char x1, Object x2) {
        Object[] answer = {x0, new Character(x1), x2};
        return answer;
    }

    /**
     * with("count", 3) returns {"count", Integer 3}. For a reference first argument, this is the
     * closest match when the second argument is an int or a short.
     */
    public static Object[] with(Object x0, int x1) {
        Object[] answer = {x0, new Integer(x1)};
        return answer;
    }

    public static Object[] with(Object x0, int x1, boolean x2) {
        Object[] answer = {x0, new Integer(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(Object x0, int x1, byte x2) {
        Object[] answer = {x0, new Integer(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(Object x0, int x1, char x2) {
        Object[] answer = {x0, new Integer(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(Object x0, int x1, int x2) {
        Object[] answer = {x0, new Integer(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(Object x0, int x1, long x2) {
        Object[] answer = {x0, new Integer(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(Object x0, int x1, float x2) {
        Object[] answer = {x0, new Integer(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(Object x0, int x1, double x2) {
        Object[] answer = {x0, new Integer(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(Object x0, int x1, Object x2) {
        Object[] answer = {x0, new Integer(x1), x2};
        return answer;
    }

    /**
     * with(key, 0L) returns {key, Long 0}. Passing 0 without the suffix picks with(Object, int)
     * and yields an Integer, so any code that casts slot 1 to Long relies on the caller passing a
     * long.
     */
    public static Object[] with(Object x0, long x1) {
        Object[] answer = {x0, new Long(x1)};
        return answer;
    }

    public static Object[] with(Object x0, long x1, boolean x2) {
        Object[] answer = {x0, new Long(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(Object x0, long x1, byte x2) {
        Object[] answer = {x0, new Long(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(Object x0, long x1, char x2) {
        Object[] answer = {x0, new Long(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(Object x0, long x1, int x2) {
        Object[] answer = {x0, new Long(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(Object x0, long x1, long x2) {
        Object[] answer = {x0, new Long(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(Object x0, long x1, float x2) {
        Object[] answer = {x0, new Long(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(Object x0, long x1, double x2) {
        Object[] answer = {x0, new Long(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(Object x0, long x1, Object x2) {
        Object[] answer = {x0, new Long(x1), x2};
        return answer;
    }

    /**
     * with(obj, 3f) returns {obj, Float 3.0}. Only the primitive is boxed; obj is stored as the
     * same reference.
     */
    public static Object[] with(Object x0, float x1) {
        Object[] answer = {x0, new Float(x1)};
        return answer;
    }

    public static Object[] with(Object x0, float x1, boolean x2) {
        Object[] answer = {x0, new Float(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(Object x0, float x1, byte x2) {
        Object[] answer = {x0, new Float(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(Object x0, float x1, char x2) {
        Object[] answer = {x0, new Float(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(Object x0, float x1, int x2) {
        Object[] answer = {x0, new Float(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(Object x0, float x1, long x2) {
        Object[] answer = {x0, new Float(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(Object x0, float x1, float x2) {
        Object[] answer = {x0, new Float(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(Object x0, float x1, double x2) {
        Object[] answer = {x0, new Float(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(Object x0, float x1, Object x2) {
        Object[] answer = {x0, new Float(x1), x2};
        return answer;
    }

    /**
     * with(label, -0.0) returns {label, Double -0.0}. The sign of zero is kept, and Double.equals
     * tells it apart from 0.0.
     */
    public static Object[] with(Object x0, double x1) {
        Object[] answer = {x0, new Double(x1)};
        return answer;
    }

    public static Object[] with(Object x0, double x1, boolean x2) {
        Object[] answer = {x0, new Double(x1), new Boolean(x2)};
        return answer;
    }

    public static Object[] with(Object x0, double x1, byte x2) {
        Object[] answer = {x0, new Double(x1), new Byte(x2)};
        return answer;
    }

    public static Object[] with(Object x0, double x1, char x2) {
        Object[] answer = {x0, new Double(x1), new Character(x2)};
        return answer;
    }

    public static Object[] with(Object x0, double x1, int x2) {
        Object[] answer = {x0, new Double(x1), new Integer(x2)};
        return answer;
    }

    public static Object[] with(Object x0, double x1, long x2) {
        Object[] answer = {x0, new Double(x1), new Long(x2)};
        return answer;
    }

    public static Object[] with(Object x0, double x1, float x2) {
        Object[] answer = {x0, new Double(x1), new Float(x2)};
        return answer;
    }

    public static Object[] with(Object x0, double x1, double x2) {
        Object[] answer = {x0, new Double(x1), new Double(x2)};
        return answer;
    }

    public static Object[] with(Object x0, double x1, Object x2) {
        Object[] answer = {x0, new Double(x1), x2};
        return answer;
    }

    /**
     * Both references are stored as given, with no boxing. with(null, null) resolves here because
     * this is the only two-argument overload that takes two references, and it returns {null,
     * null}. Wrapper objects such as Integer or Boolean also arrive here unchanged rather than
     * through a primitive overload.
     */
    public static Object[] with(Object x0, Object x1) {
        Object[] answer = {x0, x1};
        return answer;
    }

    /**
     * The boolean in slot 2 is boxed with new Boolean, not through getBoolean, so with(a, b,
     * true)[2] is equals() to Boolean.TRUE but is a separate object.
     */
    public static Object[] with(Object x0, Object x1, boolean x2) {
        Object[] answer = {x0, x1, new Boolean(x2)};
        return answer;
    }

    public static Object[] with(Object x0, Object x1, byte x2) {
        Object[] answer = {x0, x1, new Byte(x2)};
        return answer;
    }

    public static Object[] with(Object x0, Object x1, char x2) {
        Object[] answer = {x0, x1, new Character(x2)};
        return answer;
    }

    public static Object[] with(Object x0, Object x1, int x2) {
        Object[] answer = {x0, x1, new Integer(x2)};
        return answer;
    }

    public static Object[] with(Object x0, Object x1, long x2) {
        Object[] answer = {x0, x1, new Long(x2)};
        return answer;
    }

    public static Object[] with(Object x0, Object x1, float x2) {
        Object[] answer = {x0, x1, new Float(x2)};
        return answer;
    }

    public static Object[] with(Object x0, Object x1, double x2) {
        Object[] answer = {x0, x1, new Double(x2)};
        return answer;
    }

    /**
     * Stores three references with no boxing. with("a", 1, 'b') does not come here, because its
     * primitive arguments match with(Object, int, char) more closely and are boxed there.
     */
    public static Object[] with(Object x0, Object x1, Object x2) {
        Object[] answer = {x0, x1, x2};
        return answer;
    }

    /**
     * Maps a boolean to one of the two shared Boolean constants instead of allocating one, so each
     * slot filled through this method is identical (==) to Boolean.TRUE or Boolean.FALSE. It is
     * called only for booleans in the first and second positions.
     */
    private static Boolean getBoolean(boolean value) {
        if (value) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }
}
